// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker on the stand-in GoogleMap, keeping its position, title, snippet and icon.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** Made by {@code GoogleMap.addMarker}; {@link #remove()} takes it off that map. */
public final class Marker {

    private final Consumer<Marker> onRemove;
    private boolean removed;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;

    /** For GoogleMap: starts from {@code options}; {@code onRemove} is told once when the marker is removed. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.onRemove = onRemove;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
