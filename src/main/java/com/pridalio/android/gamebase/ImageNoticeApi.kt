/*
 * Fetches image notice data from the server through the websocket manager and shows it on an
 * Activity. The public requestImageNoticeInfo wraps the caller's close and event callbacks in an
 * ImageNoticeInfoCallback. The private overload then sends an ImageNoticeInfoRequest, with an
 * ImageNoticeResponseHandler attached. The handler turns the websocket reply into either an
 * ImageNoticeInfo or an exception. ImageNoticeInfoCallback then either shows the notice through
 * ImageNoticeHelper or reports a close straight away. closeImageNotice closes a shown notice
 * through the same helper.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.websocket.WebSocket
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.imagenotice.ImageNoticeHelper
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.imagenotice.request.ImageNoticeInfoRequest
import com.pridalio.android.gamebase.websocket.WebSocketResponse
import com.pridalio.android.gamebase.websocket.WebSocketResponseCallback

class ImageNoticeApi(
    private val webSocketManager: GamebaseWebSocketManager
) {
    /**
     * Holds the caller's arguments until the server answers. Each path ends in closeCallback. It
     * gets the error at once when the request fails, null when there is no info or no pages, or
     * the result later when the shown notice closes. eventCallback only receives click events from
     * a shown notice.
     */
    private class ImageNoticeInfoCallback(
        private val closeCallback: GamebaseCallback?,
        private val activity: Activity,
        private val configuration: ImageNoticeConfiguration?,
        private val eventCallback: GamebaseDataCallback<String?>?
    ) : GamebaseDataCallback<ImageNoticeInfo?> {
        override fun onCallback(imageNoticeInfo: ImageNoticeInfo?, requestImageNoticeException: GamebaseException?) {
            // When Gamebase.isSuccess rejects the exception, the flow stops here and the same
            // exception is passed on as the close result.
            if (!Gamebase.isSuccess(requestImageNoticeException)) {
                Logger.w(LOG_TAG, "requestImageNoticeInfo failed : $requestImageNoticeException")
                closeCallback?.onCallback(requestImageNoticeException)
                return
            }

            if (imageNoticeInfo == null) {
                closeCallback?.onCallback(null)
                return
            }

            val pageList = imageNoticeInfo.pageList
            // Having nothing to show is reported as a normal close with no error, not as a
            // failure.
            if (pageList == null || pageList.size < 1) {
                Logger.v(LOG_TAG, "imageNoticeInfo.pageList.isNullOrEmpty()")
                closeCallback?.onCallback(null)
                return
            }

            Logger.v(LOG_TAG, "imageNoticeInfo : $imageNoticeInfo")
            // The two wrapper objects only log, then forward to the caller's callbacks, either of
            // which may be null.
            ImageNoticeHelper.showImageNotice(
                activity, configuration, imageNoticeInfo,
                object : GamebaseCallback {
                    override fun onCallback(e: GamebaseException?) {
                        Logger.d(LOG_TAG, "requestImageNoticeInfo.onClose()")
                        closeCallback?.onCallback(e)
                    }
                },
                object : GamebaseDataCallback<String?> {
                    override fun onCallback(clickUri: String?, e: GamebaseException?) {
                        Logger.d(LOG_TAG, "requestImageNoticeInfo.onEvent($clickUri)")
                        eventCallback?.onCallback(clickUri, e)
                    }
                })
        }
    }

    /**
     * 서버에 이미지 공지 정보를 요청한다.
     *
     * @param callback 요청 결과를 전달받는다. (필수)
     */
    private fun requestImageNoticeInfo(callback: GamebaseDataCallback<ImageNoticeInfo?>) {
        Logger.d(LOG_TAG, "requestImageNoticeInfoInternal()")
        val responseHandler: WebSocketResponseCallback = ImageNoticeResponseHandler(callback)
        // The reply goes to ImageNoticeResponseHandler, which hands its result to callback, here
        // an ImageNoticeInfoCallback.
        webSocketManager.request(ImageNoticeInfoRequest(), responseHandler)
    }

    /**
     * 서버와 통신을 하여 이미지 공지를 띄운다.
     *
     * @param activity Activity.
     * @param configuration 이미지 공지 표시를 위한 환경 설정 정보.
     * @param onCloseCallback 이미지 공지 닫기에 대한 Callback 정보 입니다.
     * @param onEvent 이미지 공지 이벤트에 대한 Callback 정보.
     */
    fun requestImageNoticeInfo(
        activity: Activity, configuration: ImageNoticeConfiguration?,
        onCloseCallback: GamebaseCallback?, onEvent: GamebaseDataCallback<String?>?
    ) {
        Logger.d(LOG_TAG, "requestImageNoticeInfo()")
        val callback: ImageNoticeInfoCallback = ImageNoticeInfoCallback(
            onCloseCallback,
            activity,
            configuration,
            onEvent
        )
        requestImageNoticeInfo(callback)
    }

    /**
     * 공지사항 창을 닫는다
     *
     * @param activity 사용하지 않는다.
     */
    fun closeImageNotice(activity: Activity) {
        // Passes null as the exception, so this close carries no error.
        ImageNoticeHelper.closeWithException(null)
    }

    /**
     * Turns a websocket reply into one callback call: (null, transport error), (null, error 8999
     * "response is null"), (parsed info, null) on success, or (null, server error).
     */
    private class ImageNoticeResponseHandler(private val callback: GamebaseDataCallback<ImageNoticeInfo?>) : WebSocketResponseCallback {

        override fun onResponse(webSocket: WebSocket?, response: WebSocketResponse?, responseException: GamebaseException?) {
            // Starts as null, so every failure branch passes no info.
            var imageNoticeInfo: ImageNoticeInfo? = null
            if (responseException != null) {
                callback.onCallback(imageNoticeInfo, responseException)
                return
            }

            if (response == null) {
                Logger.w(LOG_TAG, "Request getImageNotices failed (response:null)")
                callback.onCallback(
                    imageNoticeInfo,
                    GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.GamebaseImageNotice",
                        8999,
                        "response is null"
                    )
                )
                return
            }

            var exception: GamebaseException? = null
            if (response.isSuccess()) {
                Logger.v(LOG_TAG, "Request getImageNotices successful.")
                // If parsing yields null, ImageNoticeInfoCallback treats it as a close with no
                // error.
                imageNoticeInfo = ValueObject.fromJson(response.bodyJson(), ImageNoticeInfo::class.java)
            } else {
                Logger.w(LOG_TAG, "Request getImageNotices failed (" + response.getResultMessage() + ")")
                // Builds the error from the server's result, tagged with the image notice domain
                // and the API name getImageNotices.
                exception = response.toException("com.pridalio.android.gamebase.GamebaseImageNotice", "getImageNotices")
            }

            callback.onCallback(imageNoticeInfo, exception)
        }
    }

    companion object {
        /**
         * Tag used for every log line in this class, including the nested callbacks.
         */
        private const val LOG_TAG: String = "GamebaseImageNotice"
    }
}
