/*
 * Lists the login modes, each pairing a constant with its display label.
 */
package cn.zalleria.passport.sdk.ui

/** 三种登录方式。 */
internal enum class LoginTab(val label: String) {
    PASSWORD("账号密码"),
    SMS("短信验证码"),
    OIDC("通行证授权"),
}
