/*
 * Shows a business's locations as markers on a Google Map. Its input arrives through the companion
 * fields business and imageBusiness, which must be set before the activity starts. initData reads
 * them, builds the marker icon and, when an image URL is present, loads the image with Glide
 * before requesting the map, so the info window adapter receives the bitmap. onMapReady waits for
 * the map to finish loading, adds one marker per location that has coordinates, and then either
 * fits the camera to all markers or zooms onto the single one.
 */
package net.fenvidor.c4p.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.views.CustomInfoWindowAdapter
import net.fenvidor.c4p.data.remote.model.response.businesses.Business

class MapBusinessActivity : BaseActivity(), OnMapReadyCallback,
    GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
    /**
     * Null until onMapReady; the marker and camera code dereferences it with !!, so it relies on
     * that callback having run.
     */
    var mMap: GoogleMap? = null
    /**
     * Built once in initData from the marker drawable and shared by every marker.
     */
    var bitmapDescriptorIconMarker: BitmapDescriptor? = null
    /**
     * Holds the Glide result, or null when the URL is blank or the load failed; passed to each
     * info window adapter.
     */
    var bitmapImageBusiness: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_view_location_business)

        initEventClick()
        initData()
    }

    /**
     * Once the map has loaded, adds a marker for each business location and
     * moves the camera to fit them.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // Collects the position of every marker added, so the camera can fit them all once the
        // last location is reached.
        val builder = LatLngBounds.Builder()
        mMap = googleMap
        // Markers are added only after the map has loaded, because newLatLngBounds with padding
        // needs the map to be laid out.
        mMap!!.setOnMapLoadedCallback {
            business!!.locations.forEachIndexed { index, location ->
                if (location.coordinate != null && location.coordinate.lat != null && location.coordinate.lng != null) {
                    val sydney = LatLng(
                        location.coordinate.lat.toDouble(),
                        location.coordinate.lng.toDouble()
                    )

                    //Custom window infor marker
                    val customInfoWindow =
                        CustomInfoWindowAdapter(this, bitmapImageBusiness)

                    val marker = mMap!!.addMarker(
                        MarkerOptions().position(sydney)
                            .title(business!!.name)
                            .snippet(location.address)
                            .icon(bitmapDescriptorIconMarker)
                    )
                    mMap!!.setInfoWindowAdapter(customInfoWindow)
                    mMap!!.setOnInfoWindowClickListener(this)
                    mMap!!.setOnMarkerClickListener(this)
                    builder.include(marker!!.position)
                    // Both camera checks sit inside the coordinate check, so they run only if the
                    // last location has coordinates. Example: with three locations (indices 0 to
                    // 2), index 2 fits the bounds of all valid markers with 100 pixels of padding.
                    if (index == business!!.locations.size - 1 && index > 0) {
                        val center = CameraUpdateFactory.newLatLngBounds(builder.build(), 100)
                        mMap!!.moveCamera(center)
                        mMap!!.animateCamera(center)
                    }

                    // With exactly one location, index 0 is also the last, so the camera zooms to
                    // it at level 16 instead of fitting bounds.
                    if (index == business!!.locations.size - 1 && index == 0) {
                        moveToCurrentLocation(location)
                    }
                }
            }
        }
    }

    fun initData() {
        // With a null business or an empty location list, the title is not set or the map is never
        // requested, and no markers appear.
        if (business != null) {
            findViewById<TextView>(R.id.tvTitle).text = business!!.name
            if (business!!.locations.size > 0) {
                bitmapDescriptorIconMarker =
                    BitmapDescriptorFactory.fromBitmap(
                        AppCompatResources.getDrawable(
                            this,
                            R.drawable.ic_marker_location
                        )!!.toBitmap()
                    )

                // The map is requested only after the image load finishes, so info windows get
                // the bitmap. If loading fails, the map is requested without it.
                if (imageBusiness.isNotBlank()) {
                    Glide.with(this)
                        .asBitmap()
                        .load(imageBusiness)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                bitmapImageBusiness = resource
                                val mapFragment =
                                    supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                                mapFragment.getMapAsync(this@MapBusinessActivity)
                            }

                            // Left empty, so clearing the target does not reset
                            // bitmapImageBusiness.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                bitmapImageBusiness = null
                                val mapFragment =
                                    supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                                mapFragment.getMapAsync(this@MapBusinessActivity)
                            }
                        })
                } else {
                    // A blank URL skips Glide and requests the map at once with no image.
                    bitmapImageBusiness = null
                    val mapFragment =
                        supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

                    mapFragment.getMapAsync(this)
                }
            }
        }
    }

    /**
     * Returning false keeps the default behaviour of showing the info window after this zoom.
     */
    override fun onMarkerClick(p0: Marker?): Boolean {
        p0?.let {
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(p0.position, 16f))
            // Jumps to the marker at zoom 16, then animates the zoom to 16 over 1000 ms.
            mMap!!.animateCamera(CameraUpdateFactory.zoomTo(16f), 1000, null)
        }
        return false
    }

    override fun onInfoWindowClick(p0: Marker) {
        p0.hideInfoWindow()
    }

    /**
     * Called only with a location whose coordinates the caller has already checked, so the !! on
     * coordinate does not throw there.
     */
    private fun moveToCurrentLocation(location: Business.Location?) {
        if (location != null && location.coordinate!!.lat != null && location.coordinate!!.lng != null) {
            val latLng = LatLng(
                java.lang.Double.parseDouble(location.coordinate!!.lat!!),
                java.lang.Double.parseDouble(location.coordinate!!.lng!!)
            )
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
            mMap!!.animateCamera(CameraUpdateFactory.zoomTo(16f), 1000, null)
        }
    }

    fun initEventClick() {
        // Swallows clicks on the toolbar
        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {

        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            back(this@MapBusinessActivity)
        }
    }

    companion object {
        /**
         * Static input shared by every instance. It must be set before launch and stays set after
         * the activity finishes.
         */
        var business: Business? = null
        var imageBusiness = ""
    }
}
