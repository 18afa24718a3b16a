// Stand-in for Google Maps: a marker placed by GoogleMap.addMarker, drawn as its icon view.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    private final MarkerOptions options;
    /**
     * A public view field and constructor, which the real Marker does not have.
     */
    public final View icon;
    private final Runnable onHideInfoWindow;

    public Marker(MarkerOptions options, View icon, Runnable onHideInfoWindow) {
        this.options = options;
        this.icon = icon;
        this.onHideInfoWindow = onHideInfoWindow;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void hideInfoWindow() {
        onHideInfoWindow.run();
    }
}
