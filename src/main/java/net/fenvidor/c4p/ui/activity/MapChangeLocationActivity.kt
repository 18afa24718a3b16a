/*
 * Shows one business's locations as map markers and as a list inside a bottom sheet that stays
 * expanded, and lets the user pick one location and return. onCreate wires the buttons, then
 * initData reads the deal and business from static fields on DealDetailActivity and fills the
 * header, tags and list. The map is requested only once the business image has loaded or failed.
 * onMapReady then waits for the map to finish loading, adds markers and fits the camera around
 * them. Picking a list row writes its id back to DealDetailActivity.locationId before leaving.
 */
package net.fenvidor.c4p.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.maps.CameraUpdate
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
import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlinx.android.synthetic.main.activity_maps.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.views.CustomInfoWindowAdapter
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.category.Category
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ListenerLocationAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.LocationDealAdapter

class MapChangeLocationActivity : BaseActivity() , OnMapReadyCallback, ListenerLocationAdapter,
    GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnMarkerClickListener{
    /**
     * Stays false in this class, so the sheet is never hideable and accessibility reports it as
     * not dismissable.
     */
    private var mCancelable = false
    private var mMap: GoogleMap? = null
    private lateinit var behavior: BottomSheetBehavior<FrameLayout>
    /**
     * Markers added in onMapReady; if it is still empty, the camera is not fitted.
     */
    private var listMarker = mutableListOf<Marker>()
    private val mBottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        MapChangeLocationBottomSheetCallback()

    private lateinit var locationAdapter: LocationDealAdapter
    /**
     * Handed to every CustomInfoWindowAdapter, so it must be set before getMapAsync fires; null
     * means the info windows get no image.
     */
    var bitmapImageBusiness: Bitmap? = null
    /**
     * Built in initData before any getMapAsync call, so every marker gets this icon.
     */
    var bitmapDescriptorIconMarker: BitmapDescriptor? = null
    var mLayoutManager: LinearLayoutManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        initEventClick()
        initData()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Waiting for map load gives the map a size, which newLatLngBounds with padding needs
        // before moveCamera can use it.
        mMap?.setOnMapLoadedCallback {
            val builder = LatLngBounds.Builder()
            // Assumes businessDetail is still set; initData only requests the map after finding it
            // non-null with at least one location.
            DealDetailActivity.businessDetail!!.locations.forEach { location ->
                val lat = location.coordinate?.lat
                val lng = location.coordinate?.lng
                // Locations missing either coordinate get no marker and do not widen the bounds.
                if (lat != null && lng != null) {
                    val latLng = LatLng(
                        lat.toDouble(),
                        lng.toDouble()
                    )
                    val customInfoWindowAdapter = CustomInfoWindowAdapter(this, bitmapImageBusiness)
                    val marker = mMap!!.addMarker(
                        MarkerOptions().position(latLng)
                            .title(DealDetailActivity.businessDetail!!.name)
                            .snippet(location.address)
                            .icon(bitmapDescriptorIconMarker)
                    )
                    // Each included position grows the bounds, so the camera frame covers every
                    // marker added.
                    builder.include(marker.position)
                    mMap!!.setInfoWindowAdapter(customInfoWindowAdapter)
                    mMap!!.setOnInfoWindowClickListener(this)
                    mMap!!.setOnMarkerClickListener(this)
                    listMarker.add(marker)
                }
            }
            // LatLngBounds.Builder.build() throws when no point was included, so the camera fit is
            // skipped when no location had coordinates.
            if (listMarker.isEmpty()) return@setOnMapLoadedCallback
            val bounds = builder.build()

            // Padding of 100 pixels keeps edge markers away from the map border.
            val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100)
            mMap!!.moveCamera(cu)
            mMap!!.animateCamera(cu)
        }
    }

    fun initData() {
        wrapInBottomSheet()
        // Nothing is filled in unless both dealDetail and businessDetail are set; if not, the
        // sheet stays empty and no map is requested.
        DealDetailActivity.dealDetail?.let {
            Glide.with(this).load(DealDetailActivity.image).custom().into(ivDealPopupChangeLocation)
            DealDetailActivity.businessDetail?.let {business ->
                tvTitle.text = business.name
                tvNameDealPopupChangeLocation.text = business.name
                initTagCategories(business.categories ?: emptyList(),
                    business.subCategories ?: emptyList(), tagLayoutChangeLocation)
                tvLocationDealChangeLocation.text = getLocationCount(DealDetailActivity.businessDetail)
                // With no locations, the list stays empty and getMapAsync is never called, so mMap
                // stays null.
                if (business.locations.size > 0) {
                    // Requires DealDetailActivity.locationId to be set; the adapter uses it to
                    // mark the current row.
                    initListLocation(DealDetailActivity.businessDetail!!.locations, DealDetailActivity.locationId!!)
                    bitmapDescriptorIconMarker = BitmapDescriptorFactory.fromBitmap(AppCompatResources.getDrawable(
                        this,
                        R.drawable.ic_marker_location)!!.toBitmap())
                    // getMapAsync waits for the image load to finish, so every marker's info window
                    // can show it; a failed load leaves the window without it.
                    if (MapBusinessActivity.imageBusiness.isNotBlank()) {
                        Glide.with(this)
                            .asBitmap()
                            .load(MapBusinessActivity.imageBusiness)
                            .into(object : CustomTarget<Bitmap?>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap?>?
                                ) {
                                    bitmapImageBusiness = resource
                                    (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this@MapChangeLocationActivity)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                }

                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    bitmapImageBusiness = null
                                    (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this@MapChangeLocationActivity)
                                }
                            })
                    }else{
                        // With no image URL, skip Glide and request the map straight away.
                        bitmapImageBusiness = null
                        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this@MapChangeLocationActivity)
                    }
                }
            }
        }
    }

    private fun initListLocation(
        list: List<Business.Location>,
        setIdLocationSelected: String
    ) {
        locationAdapter = LocationDealAdapter(list, this, setIdLocationSelected)
        mLayoutManager = LinearLayoutManager(applicationContext)
        rvLocationDeal.layoutManager = mLayoutManager
        rvLocationDeal.adapter = locationAdapter
    }

    /**
     * Clears the layout first, so calling this again replaces the tags instead of appending.
     * Categories come before subcategories, each with its own item layout.
     */
    fun initTagCategories(
        categories: List<Category>,
        subCategories: List<Category>,
        tagLayout: FlexboxLayout
    ) {
        tagLayout.removeAllViews()
        categories.forEach { category ->
            val view = LayoutInflater.from(this)
                .inflate(R.layout.item_business_category, null, false)
            view.findViewById<TextView>(R.id.categoryName).apply {
                text = category.name
            }
            tagLayout.addView(view)
        }
        subCategories.forEach { category ->
            val view = LayoutInflater.from(this)
                .inflate(R.layout.item_business_subcategory, null, false)
            view.findViewById<TextView>(R.id.subcategoryName).apply {
                text = category.name
            }
            tagLayout.addView(view)
        }
    }

    /**
     * Example: 3 locations gives the plural string for quantity 3; a null business or an empty
     * list uses quantity 0.
     */
    fun getLocationCount(business: Business?): String{
        return if (business != null && business.locations.isNotEmpty()) {
            val count = business.locations.size
            resources.getQuantityString(R.plurals.location_count, count, count)
        } else {
            resources.getQuantityString(R.plurals.location_count, 0, 0)
        }
    }


    /**
     * Stores the pick in the static DealDetailActivity.locationId so the screen behind can read
     * it, refreshes the highlighted row, then leaves via back().
     */
    override fun onClickItem(location: Business.Location) {
        DealDetailActivity.locationId = location.id
        locationAdapter.setIdLocationSelected(DealDetailActivity.locationId!!)
        back()
    }

    /**
     * Tapping an open info window only closes it.
     */
    override fun onInfoWindowClick(marker: Marker) {
        marker.hideInfoWindow()
    }

    private fun moveToCurrentLocation(currentLocation: Business.Location?) {
        if (currentLocation != null) {
            val lat = currentLocation.coordinate!!.lat
            val lng = currentLocation.coordinate?.lng
            if (lat != null && lng != null) {
                val latLng = LatLng(
                    lat.toDouble(),
                    lng.toDouble()
                )
                mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
                mMap!!.animateCamera(CameraUpdateFactory.zoomTo(16f), 1000, null)

            }

        }
    }
    fun initEventClick(){
        // An empty listener still makes the view clickable, so taps on it are consumed and do not
        // reach views underneath.
        toolbar.setOnClickListener{

        }
        ivBack.setOnClickListener{
            back()
        }
        // Same as the toolbar: this listener only absorbs taps.
        disableClick2.setOnClickListener {

        }
    }

    /**
     * Returning false keeps the map's default marker behavior of moving the camera to the marker
     * and opening its info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

    private fun wrapInBottomSheet() {

        val coordinatorLayout: CoordinatorLayout = findViewById(R.id.coordinator)
        val decorView: FrameLayout = coordinatorLayout.findViewById<FrameLayout>(R.id.super_bottom_sheet)

        // The sheet view must use BottomSheetBehavior in its CoordinatorLayout layout params, or
        // from() throws.
        behavior = BottomSheetBehavior.from(decorView)
        behavior.setBottomSheetCallback(mBottomSheetCallback)
        behavior.isHideable = mCancelable

        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        // Keeps the accessibility view of the sheet in line with mCancelable: the dismiss action
        // is offered only when the sheet is cancelable.
        ViewCompat.setAccessibilityDelegate(decorView, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                if (mCancelable) {
                    info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS)
                    info.isDismissable = true
                } else {
                    info.isDismissable = false
                }
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                args: Bundle
            ): Boolean {
                // A dismiss request is reported as handled only when cancelable; any other action
                // goes to the default handling.
                if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && mCancelable) {
                    return true
                }
                return super.performAccessibilityAction(host, action, args)
            }
        })

        // Returning true means the sheet consumes the touches it receives, so they are not passed
        // on to views behind it.
        decorView.setOnTouchListener { view: View?, motionEvent: MotionEvent? -> true }
    }

    /**
     * Example: with a 1920-pixel-tall display, 1920 - 1920*9/16 = 840, and the result is the
     * larger of 840 and the peek-height dimension.
     */
    fun getPeekHeight(): Int {
        val peekHeight = resources.getDimensionPixelSize(R.dimen.super_bottom_sheet_peek_height)
        val resources = resources

        return Math.max(
            peekHeight,
            resources.displayMetrics.heightPixels - resources.displayMetrics.heightPixels * 9 / 16
        )
    }
}
