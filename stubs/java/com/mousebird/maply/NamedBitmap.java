package com.mousebird.maply;

import android.graphics.Bitmap;

/**
 * Stand-in for WhirlyGlobe-Maply's NamedBitmap: a marker image with the name the renderer caches
 * it under.
 */
public class NamedBitmap {

    private final String name;
    private final Bitmap bitmap;

    public NamedBitmap(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
