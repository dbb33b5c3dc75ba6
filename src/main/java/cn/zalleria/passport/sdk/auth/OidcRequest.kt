package cn.zalleria.passport.sdk.auth

import android.net.Uri

/** OIDC 授权请求：拼 authorize 地址、解析回跳参数。 */
object OidcRequest {
    /** `$apiBase/oauth2/authorize?...`（授权码 + PKCE S256），参数值已编码。 */
    fun authorizeUrl(
        apiBase: String,
        clientId: String,
        redirectUri: String,
        scope: String,
        state: String,
        codeChallenge: String,
    ): String = Uri.parse("$apiBase/oauth2/authorize").buildUpon()
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", redirectUri)
        .appendQueryParameter("scope", scope)
        .appendQueryParameter("state", state)
        .appendQueryParameter("code_challenge", codeChallenge)
        .appendQueryParameter("code_challenge_method", "S256")
        .build().toString()

    /** 回跳 URI 的查询参数。 */
    fun params(redirect: String): Map<String, String> {
        val uri = Uri.parse(redirect)
        return uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
    }
}
