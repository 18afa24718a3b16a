// Stand-in for Google Maps: keeps its markers, camera, info window adapter and listeners, and draws each
// marker as a clickable icon on a plain panel (Web Mercator projection around the camera target), so the
// app's marker, camera and selection code runs.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final FrameLayout view;
    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2f;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeMarkers());
    }

    /** The map counts as loaded once its panel has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        view.post(callback::onMapLoaded);
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(view.getContext());
        // Without an icon the marker gets an empty image, where Maps draws its default pin.
        if (options.getIcon() != null) {
            icon.setImageBitmap(options.getIcon().bitmap);
        }
        Marker[] created = new Marker[1];
        Marker marker = created[0] = new Marker(options, icon, () -> hideInfoWindow(created[0]));
        icon.setOnClickListener(v -> clickMarker(marker));
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        markers.add(marker);
        placeMarkers();
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        update.move.apply(this);
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once with no animation, as moveCamera does, where Maps animates the camera.
        update.move.apply(this);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored and onFinish runs before this returns, where Maps calls it when
        // the animation ends; onCancel never comes.
        update.move.apply(this);
        if (callback != null) {
            callback.onFinish();
        }
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        placeMarkers();
    }

    /** A tap on a marker: the listener first; unless it consumed the tap, centre on it and open its window. */
    private void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        setCamera(marker.getPosition(), zoom);
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        hideInfoWindow(null);
        infoWindow = window;
        window.setTag(marker);
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // The window is added as a live view, where Maps draws the adapter's view as a still
        // image, so clicks on its inner views and later changes to it show here but not on a real
        // map.
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        placeMarkers();
    }

    private void hideInfoWindow(Marker marker) {
        if (infoWindow != null && (marker == null || infoWindow.getTag() == marker)) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }

    private void placeMarkers() {
        double cx = worldX(target, zoom);
        double cy = worldY(target, zoom);
        for (Marker marker : markers) {
            View icon = marker.icon;
            icon.setTranslationX((float) (worldX(marker.getPosition(), zoom) - cx + view.getWidth() / 2.0
                    - icon.getWidth() / 2.0));
            icon.setTranslationY((float) (worldY(marker.getPosition(), zoom) - cy + view.getHeight() / 2.0
                    - icon.getHeight()));
            if (infoWindow != null && infoWindow.getTag() == marker) {
                infoWindow.setTranslationX(icon.getTranslationX() + (icon.getWidth() - infoWindow.getWidth()) / 2f);
                infoWindow.setTranslationY(icon.getTranslationY() - infoWindow.getHeight());
            }
        }
    }

    static double worldX(LatLng point, float zoom) {
        return (point.longitude + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    static double worldY(LatLng point, float zoom) {
        double lat = Math.toRadians(point.latitude);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 256 * Math.pow(2, zoom);
    }
}
