package com.mousebird.maply;

import android.app.Activity;

/**
 * Stand-in for WhirlyGlobe-Maply's GlobeController, the 3D globe: passes taps to
 * {@link #gestureDelegate}. There is no touch handling: {@link #simulateSelect} is there for the
 * tests, to tap a marker as the user would.
 */
public class GlobeController extends MaplyBaseController {

    public interface GestureDelegate {
        void userDidSelect(GlobeController globeControl, Object selObj, Point2d loc, Point2d screenLoc);

        void userDidTap(GlobeController globeControl, Point2d loc, Point2d screenLoc);

        void userDidTouch(GlobeController globeControl);
    }

    public GestureDelegate gestureDelegate;

    public GlobeController(Activity activity) {
        super(activity);
    }

    // Camera moves: accepted and ignored, nothing is rendered here.
    public void setHeight(double height) {
    }

    public void setPositionGeo(double x, double y, double z) {
    }

    public void animatePositionGeo(double x, double y, double z, double howLong) {
    }

    public void animatePositionGeoZoom(double x, double y, double z) {
    }

    /**
     * The user taps the given marker: a selectable marker on show reaches
     * {@code gestureDelegate.userDidSelect}; any other is a tap on the globe at its location.
     */
    public void simulateSelect(ScreenMarker marker) {
        if (gestureDelegate == null) {
            return;
        }
        if (marker.selectable && getScreenMarkers().contains(marker)) {
            gestureDelegate.userDidSelect(this, marker, marker.loc, new Point2d(0.0, 0.0));
        } else {
            gestureDelegate.userDidTap(this, marker.loc, new Point2d(0.0, 0.0));
        }
    }
}
