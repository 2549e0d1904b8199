/*
 * Turns a callback-based web socket request for a short-term ticket into a suspending call. The
 * caller suspends until the callback resumes it with a pair holding either the ticket or an error.
 * A missing response or one that cannot be parsed is logged, reported internally and turned into
 * an error with code 8999.
 */
package com.pridalio.android.gamebase.ticket

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseWebSocketManager
import com.pridalio.android.gamebase.auth.request.ShortTermTicketRequest
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermTicketInfo
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.websocket.WebSocket
import com.pridalio.android.gamebase.reportInternal
import com.pridalio.android.gamebase.websocket.WebSocketResponse
import com.pridalio.android.gamebase.websocket.WebSocketResponseCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG_NAME = "ShortTermTicket"
/**
 * Labels the errors built and the internal reports sent from this file.
 */
private const val CLASS_NAME = "com.pridalio.android.gamebase.auth.ticket.ShortTermTicket"
private const val FUNCTION_NAME = "suspendIssueShortTermTicket"

/**
 * Requests a short-term ticket over the given web socket.
 * Resumes with the issued ticket, or with the error that prevented issuing it.
 */
suspend fun issueShortTermTicket(
    webSocket: GamebaseWebSocketManager?,
    userId: String?,
    purpose: String?,
    expiresIn: Int
): Pair<String?, GamebaseException?> {
    // Each branch below resumes exactly once, so the caller is released on every outcome of a
    // single callback.
    return suspendCoroutine { cont ->
        val request = ShortTermTicketRequest(userId, purpose, expiresIn)
        if (webSocket != null) {
            webSocket.request(request, object : WebSocketResponseCallback {
                override fun onResponse(socket: WebSocket, response: WebSocketResponse?, error: GamebaseException?) {
                    Logger.v(TAG_NAME, "issueShortTermTicket($userId) : $response")
                    // The response is inspected only when the request itself reported no failure;
                    // otherwise the received error is passed on unchanged.
                    if (Gamebase.isSuccess(error)) {
                        // A missing error together with a missing response is still treated as a
                        // failure.
                        if (response == null) {
                            val message = "GamebaseException is null but response is null, too!"
                            Logger.w(TAG_NAME, message)
                            val newError = GamebaseError.newErrorWithAppendMessage(CLASS_NAME, 8999, message)
                            reportInternal(FUNCTION_NAME, message, newError)
                            cont.resume(Pair(null, newError))
                        } else if (response.isSuccess()) {
                            // The ticket is parsed from the response's string form; a null result
                            // or a null ticket both count as failure.
                            val vo = ShortTermTicketInfo.parse(response.toString())
                            if (vo?.ticket == null) {
                                val message = "Failed to convert response to ShortTermTicketInfo VO.\nresponse : $response"
                                Logger.w(TAG_NAME, message)
                                val newError = GamebaseError.newErrorWithAppendMessage(CLASS_NAME, 8999, message)
                                reportInternal(FUNCTION_NAME, message, newError)
                                cont.resume(Pair(null, newError))
                            } else {
                                // On success the ticket comes first and the error slot is null.
                                cont.resume(Pair(vo.ticket, null))
                            }
                        } else {
                            // A response received but not successful becomes an exception built
                            // from the request's name.
                            cont.resume(Pair(null, response.toException(CLASS_NAME, request.getRequestName())))
                        }
                    } else {
                        Logger.w(TAG_NAME, "webSocket.request() failed : $error")
                        cont.resume(Pair(null, error))
                    }
                }
            })
        } else {
            // Without a socket nothing is sent; the caller resumes at once with an error, without
            // logging or reporting.
            cont.resume(Pair(null, GamebaseError.newErrorWithAppendMessage(CLASS_NAME, 8999, "'webSocket' is null")))
        }
    }
}
