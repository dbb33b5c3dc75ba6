package cn.zalleria.passport.sdk.model

/**
 * 一次人脸核验会话。
 *
 * @property certifyUrl 核验页地址
 */
data class FaceVerifySession(
    val certifyId: String,
    val certifyUrl: String,
    val scanToken: String,
)
