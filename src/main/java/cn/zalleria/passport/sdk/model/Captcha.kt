package cn.zalleria.passport.sdk.model

/** 一次图形验证码挑战。 */
data class Captcha(
    /** 挑战 ID。 */
    val id: String,
    /** SVG 验证码图像。 */
    val svg: String,
    val scene: String
)
