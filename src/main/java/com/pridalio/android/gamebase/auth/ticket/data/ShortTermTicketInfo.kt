package com.pridalio.android.gamebase.auth.ticket.data

import org.json.JSONObject

/**
 * The ticket the gateway issued.
 */
class ShortTermTicketInfo(val ticket: String?) {
    companion object {
        /**
         * Reads "ticket" from the issueShortTermTicket response; null when the text is not JSON.
         */
        @JvmStatic
        fun parse(json: String): ShortTermTicketInfo? = try {
            val body = JSONObject(json)
            // A missing or JSON-null "ticket" gives a null ticket. A non-string value is turned
            // into its string form.
            ShortTermTicketInfo(if (body.isNull("ticket")) null else body.getString("ticket"))
        } catch (e: Exception) {
            null
        }
    }
}
