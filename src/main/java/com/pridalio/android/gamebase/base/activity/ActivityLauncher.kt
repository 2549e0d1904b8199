package com.pridalio.android.gamebase.base.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle

/**
 * A see-through host that paints the background colour and starts the given activity for a
 * result. When that activity finishes with "keepActivityAlive" in its result, the host starts it
 * again with the result's extras (the next page, over the same background); otherwise the host
 * finishes too.
 */
class ActivityLauncher : Activity() {
    private var target: Intent? = null
    private var requestCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default colour is 0, which is fully transparent, so the caller's screen shows
        // through.
        window.setBackgroundDrawable(ColorDrawable(intent.getIntExtra(BACKGROUND_COLOR_KEY, 0)))
        @Suppress("DEPRECATION")
        target = intent.getParcelableExtra(TARGET_INTENT_KEY)
        requestCode = intent.getIntExtra(REQUEST_CODE_KEY, 0)
        // On re-creation the target is already running, and starting it again would open a second
        // copy.
        if (savedInstanceState == null) {
            // With no target there is nothing to host, so the host closes at once.
            target?.let { startActivityForResult(it, requestCode) } ?: finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val next = target
        // Only this request code with keepActivityAlive set restarts the target. Any other result,
        // including a cancel with no data, finishes the host.
        if (requestCode == this.requestCode && next != null && data != null &&
            data.getBooleanExtra(KEEP_ACTIVITY_ALIVE_KEY, false)) {
            // Intent(next) copies the stored target, so each new page gets the first extras plus
            // those of the latest result.
            startActivityForResult(Intent(next).putExtras(data), requestCode)
            return
        }
        finish()
    }

    companion object {
        private const val TARGET_INTENT_KEY = "activityLauncherTarget"
        private const val BACKGROUND_COLOR_KEY = "activityLauncherBackgroundColor"
        private const val REQUEST_CODE_KEY = "activityLauncherRequestCode"
        private const val KEEP_ACTIVITY_ALIVE_KEY = "keepActivityAlive"

        /**
         * Starts activityClass with bundle (and the caller's system UI visibility) over a host
         * painted with backgroundColor.
         */
        @JvmStatic
        fun launch(activity: Activity, activityClass: Class<out Activity>, backgroundColor: Int, bundle: Bundle, requestCode: Int) {
            val target = Intent(activity, activityClass)
                .putExtras(bundle)
                .putExtra("parentActivitySystemUiVisibility", activity.window.decorView.systemUiVisibility)
            activity.startActivity(
                Intent(activity, ActivityLauncher::class.java)
                    .putExtra(TARGET_INTENT_KEY, target)
                    .putExtra(BACKGROUND_COLOR_KEY, backgroundColor)
                    .putExtra(REQUEST_CODE_KEY, requestCode)
            )
        }
    }
}
