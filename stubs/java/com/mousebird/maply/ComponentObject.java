package com.mousebird.maply;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WhirlyGlobe-Maply's ComponentObject: the handle for one batch of markers added to
 * a controller, used to remove them again; it keeps them for the controller's getScreenMarkers.
 */
public class ComponentObject {

    private final List<ScreenMarker> screenMarkers;

    ComponentObject(List<ScreenMarker> screenMarkers) {
        this.screenMarkers = new ArrayList<>(screenMarkers);
    }

    public List<ScreenMarker> getScreenMarkers() {
        return screenMarkers;
    }
}
