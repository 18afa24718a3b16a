/*
 * Adds a shared Glide request option that shows the photo placeholder drawable whenever loading
 * fails.
 */
package net.fenvidor.c4p.common.extension

import android.graphics.drawable.Drawable

import com.bumptech.glide.RequestBuilder

import net.fenvidor.c4p.R

/**
 * Custom request builder
 */
fun RequestBuilder<Drawable>.custom(): RequestBuilder<Drawable> {
    return this
            .error(R.drawable.ic_photo_placeholder)
}
