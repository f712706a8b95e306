package com.mousebird.maply;

/**
 * Stand-in for WhirlyGlobe-Maply's MaplyTileID: a tile's column, row and zoom level.
 */
public class MaplyTileID {

    public int x;
    public int y;
    public int level;

    public MaplyTileID(int x, int y, int level) {
        this.x = x;
        this.y = y;
        this.level = level;
    }
}
