package cn.zalleria.passport.sdk.model

import org.json.JSONObject

/**
 * Holds one user's account, contact, verification, real-name, balance and avatar-review fields as
 * read-only values; as a data class it compares and copies by all of these fields.
 */
data class PassportUser(
    val id: Long,
    val username: String,
    val nickname: String,
    val avatarUrl: String,
    val email: String,
    val emailVerified: Boolean,
    val phone: String,
    val phoneVerified: Boolean,
    val realname: String,
    val realnameStatus: String,
    val realnameNote: String,
    val idNumberMasked: String,
    val userType: String,
    val status: String,
    val createdAt: Long,
    val lastLoginAt: Long,
    val balance: Long,
    val cheese: Long,
    val docType: String,
    /** Whether the user has a password set. */
    val hasPassword: Boolean,
    val avatarReview: String,
    val avatarRejectReason: String,
) {
    /**
     * True only for the exact string "approved"; any other status, including the "none" that
     * fromJson supplies when the key is absent, gives false.
     */
    val isRealnameApproved: Boolean get() = realnameStatus == "approved"
    /**
     * Pending and approved exclude each other, so a status such as "none" makes both flags false.
     */
    val isRealnamePending: Boolean get() = realnameStatus == "pending"

    companion object {
        /**
         * Missing keys give 0, false or an empty string instead of throwing, except for two
         * defaults: realname_status becomes "none" and doc_type becomes "id_card"; for example,
         * {"username":"amy"} yields id 0 and nickname "amy", because an empty nickname falls back
         * to username.
         */
        fun fromJson(o: JSONObject): PassportUser = PassportUser(
            id = o.optLong("id"),
            username = o.optString("username"),
            nickname = o.optString("nickname").ifEmpty { o.optString("username") },
            avatarUrl = o.optString("avatar"),
            email = o.optString("email"),
            emailVerified = o.optBoolean("email_verified"),
            phone = o.optString("phone"),
            phoneVerified = o.optBoolean("phone_verified"),
            realname = o.optString("realname"),
            realnameStatus = o.optString("realname_status", "none"),
            realnameNote = o.optString("realname_note"),
            idNumberMasked = o.optString("id_number_masked"),
            userType = o.optString("user_type"),
            status = o.optString("status"),
            createdAt = o.optLong("created_at"),
            lastLoginAt = o.optLong("last_login_at"),
            balance = o.optLong("balance"),
            cheese = o.optLong("cheese"),
            docType = o.optString("doc_type", "id_card"),
            hasPassword = o.optBoolean("has_password"),
            avatarReview = o.optString("avatar_review"),
            avatarRejectReason = o.optString("avatar_reject_reason"),
        )
    }
}
