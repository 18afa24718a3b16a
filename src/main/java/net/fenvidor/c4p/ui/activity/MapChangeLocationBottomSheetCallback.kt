/*
 * Bottom-sheet callback whose state-change and slide handlers do nothing, so sheet movement
 * triggers no reaction.
 */
package net.fenvidor.c4p.ui.activity

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior

class MapChangeLocationBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }
}
