package com.prilevio.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The countdown of the rewarded video (view `counter` of the layout `activity_video`): it shows the seconds left
 * before the video ends.
 */
class CountdownView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    /**
     * Starts the countdown from the given number of seconds.
     */
    fun setRange(range: Int) {
        setValues(range)
    }

    /**
     * Shows the seconds left.
     */
    fun setValues(value: Int) {
        text = value.toString()
    }
}
