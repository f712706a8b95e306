package com.mousebird.maply;

import android.app.Activity;

/**
 * Stand-in for WhirlyGlobe-Maply's GlobeController, the 3D globe: records the camera position and
 * height it is set to (animations end at once), and passes taps to {@link #gestureDelegate}.
 * There is no touch handling: tests simulate the user with {@link #simulateSelect} and
 * {@link #simulateTap}. Positions are geographic, in radians.
 */
public class GlobeController extends MaplyBaseController {

    public interface GestureDelegate {
        void userDidSelect(GlobeController globeControl, Object selObj, Point2d loc, Point2d screenLoc);

        void userDidTap(GlobeController globeControl, Point2d loc, Point2d screenLoc);

        void userDidTouch(GlobeController globeControl);
    }

    public GestureDelegate gestureDelegate;

    private Point2d positionGeo = new Point2d(0.0, 0.0);
    private double height;

    public GlobeController(Activity activity) {
        super(activity);
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getHeight() {
        return height;
    }

    public void setPositionGeo(double x, double y, double z) {
        positionGeo = new Point2d(x, y);
        height = z;
    }

    public void animatePositionGeo(double x, double y, double z, double howLong) {
        setPositionGeo(x, y, z);
    }

    public void animatePositionGeoZoom(double x, double y, double z) {
        setPositionGeo(x, y, z);
    }

    public Point2d getPositionGeo() {
        return positionGeo;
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

    /** The user taps the globe where no marker is, at the given location. */
    public void simulateTap(Point2d loc) {
        if (gestureDelegate != null) {
            gestureDelegate.userDidTap(this, loc, new Point2d(0.0, 0.0));
        }
    }
}
