// Stand-in for Google Maps: a fragment whose view is a plain panel; getMapAsync hands the callback a
// GoogleMap that draws its markers on that panel.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        map = new GoogleMap(view);
        return view;
    }

    /** Calls back on the main thread once the fragment's view (the map) exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Reposts until onCreateView sets map, and drops the callback whenever the fragment is not
        // added; the real fragment queues it until its map is ready.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map != null) {
                callback.onMapReady(map);
            } else if (isAdded()) {
                getMapAsync(callback);
            }
        });
    }
}
