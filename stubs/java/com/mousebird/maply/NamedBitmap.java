package com.mousebird.maply;

import android.graphics.Bitmap;

/**
 * Stand-in for WhirlyGlobe-Maply's NamedBitmap: a marker image; nothing is drawn here, so it keeps
 * nothing.
 */
public class NamedBitmap {

    public NamedBitmap(String name, Bitmap bitmap) {
    }
}
