package com.pridalio.android.gamebase.imagenotice

import android.graphics.Color

/**
 * How the image notice is shown: the colour behind the notice, how long a page may take to start
 * loading before the notices close with an error, and whether a "custom" click closes them.
 */
class ImageNoticeConfiguration private constructor(builder: Builder) {
    val backgroundColor: Int = builder.backgroundColor
    val timeoutMs: Long = builder.timeoutMs
    val isAutoCloseByCustomScheme: Boolean = builder.autoCloseByCustomScheme

    /**
     * The constructor is internal, so callers outside the module start from newBuilder.
     */
    class Builder internal constructor() {
        /**
         * Black at half opacity, alpha 128 of 255.
         */
        internal var backgroundColor: Int = Color.argb(128, 0, 0, 0)
        /**
         * Five seconds unless set; the setter takes any value unchecked.
         */
        internal var timeoutMs: Long = 5000L
        internal var autoCloseByCustomScheme: Boolean = false

        fun setBackgroundColor(backgroundColor: Int): Builder = apply { this.backgroundColor = backgroundColor }

        fun setTimeoutMs(timeoutMs: Long): Builder = apply { this.timeoutMs = timeoutMs }

        fun setAutoCloseByCustomScheme(autoClose: Boolean): Builder = apply { this.autoCloseByCustomScheme = autoClose }

        /**
         * Each build reads the current values, so later setter calls leave it unchanged.
         */
        fun build(): ImageNoticeConfiguration = ImageNoticeConfiguration(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
