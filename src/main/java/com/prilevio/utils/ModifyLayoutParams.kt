package com.prilevio.utils

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

fun View.modifyLayoutParams(height: Int, width: Int) {
    // The view must sit in a ConstraintLayout, or this cast throws ClassCastException.
    val params = layoutParams as ConstraintLayout.LayoutParams
    // ConstraintLayout reads the ratio as width:height, in either orientation.
    val ratio = "$width:$height"
    params.dimensionRatio = ratio
    layoutParams = params
}
