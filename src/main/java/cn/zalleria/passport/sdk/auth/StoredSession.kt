/*
 * Holds one saved login session and converts it to and from a JSONObject. toJson writes each null
 * optional field as an empty string, and fromJson turns empty strings back into null, so both null
 * and empty values come back as null after a round trip.
 */
package cn.zalleria.passport.sdk.auth

import org.json.JSONObject

data class StoredSession(
    val mode: String,
    val accessToken: String,
    val refreshToken: String?,
    val expiresAt: Long,
    val userJson: String?,
    val subject: String?,
    val scope: String?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("mode", mode)
        put("access_token", accessToken)
        put("refresh_token", refreshToken ?: "")
        put("expires_at", expiresAt)
        put("user", userJson ?: "")
        put("subject", subject ?: "")
        put("scope", scope ?: "")
    }

    companion object {
        /**
         * A missing mode reads as "app", and a missing expires_at reads as 0.
         */
        fun fromJson(o: JSONObject) = StoredSession(
            mode = o.optString("mode", "app"),
            accessToken = o.optString("access_token"),
            refreshToken = o.optString("refresh_token").ifEmpty { null },
            expiresAt = o.optLong("expires_at"),
            userJson = o.optString("user").ifEmpty { null },
            subject = o.optString("subject").ifEmpty { null },
            scope = o.optString("scope").ifEmpty { null },
        )
    }
}
