// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptorFactory): wraps a Bitmap as a BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.Objects;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(Objects.requireNonNull(image, "image"));
    }
}
