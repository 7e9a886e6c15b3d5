package com.prilevio.view

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * The player of the rewarded video (view `rewardedVideoPlayer` of the layout `activity_video`): a VideoView which
 * tells each of its completion listeners when the video has played to its end.
 */
class RewardedVideoPlayer(context: Context, attrs: AttributeSet?) : VideoView(context, attrs) {

    private val videoCompletedListeners = mutableListOf<() -> Unit>()

    init {
        setOnCompletionListener {
            videoCompletedListeners.forEach { it() }
        }
    }

    fun addVideoCompletedListener(listener: () -> Unit) {
        videoCompletedListeners.add(listener)
    }
}
