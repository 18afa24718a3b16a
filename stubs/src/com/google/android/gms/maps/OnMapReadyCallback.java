// Stand-in for Google Maps (play-services-maps), which never calls back here without Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
