package cn.zalleria.passport.sdk.model

/** 我的权限（按应用）与称号。 */
data class MyPermissions(
    val apps: List<AppPermissions>,
    val titles: List<UserTitle>,
)
