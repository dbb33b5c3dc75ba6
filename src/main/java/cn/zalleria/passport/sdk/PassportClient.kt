/*
 * Groups one config with the auth, account and realname managers that Passport.init builds
 * together.
 */
package cn.zalleria.passport.sdk

import cn.zalleria.passport.sdk.account.AccountManager
import cn.zalleria.passport.sdk.auth.AuthManager
import cn.zalleria.passport.sdk.realname.RealnameManager

/** 聚合根：三个分域 manager。 */
class PassportClient(
    val config: PassportConfig,
    val auth: AuthManager,
    val account: AccountManager,
    val realname: RealnameManager,
) {
    /**
     * Returns the normalized apiBase: trimmed and without a trailing slash.
     */
    val baseUrl: String get() = config.apiBase
}
