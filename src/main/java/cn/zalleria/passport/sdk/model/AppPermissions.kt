package cn.zalleria.passport.sdk.model

/**
 * App 的业务权限码列表。
 */
data class AppPermissions(
    val app: AppRef,
    val permissions: List<String>
)
