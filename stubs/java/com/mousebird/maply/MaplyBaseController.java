package com.mousebird.maply;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for WhirlyGlobe-Maply's MaplyBaseController: gives a plain view in place of the OpenGL
 * surface and keeps the layers and screen markers added to it (markers until removed);
 * {@link #getLayers} and {@link #getScreenMarkers} are there for the tests. Call on the main thread.
 */
public class MaplyBaseController {

    public enum ThreadMode {
        ThreadAny
    }

    private final FrameLayout contentView;
    private final List<QuadImageTileLayer> layers = new ArrayList<>();
    private final List<ComponentObject> objects = new ArrayList<>();

    MaplyBaseController(Activity activity) {
        contentView = new FrameLayout(activity);
        contentView.setBackgroundColor(Color.BLACK);
    }

    public View getContentView() {
        return contentView;
    }

    /** Accepted and ignored: there are no frames to measure. */
    public void setPerfInterval(int frames) {
    }

    /** Adds the layer, which then fetches its first tiles. */
    public void addLayer(QuadImageTileLayer layer) {
        layers.add(layer);
        layer.start();
    }

    public List<QuadImageTileLayer> getLayers() {
        return layers;
    }

    public ComponentObject addScreenMarker(ScreenMarker marker, MarkerInfo markerInfo, ThreadMode mode) {
        return addScreenMarkers(Collections.singletonList(marker), markerInfo, mode);
    }

    public ComponentObject addScreenMarkers(List<ScreenMarker> markers, MarkerInfo markerInfo, ThreadMode mode) {
        ComponentObject object = new ComponentObject(markers);
        objects.add(object);
        return object;
    }

    public void removeObject(ComponentObject object, ThreadMode mode) {
        objects.remove(object);
    }

    /** The screen markers on show, in the order they were added. */
    public List<ScreenMarker> getScreenMarkers() {
        List<ScreenMarker> markers = new ArrayList<>();
        for (ComponentObject object : objects) {
            markers.addAll(object.getScreenMarkers());
        }
        return markers;
    }
}
