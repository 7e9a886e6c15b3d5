// Stand-in for the kotlinx.android.synthetic properties of the layout activity_interstitial (the retired
// kotlin-android-extensions plugin), not the plugin: each property finds the view of that id in the activity.
package kotlinx.android.synthetic.main.activity_interstitial

import android.app.Activity
import android.widget.ImageView
import com.prilevio.R

val Activity.interstitial: ImageView get() = findViewById(R.id.interstitial)

val Activity.frame: ImageView get() = findViewById(R.id.frame)

val Activity.close: ImageView get() = findViewById(R.id.close)
