package com.mousebird.maply;

import android.graphics.Bitmap;

/**
 * Stand-in for WhirlyGlobe-Maply's MaplyImageTile: the image a tile source delivers for a tile;
 * {@link #getBitmap} is there for the tests.
 */
public class MaplyImageTile {

    private final Bitmap bitmap;

    public MaplyImageTile(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
