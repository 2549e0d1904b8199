/*
 * Overlays an activity with a transparent full-screen frame holding a centered 100-by-100 animated
 * image, and removes it later. Both show and hide post to the main looper, so views are touched on
 * the UI thread and a hide issued after show runs after it. The fields carry the views and
 * animation from show to hide.
 */
package com.pridalio.android.gamebase.loading

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.pridalio.android.gamebase.R

open class LoadingIndicator {

    private var container: FrameLayout? = null
    private var loadingImage: ImageView? = null
    private var animation: AnimationDrawable? = null

    open val loadingDrawableId: Int
        get() = R.drawable.gamebase_member_webview_login_loading_animation

    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            container = FrameLayout(activity)
            activity.addContentView(
                container,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            container?.setBackgroundColor(Color.TRANSPARENT)

            loadingImage = ImageView(activity).also {
                container?.addView(it, FrameLayout.LayoutParams(100, 100, Gravity.CENTER))
            }

            loadingImage?.setBackgroundResource(loadingDrawableId)

            // Subclasses overriding loadingDrawableId must supply an animation drawable, or this
            // cast throws.
            animation = loadingImage?.background as AnimationDrawable
            animation?.start()
        }
    }

    fun hide() {
        Handler(Looper.getMainLooper()).post {
            animation?.stop()
            container?.visibility = View.INVISIBLE
            container?.removeView(loadingImage)

            (container?.parent as? ViewManager)?.removeView(container)
        }
    }

}
