/*
 * Shows image notices and tracks each one as a session. Each showImageNotice call takes a new
 * index from a counter and stores the callbacks, parent activity and configuration under that
 * index in shared maps until releaseSession removes them. Page paths and click schemes are
 * URL-decoded, and pages whose ids are in an encrypted preference list of disabled ids are
 * dropped. The remaining pages go to ImageNoticeActivity in a Bundle: the first page as JSON, the
 * rest as a JSON array of JSON strings, which parsePageInfoList turns back into objects.
 * adjustGuidelines sizes the notice by setting four layout guidelines as fractions of the screen.
 */
package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.graphics.Point
import android.graphics.PointF
import android.support.constraint.Guideline
import android.util.DisplayMetrics
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.activity.ActivityLauncher
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import org.json.JSONArray
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

internal object ImageNoticeHelper {
    private const val TAG = "ImgageNoticeHelper"

    private const val IMAGENOTICE_CURRENT_PAGEINFO_KEY  = "imageNoticeCurrentPageInfo"
    private const val IMAGENOTICE_REST_PAGEINFO_KEY     = "imageNoticeRestPageInfo"
    private const val IMAGENOTICE_SESSION_INDEX_KEY     = "sessionIndex"
    private const val IMAGENOTICE_FOOTER_HEIGHT_KEY     = "imageFooterHeight"
    private const val IMAGENOTICE_ID_LIST               = "gamebase.imagenotice.disable.id.list"
    private const val AUTO_CLOSE_BY_CUSTOM_SCHEME_KEY   = "autoCloseByCustomScheme"

    /**
     * The first session gets index 1, and the last issued index is what closeWithException treats
     * as the current session.
     */
    private val sessionCounter: AtomicLong = AtomicLong(0)
    /**
     * Each map is keyed by session index, and this object changes the maps it holds through get()
     * rather than swapping the references.
     */
    private var parentActivityMap: AtomicReference<MutableMap<Long, Activity>> = AtomicReference(mutableMapOf())
    var configurationMap: AtomicReference<MutableMap<Long, ImageNoticeConfiguration>> = AtomicReference(mutableMapOf())
    private var closeCallbackMap: AtomicReference<MutableMap<Long, GamebaseCallback>> = AtomicReference(mutableMapOf())
    var eventCallbackMap: AtomicReference<MutableMap<Long, GamebaseDataCallback<String?>>> = AtomicReference(mutableMapOf())
    var activeActivityMap: AtomicReference<MutableMap<Long, Activity>> = AtomicReference(mutableMapOf())
    /**
     * Rewritten on every showImageNotice call; it is true only below API 16 (JELLY_BEAN).
     */
    var legacyApiFlag = false

    fun showImageNotice(
        activity: Activity,
        configuration: ImageNoticeConfiguration?,
        imageNoticeInfo: ImageNoticeInfo,
        closeCallback: GamebaseCallback,
        eventCallback: GamebaseDataCallback<String?>
    ) {
        // The index is taken before anything is stored, so even a notice whose pages are all
        // disabled uses up an index.
        val sessionIndex = sessionCounter.incrementAndGet()
        closeCallbackMap.get()[sessionIndex] = closeCallback
        eventCallbackMap.get()[sessionIndex] = eventCallback
        parentActivityMap.get()[sessionIndex] = activity

        val imageNoticeConfiguration = configuration ?: ImageNoticeConfiguration.newBuilder().build()
        configurationMap.get()[sessionIndex] = imageNoticeConfiguration

        // determine limitations of set layout
        legacyApiFlag = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN

        imageNoticeInfo.pageList.forEach { pageInfo ->
            try {
                // Changes the caller's PageInfo objects in place; if decoding throws, the path
                // keeps its old value without the domain prefix.
                pageInfo.path = URLDecoder.decode(imageNoticeInfo.domain + pageInfo.path, "utf-8")
            } catch (e: Exception) {}

            // Any decoding failure leaves an empty click scheme rather than the raw value.
            pageInfo.clickScheme = try {
                URLDecoder.decode(pageInfo.clickScheme, "utf-8")
            } catch (e: Exception) {
                ""
            }
        }

        val imageNoticeIdList = imageNoticeInfo.pageList.map { it.imageNoticeId }

        val disabledIdList = try {
            // If the stored value cannot be parsed as a JSON array, the catch starts from an empty
            // list.
            val encryptedStringIdList = PreferencesUtil.getEncryptedString(IMAGENOTICE_ID_LIST, "")
            parseDisabledIdList(JSONArray(encryptedStringIdList))
        } catch (e: Exception) {
            mutableListOf<Long>()
        }
        // Prunes stored ids that no longer belong to this notice, e.g. stored [5, 7] with page ids
        // [7, 9] saves back [7], so the list only keeps ids still being served.
        val migratedDisabledIdList = disabledIdList.filter { imageNoticeIdList.contains(it) }.toList()

        saveDisabledIdList(IMAGENOTICE_ID_LIST, migratedDisabledIdList)

        val convertedList = imageNoticeInfo.pageList.filter { !(migratedDisabledIdList.contains(it.imageNoticeId)) }

        // When every page is disabled, the session is released at once and the close callback runs
        // with a null exception.
        if (convertedList.isEmpty()) {
            Logger.v(TAG, "pageList.isEmpty()")
            releaseSession(sessionIndex)
            return
        }

        startImageNoticeActivity(activity, imageNoticeConfiguration, sessionIndex, imageNoticeInfo.footerHeight, convertedList)
    }

    /**
     * Each array element is itself a JSON string, matching how buildSessionBundle writes the rest
     * list; malformed JSON is not caught here and the JSONException reaches the caller.
     */
    fun parsePageInfoList(restPageInfoString: String?): List<ImageNoticeInfo.PageInfo> {
        if (restPageInfoString.isNullOrEmpty()) {
            return emptyList()
        }
        val restPageJsonArray = JSONArray(restPageInfoString)
        val restList = mutableListOf<ImageNoticeInfo.PageInfo>()
        for (i in 0 until restPageJsonArray.length()) {
            val restPageString = restPageJsonArray.getString(i)
            restList.add(JsonUtil.fromJson(restPageString, ImageNoticeInfo.PageInfo::class.java))
        }
        return restList
    }

    /**
     * The stored id makes later showImageNotice calls skip that page, until the id stops appearing
     * in a notice and is pruned.
     */
    fun disableNotice(imageNoticeId: Long) {
        addDisabledNoticeId(imageNoticeId)
    }

    private fun addDisabledNoticeId(imageNoticeId: Long) {
        val list = try {
            val stringIdList = PreferencesUtil.getEncryptedString(IMAGENOTICE_ID_LIST, "")
            parseDisabledIdList(JSONArray(stringIdList))
        } catch (e: Exception) {
            mutableListOf<Long>()
        }

        // Keeps each id at most once in the stored list.
        if (!list.contains(imageNoticeId)) {
            list.add(imageNoticeId)
        }

        saveDisabledIdList(IMAGENOTICE_ID_LIST, list)
    }

    fun closeWithException(gbException: GamebaseException?) {
        // This acts on the last issued index, not on a chosen session; if that session was already
        // released, nothing is finished and no callback runs.
        val sessionIndex = sessionCounter.get()
        val activity = activeActivityMap.get()[sessionIndex]

        activity?.finish()

        releaseSession(sessionIndex, gbException)
    }

    fun releaseSession(sessionIndex: Long, gbException: GamebaseException? = null) {
        // Removing the callback before calling it means a second release of the same index does
        // nothing, so the close callback fires at most once per session.
        val closeCallback = closeCallbackMap.get().remove(sessionIndex)
        closeCallback?.onCallback(gbException)

        eventCallbackMap.get().remove(sessionIndex)
        parentActivityMap.get().remove(sessionIndex)
        configurationMap.get().remove(sessionIndex)
        activeActivityMap.get().remove(sessionIndex)
    }

    private fun startImageNoticeActivity(
        activity: Activity,
        configuration: ImageNoticeConfiguration,
        sessionIndex: Long,
        imageFooterHeight: Int,
        pageList: List<ImageNoticeInfo.PageInfo>
    ) {
        val bundle = buildSessionBundle(sessionIndex, imageFooterHeight, pageList).also {
            it.putBoolean(AUTO_CLOSE_BY_CUSTOM_SCHEME_KEY, configuration.isAutoCloseByCustomScheme)
        }

        ActivityLauncher.launch(
            activity,
            ImageNoticeActivity::class.java,
            configuration.backgroundColor,
            bundle,
            142
        )
    }

    /**
     * One element that is not a number, e.g. [1, "x"], makes getLong throw, and the whole list
     * comes back empty instead of partial.
     */
    private fun parseDisabledIdList(jsonArray: JSONArray): MutableList<Long> {
        return try {
            val idList = mutableListOf<Long>()
            for (i in 0 until jsonArray.length()) {
                idList.add(jsonArray.getLong(i))
            }
            idList
        } catch (e: Exception) {
            mutableListOf<Long>()
        }
    }

    /**
     * Writes a full replacement of the stored list rather than merging with it.
     */
    private fun saveDisabledIdList(key: String, list: List<Long>) {
        val jsonArray = JSONArray().apply {
            list.forEach { id -> put(id) }
        }
        PreferencesUtil.putEncryptedString(key, jsonArray.toString())
    }

    /**
     * The target box is 80% of display width and 90% of display height minus the footer, and the
     * image is fitted inside it. Example with a 1000x2000 px display, density 2 and a 20 dp footer
     * (40 px) gives a box of 800x1760. A 400x300 image is width-bound at 800x600. With the footer
     * added back that is 640 px high, so top = (1 - 640/2000)/2 = 0.34, bottom 0.66, left = (1 -
     * 800/1000)/2 = 0.1 and right 0.9.
     */
    fun adjustGuidelines(activity: Activity, originImageWidth: Int, originImageHeight: Int, imageFooterHeight: Int) {
        val safeSpaceWidth = 200f // dp-value
        val safeSpaceWidthPixels = convertDpToPixels(activity, safeSpaceWidth.toInt())
        val imageFooterHeightPixels = convertDpToPixels(activity, imageFooterHeight).roundToInt()

        var imageInfo = PointF(originImageWidth.toFloat(), originImageHeight.toFloat())

        // Zero or negative sizes would break the ratio division below, so a 4:3 shape is used
        // instead.
        if (originImageWidth < 1 || originImageHeight < 1) {
            Logger.w(TAG, "imageInfo = (${imageInfo.x}, ${imageInfo.y}).\nResize image to 4:3.")
            imageInfo = PointF(4.0f, 3.0f)
        }

        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        // The display metrics size the box, while getSize below gives the denominator for the
        // guideline fractions.
        val displaySizePixels = Point(metrics.widthPixels, metrics.heightPixels)

        val screenSizePixels = Point()
        activity.windowManager.defaultDisplay.getSize(screenSizePixels)

        val displayWidthPercent = 80.0f
        val displayHeightPercent = 90.0f

        val actualWidth = (displaySizePixels.x * (displayWidthPercent / 100))
        val actualHeight = (displaySizePixels.y * (displayHeightPercent / 100)) - imageFooterHeightPixels

        // device's aspect ratio
        val aspectRatioDevice = PointF(actualWidth, actualHeight)

        // image's aspect ratio
        val aspectRatioImage = imageInfo

        // Cross-multiplying compares the aspect ratios without dividing. boxWidth*imageHeight <=
        // boxHeight*imageWidth means the width is the limit.
        val extendedImageWidth = (aspectRatioDevice.x * aspectRatioImage.y)
        val extendedImageHeight = (aspectRatioDevice.y * aspectRatioImage.x)

        val fitImageRatio = PointF()
        if (extendedImageWidth <= extendedImageHeight) {
            fitImageRatio.set(
                actualWidth,
                extendedImageWidth / aspectRatioImage.x
            )
        } else {
            // Height-bound case: width = boxHeight*imageWidth/imageHeight, clamped up to 200 dp.
            // For example, a 100x1000 image in the 800x1760 box gives 176 px, which is raised to
            // 400 px at density 2 and so stretches the aspect ratio.
            val widthReduceRatio = (extendedImageHeight / aspectRatioImage.y).let {
                if (it < safeSpaceWidthPixels) {
                    Logger.w(TAG, "The calculated width($it) is smaller than limit($safeSpaceWidthPixels).\nTo ensure a minimum area, the aspect ratio of the image will be different from what you want.")
                    safeSpaceWidthPixels
                } else it
            }
            fitImageRatio.set(
                widthReduceRatio,
                actualHeight
            )
        }

        // The footer is added back so the guidelines frame both the image and its footer, centred
        // vertically.
        val imageViewHeightRatio = (fitImageRatio.y + imageFooterHeightPixels)
        val guideTopRatio = (1f - (imageViewHeightRatio / screenSizePixels.y)) / 2.0f
        val guideBottomRatio = 1.0f - guideTopRatio

        val guideLeftRatio = (1f - (fitImageRatio.x / screenSizePixels.x)) / 2.0f
        val guideRightRatio = 1.0f - guideLeftRatio

        activity.findViewById<Guideline>(R.id.guideline_top).setGuidelinePercent(guideTopRatio)
        activity.findViewById<Guideline>(R.id.guideline_bottom).setGuidelinePercent(guideBottomRatio)
        activity.findViewById<Guideline>(R.id.guideline_left).setGuidelinePercent(guideLeftRatio)
        activity.findViewById<Guideline>(R.id.guideline_right).setGuidelinePercent(guideRightRatio)
    }

    /**
     * Multiplies by display density, e.g. 200 dp at density 2 gives 400f; the density is logged on
     * every call.
     */
    fun convertDpToPixels(activity: Activity, dpValue: Int): Float {
        val scale = activity.applicationContext.resources.displayMetrics.density
        Logger.v(TAG, "density = $scale")
        return (dpValue * scale)
    }

    fun buildSessionBundle(sessionIndex: Long, imageFooterHeight: Int, pageList: List<ImageNoticeInfo.PageInfo>): Bundle {
        // first() throws on an empty list; showImageNotice only gets here with at least one page.
        val currentPageJson = JsonUtil.toJson(pageList.first())

        var restListJsonString: String? = null
        try {
            // All pages but the first; with a single page this is empty, so the rest key holds an
            // empty JSON array.
            pageList.takeLast(pageList.size - 1)
        } catch (e: Exception) {
            null
        }?.let {
            val restListJsonArray = JSONArray()
            it.forEach { pageInfo ->
                restListJsonArray.put(JsonUtil.toJson(pageInfo))
            }
            restListJsonString = restListJsonArray.toString()
        }

        return Bundle().also {
            it.putString(IMAGENOTICE_CURRENT_PAGEINFO_KEY, currentPageJson)
            restListJsonString?.let { json ->
                it.putString(IMAGENOTICE_REST_PAGEINFO_KEY, json)
            }
            // The activity uses this index to find its configuration and callbacks in the shared
            // maps.
            it.putLong(IMAGENOTICE_SESSION_INDEX_KEY, sessionIndex)
            it.putInt(IMAGENOTICE_FOOTER_HEIGHT_KEY, imageFooterHeight)
        }
    }
}
