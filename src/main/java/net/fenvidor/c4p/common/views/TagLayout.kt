/*
 * A FlexboxLayout that always wraps its children onto new rows.
 */
package net.fenvidor.c4p.common.views

import android.content.Context
import android.util.AttributeSet

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

/**
 * Lays its children (tags) out in rows, starting a new row when one is full.
 */
class TagLayout(context: Context, attrs: AttributeSet? = null) : FlexboxLayout(context, attrs) {
    init {
        // init runs after the FlexboxLayout constructor has read attrs, so this overrides any
        // flexWrap set in XML.
        flexWrap = FlexWrap.WRAP
    }
}
