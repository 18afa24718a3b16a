// Stand-in for Google Maps: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> map.setCamera(latLng, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> map.setCamera(map.target, zoom));
    }

    /** Centres the bounds and takes the largest zoom at which they fit the map less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            float zoom = map.zoom;
            int width = map.view.getWidth() - 2 * padding;
            int height = map.view.getHeight() - 2 * padding;
            // Before layout, or when the padding fills the panel, only the centre moves, where
            // Maps throws IllegalStateException for a map not yet laid out; otherwise the zoom
            // here is whole, counting down from 21, where Maps picks a fractional one.
            if (width > 0 && height > 0) {
                double dx = GoogleMap.worldX(bounds.northeast, 0) - GoogleMap.worldX(bounds.southwest, 0);
                double dy = GoogleMap.worldY(bounds.southwest, 0) - GoogleMap.worldY(bounds.northeast, 0);
                zoom = 21f;
                while (zoom > 0 && (dx * Math.pow(2, zoom) > width || dy * Math.pow(2, zoom) > height)) {
                    zoom--;
                }
            }
            map.setCamera(center, zoom);
        });
    }
}
