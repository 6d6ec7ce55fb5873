// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor): holds a marker icon's Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
