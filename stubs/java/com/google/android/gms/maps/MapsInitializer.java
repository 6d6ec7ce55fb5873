// Stand-in for Google Play services maps (com.google.android.gms.maps.MapsInitializer): nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** No-op; returns {@link ConnectionResult#SUCCESS} (0). */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
