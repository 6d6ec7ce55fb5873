// Stand-in for Google Play services maps (com.google.android.gms.maps.SupportMapFragment): a support Fragment holding a stand-in GoogleMap, drawing nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Its view is an empty FrameLayout; its {@link GoogleMap} only keeps what it is told. */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Hands this fragment's map (always the same one) to {@code callback} at once, on the calling thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap();
        }
        callback.onMapReady(map);
    }

    /**
     * The activity also calls this directly. Detached (no host) the platform version would throw,
     * so it is a no-op then; attached, the platform's bookkeeping runs.
     */
    @Override
    public void onDestroy() {
        if (getActivity() == null) {
            return;
        }
        super.onDestroy();
    }
}
