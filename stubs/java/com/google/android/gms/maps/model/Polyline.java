// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Polyline): a line on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** Made by {@code GoogleMap.addPolyline}; {@link #remove()} takes it off that map. */
public final class Polyline {

    private final Consumer<Polyline> onRemove;
    private boolean removed;

    /** For GoogleMap: {@code onRemove} is told once when the line is removed. */
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }
}
