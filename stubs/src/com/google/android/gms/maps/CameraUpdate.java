// Stand-in for Google Maps: a camera move, applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

public final class CameraUpdate {
    interface Move {
        void apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
