package com.prilevio.utils

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

fun View.modifyLayoutParams(height: Int, width: Int) {
    // The view must sit in a ConstraintLayout, or this cast throws ClassCastException.
    val params = layoutParams as ConstraintLayout.LayoutParams
    var isPortrait = height > width
    val ratio =
        if (isPortrait) {
            width / height
        } else {
            height / width
        }
    params.dimensionRatio = ratio.toString()
    layoutParams = params
}
