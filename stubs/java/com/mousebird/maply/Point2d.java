package com.mousebird.maply;

/**
 * Stand-in for WhirlyGlobe-Maply's Point2d: a 2D point; geographic points are in radians.
 */
public class Point2d {

    private final double x;
    private final double y;

    public Point2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** A geographic point from longitude and latitude in degrees, kept in radians. */
    public static Point2d FromDegrees(double lon, double lat) {
        return new Point2d(Math.toRadians(lon), Math.toRadians(lat));
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
