// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a camera move that GoogleMap.animateCamera applies at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: an absolute target and/or zoom, a scroll in pixels, or a zoom step. Made by
 * {@link CameraUpdateFactory}.
 * <p>
 * Scrolling converts pixels to degrees with the Web Mercator equator scale, {@code 360 / (256 * 2^zoom)}
 * degrees per pixel at the current zoom, used for both axes: +x moves the target east, +y south. The
 * latitude is then clamped to [-90, 90] and the longitude wrapped into [-180, 180). Zoom is kept in
 * [{@link #MIN_ZOOM}, {@link #MAX_ZOOM}].
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final float scrollX;
    private final float scrollY;
    private final float zoomBy;

    /** {@code target} null and {@code zoom} NaN keep the current value. */
    CameraUpdate(LatLng target, float zoom, float scrollX, float scrollY, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.zoomBy = zoomBy;
    }

    LatLng newTarget(LatLng current, float currentZoom) {
        LatLng result = target != null ? target : current;
        if (scrollX == 0f && scrollY == 0f) {
            return result;
        }
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, currentZoom));
        // Clamps to ±90 degrees; the real map keeps the camera target within ±85.
        double latitude = Math.max(-90.0, Math.min(90.0, result.latitude - scrollY * degreesPerPixel));
        double longitude = result.longitude + scrollX * degreesPerPixel;
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return new LatLng(latitude, longitude);
    }

    float newZoom(float current) {
        float result = (Float.isNaN(zoom) ? current : zoom) + zoomBy;
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, result));
    }
}
