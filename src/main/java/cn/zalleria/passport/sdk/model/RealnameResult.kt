package cn.zalleria.passport.sdk.model

import org.json.JSONObject

/**
 * 实名核验结果。
 *
 * @property passed 是否已通过核验
 * @property pending 是否待核验
 * @property expired 是否已过期
 * @property failed 是否核验失败
 * @property subcode 结果子码
 * @property message 说明文字(可能为空)
 * @property user 用户信息,可能为 null
 */
data class RealnameResult(
    val passed: Boolean,
    val pending: Boolean,
    val expired: Boolean,
    val failed: Boolean,
    val subcode: String,
    val message: String,
    val user: PassportUser?,
) {
    /**
     * Missing flags parse as false and missing strings as empty, so absent fields never throw. The
     * four flags are not checked against each other. user is null unless the value is an object.
     */
    companion object {
        /** 字段:{ passed, pending, expired, failed, subcode, message, user? } */
        fun fromJson(o: JSONObject) = RealnameResult(
            passed = o.optBoolean("passed"),
            pending = o.optBoolean("pending"),
            expired = o.optBoolean("expired"),
            failed = o.optBoolean("failed"),
            subcode = o.optString("subcode"),
            message = o.optString("message"),
            user = o.optJSONObject("user")?.let(PassportUser::fromJson),
        )
    }
}
