package cn.zalleria.passport.sdk.model

/**
 * 业务令牌。
 */
data class BusinessToken(
    val accessToken: String,
    val tokenType: String,
    /** 令牌有效期。 */
    val expiresIn: Long
)
