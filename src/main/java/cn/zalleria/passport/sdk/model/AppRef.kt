package cn.zalleria.passport.sdk.model

/**
 * App 信息。
 */
data class AppRef(
    val id: Long,
    /** app key。 */
    val key: String,
    /** app 名称。 */
    val name: String
)
