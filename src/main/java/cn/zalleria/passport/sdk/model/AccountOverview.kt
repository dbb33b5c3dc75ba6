/*
 * Builds an account summary from a JSONObject and hands the nested user and titles to PassportUser
 * and UserTitle.
 */
package cn.zalleria.passport.sdk.model

import org.json.JSONObject

/** 账户总览。 */
data class AccountOverview(
    val user: PassportUser,
    val balance: Long,
    val cheese: Long,
    val memberLevel: String,
    val nicknameEditsThisMonth: Int,
    val titles: List<UserTitle>,
) {
    companion object {
        /**
         * A missing user object is parsed from an empty JSONObject. Missing numbers default to 0,
         * and a missing member_level becomes an empty string.
         */
        fun fromJson(o: JSONObject) = AccountOverview(
            user = PassportUser.fromJson(o.optJSONObject("user") ?: JSONObject()),
            balance = o.optLong("balance"),
            cheese = o.optLong("cheese"),
            memberLevel = o.optString("member_level"),
            nicknameEditsThisMonth = o.optInt("nickname_edits_month"),
            titles = UserTitle.list(o.optJSONArray("titles")),
        )
    }
}
