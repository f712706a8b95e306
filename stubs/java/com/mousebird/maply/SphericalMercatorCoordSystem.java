package com.mousebird.maply;

/**
 * Stand-in for WhirlyGlobe-Maply's SphericalMercatorCoordSystem, the web-map projection of
 * MBTiles tiles.
 */
public class SphericalMercatorCoordSystem extends CoordSystem {
}
