/*
 * Builds a custom Google Maps info window by inflating a layout and filling it with the marker's
 * title and snippet, plus the bitmap given at construction. Because getInfoWindow always returns a
 * view, the map uses it as the whole window.
 */
package net.fenvidor.c4p.common.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.fenvidor.c4p.R;

/**
 * Adapter class to display info window
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Activity context;
    /**
     * Despite its name, this holds an image, and the same one is shown for every marker.
     */
    private Bitmap url;

    public CustomInfoWindowAdapter(Activity context, Bitmap url) {
        this.context = context;
        this.url = url;
    }


    @Override
    public View getInfoWindow(Marker marker) {
        View view = ((Activity) context).getLayoutInflater()
                .inflate(R.layout.layout_info_location_linear, null);

        TextView title = view.findViewById(R.id.tv_title);
        TextView subtitle = view.findViewById(R.id.tv_subtitle);
        ImageView dealImageLocation = view.findViewById(R.id.ivDealImageLocation);
        title.setText(marker.getTitle());
        subtitle.setText(marker.getSnippet());

        // With no bitmap, the image view keeps whatever the layout defines.
        if (url != null) {
            dealImageLocation.setImageBitmap(url);
        }
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Google Maps calls this only when getInfoWindow returns null, which never happens here.
        return null;
    }
}
