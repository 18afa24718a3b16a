// Stand-in for Google Maps: a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    /**
     * Public here, unlike the real class, which exposes no bitmap.
     */
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
