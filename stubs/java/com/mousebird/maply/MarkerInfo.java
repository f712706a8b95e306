package com.mousebird.maply;

/**
 * Stand-in for WhirlyGlobe-Maply's MarkerInfo: drawing options shared by a batch of markers.
 */
public class MarkerInfo {

    /** Accepted and ignored: nothing is drawn here. */
    public void setDrawPriority(int drawPriority) {
    }
}
