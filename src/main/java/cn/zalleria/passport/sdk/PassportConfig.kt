package cn.zalleria.passport.sdk

/**
 * SDK 配置。
 *
 * @param baseUrl 统一认证中心根地址（如 `https://passport.example`）
 * @param appKey 接入应用的 `app_key`（服务端 integrations.json 的 app_auth.keys）
 * @param deviceName 设备显示名（如 `"Steam Deck"`），设备管理列表需要它
 * @param oidcClientId OIDC 客户端 ID
 * @param oidcRedirectUri OIDC 回调地址
 * @param oidcScope OIDC scope
 * @param requestTimeoutMs 请求超时（毫秒）
 * @param debugLog 是否打印调试日志
 */
data class PassportConfig(
    val baseUrl: String,
    val appKey: String,
    val deviceName: String,
    val oidcClientId: String? = null,
    val oidcRedirectUri: String = DEFAULT_REDIRECT_URI,
    val oidcScope: String = "openid profile",
    val requestTimeoutMs: Int = 15_000,
    val debugLog: Boolean = false,
) {
    /** 规范化后的 API 根（去尾斜杠）。 */
    internal val apiBase: String = baseUrl.trim().trimEnd('/')

    /** 校验配置，非法时抛 IllegalArgumentException。 */
    internal fun validate() {
        require(apiBase.startsWith("http://") || apiBase.startsWith("https://")) {
            "baseUrl 必须是 http(s) 地址：$baseUrl"
        }
        // isNotBlank also rejects strings made only of whitespace.
        require(appKey.isNotBlank()) { "appKey 不能为空（服务端 integrations.json 的 app_auth.keys）" }
        require(deviceName.isNotBlank()) { "deviceName 不能为空，设备管理列表需要它" }
    }

    companion object {
        const val DEFAULT_REDIRECT_URI = "cheesepassport://oidc"

        const val SCENE_APP_LOGIN = "app_login"

        const val SCENE_APP_SMS = "app_sms"
    }
}
