package com.mousebird.maply;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WhirlyGlobe-Maply's ComponentObject: the handle for one batch of markers added to
 * a controller, used to remove them again.
 */
public class ComponentObject {

    private final List<ScreenMarker> screenMarkers;
    private final MarkerInfo markerInfo;

    ComponentObject(List<ScreenMarker> screenMarkers, MarkerInfo markerInfo) {
        this.screenMarkers = new ArrayList<>(screenMarkers);
        this.markerInfo = markerInfo;
    }

    public List<ScreenMarker> getScreenMarkers() {
        return screenMarkers;
    }

    public MarkerInfo getMarkerInfo() {
        return markerInfo;
    }
}
