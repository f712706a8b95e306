package com.mousebird.maply;

/**
 * Stand-in for WhirlyGlobe-Maply's ScreenMarker: an image of a fixed screen size pinned to a
 * geographic location (radians), optionally selectable, with an object of the caller's.
 */
public class ScreenMarker {

    public Point2d loc;
    public Point2d size;
    public NamedBitmap image;
    public boolean selectable;
    public Object userObject;
}
