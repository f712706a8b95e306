package com.mousebird.maply;

/**
 * Stand-in for WhirlyGlobe-Maply's MarkerInfo: drawing options shared by a batch of markers.
 */
public class MarkerInfo {

    private int drawPriority;

    public void setDrawPriority(int drawPriority) {
        this.drawPriority = drawPriority;
    }

    public int getDrawPriority() {
        return drawPriority;
    }
}
