// Stand-in for the kotlinx.android.synthetic properties of the layout activity_video (the retired
// kotlin-android-extensions plugin), not the plugin: each property finds the view of that id in the activity.
package kotlinx.android.synthetic.main.activity_video

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.prilevio.R
import com.prilevio.view.CountdownView
import com.prilevio.view.RewardedVideoPlayer

val Activity.loader: ImageView get() = findViewById(R.id.loader)

val Activity.redirect: View get() = findViewById(R.id.redirect)

val Activity.rewardedVideoPlayer: RewardedVideoPlayer get() = findViewById(R.id.rewardedVideoPlayer)

val Activity.counter: CountdownView get() = findViewById(R.id.counter)

val Activity.endingPicture: ImageView get() = findViewById(R.id.endingPicture)

val Activity.prilevioLogo: View get() = findViewById(R.id.prilevioLogo)

val Activity.videoContainer: View get() = findViewById(R.id.videoContainer)

val Activity.errorCause: TextView get() = findViewById(R.id.errorCause)

val Activity.close: ImageView get() = findViewById(R.id.close)
