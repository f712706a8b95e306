package com.mousebird.maply;

/**
 * Stand-in for WhirlyGlobe-Maply's CoordSystem: names the projection of a tile source; nothing is
 * projected here.
 */
public class CoordSystem {
}
