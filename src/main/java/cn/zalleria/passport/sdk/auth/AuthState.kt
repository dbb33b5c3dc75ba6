package cn.zalleria.passport.sdk.auth

import cn.zalleria.passport.sdk.model.PassportUser

/** 对外可观察的登录态。 */
sealed class AuthState {
    /** 未登录。 */
    object LoggedOut : AuthState()

    /** 已登录；mode 为会话策略（"app" / "oidc"）。 */
    data class LoggedIn(val user: PassportUser, val mode: String) : AuthState()

    /** 登录态失效，需重新登录。 */
    data class Expired(val message: String?) : AuthState()
}
