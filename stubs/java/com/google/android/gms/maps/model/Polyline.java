// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Polyline): a line on the stand-in GoogleMap, keeping its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Made by {@code GoogleMap.addPolyline}; {@link #remove()} takes it off that map. */
public final class Polyline {

    private final Consumer<Polyline> onRemove;
    private final List<LatLng> points;
    private boolean removed;

    /** For GoogleMap: takes the points of {@code options}; {@code onRemove} is told once when the line is removed. */
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        this.onRemove = onRemove;
        points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }

    /** A copy of the line's points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
