// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory): builds the CameraUpdates the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the target to {@code latLng}, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(Objects.requireNonNull(latLng, "latLng"), Float.NaN, 0f, 0f, 0f);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(Objects.requireNonNull(latLng, "latLng"), zoom, 0f, 0f, 0f);
    }

    /** Moves the target by screen pixels (+x east, +y south); see {@link CameraUpdate} for the scale. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(null, Float.NaN, xPixel, yPixel, 0f);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, Float.NaN, 0f, 0f, 1f);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, Float.NaN, 0f, 0f, -1f);
    }
}
