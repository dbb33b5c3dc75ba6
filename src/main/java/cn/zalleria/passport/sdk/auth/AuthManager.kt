/*
 * Keeps one observable login state, seeded at construction from the cached user JSON, and moves it
 * to LoggedIn, Expired or LoggedOut as login, profile, refresh and logout calls succeed or fail.
 * Password and SMS logins both end in applyAppLogin, which stores an "app" session whose expiry is
 * computed from the injected clock. Browser login keeps a verifier, a state and a deferred in
 * fields, opens the authorize page, and suspends until handleOidcRedirect completes the deferred
 * or the timeout ends; exchangeOidcCode then checks the redirect, trades the code for tokens,
 * fetches userinfo and stores an "oidc" session.
 */
package cn.zalleria.passport.sdk.auth

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import cn.zalleria.passport.sdk.PassportConfig
import cn.zalleria.passport.sdk.PassportException
import cn.zalleria.passport.sdk.model.BusinessToken
import cn.zalleria.passport.sdk.model.Captcha
import cn.zalleria.passport.sdk.model.PassportUser
import cn.zalleria.passport.sdk.net.ApiClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * 认证中枢：验证码、密码登录、通行证授权（OIDC）登录、当前用户与登出，并维护对外可观察的 [AuthState]。
 *
 * OIDC 流程由 SDK 驱动：调起系统 Custom Tabs 打开 authorize 页，授权完成浏览器回跳到 [PassportConfig.oidcRedirectUri]，
 * 业务 Activity 在manifest 声明该 scheme 的返回页并把回调 Intent 转交 [handleOidcRedirect]，
 * SDK 据此完成 token 交换与用户资料获取。亦可用 [Pkce] / [OidcRequest] 自行实现。
 */
class AuthManager internal constructor(
    private val config: PassportConfig,
    private val api: ApiClient,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Computed once, during construction, so the api must already answer cachedUserJson and
     * currentSession at that point.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private fun initialState(): AuthState {
        // No cached user means LoggedOut even if tokens are stored; malformed JSON or a parse
        // failure also falls back to LoggedOut through runCatching, and mode defaults to "app"
        // when no session is returned.
        val cached = api.cachedUserJson() ?: return AuthState.LoggedOut
        return runCatching {
            val user = PassportUser.fromJson(JSONObject(cached))
            val mode = api.currentSession()?.mode ?: "app"
            AuthState.LoggedIn(user, mode)
        }.getOrDefault(AuthState.LoggedOut)
    }

    /** 当前登录用户（未登录返回 null）。 */
    val currentUser: PassportUser?
        get() = (_state.value as? AuthState.LoggedIn)?.user

    /** 获取一张新的行为验证码。 */
    suspend fun captcha(scene: String = "app_login"): Captcha {
        // Sent without a bearer token; a missing id or svg becomes an empty string through
        // optString rather than an error.
        val data = api.get(
            "/api/auth/captcha/new", mapOf("scene" to scene), auth = false,
        )
        return Captcha(
            id = data.optString("id"),
            svg = data.optString("svg"),
            scene = scene,
        )
    }

    /**
     * 校验验证码作答，换取 captcha_token。
     * @param scene 与 [captcha] 获取时一致的场景
     */
    suspend fun captchaToken(captchaId: String, code: String, scene: String): String {
        val data = api.post(
            "/api/auth/captcha/check",
            JSONObject().put("id", captchaId).put("code", code).put("scene", scene),
            auth = false,
        )
        // An empty or absent captcha_token is treated as a failed answer and reported with code 0
        // and kind API.
        return data.optString("captcha_token").ifEmpty {
            throw PassportException(0, message = "人机验证未通过，请刷新验证码重试", kind = PassportException.Kind.API)
        }
    }

    /**
     * 账号密码登录。
     * 建议先 [captcha] 展示图片 → [captchaToken] 校验作答 → 再调用本方法。
     */
    suspend fun loginWithPassword(account: String, password: String, captchaToken: String): PassportUser {
        // Account uses isBlank, so whitespace-only accounts are rejected, while password uses
        // isEmpty, so a password of spaces passes; the account is trimmed before sending but the
        // password is sent unchanged.
        if (account.isBlank() || password.isEmpty()) {
            throw PassportException(0, message = "请填写账号和密码", kind = PassportException.Kind.CONFIG)
        }
        val data = api.post(
            "/api/app/auth/login",
            JSONObject()
                .put("account", account.trim())
                .put("password", password)
                .put("captcha_token", captchaToken)
                .put("device_name", config.deviceName),
            auth = false, appKey = true,
        )
        return applyAppLogin(data)
    }

    /**
     * 发送手机验证码（先经 [captcha] + [captchaToken] 通过人机验证）。
     */
    suspend fun sendSmsCode(phone: String, captchaToken: String) {
        api.post(
            "/api/app/auth/sms/send",
            JSONObject().put("phone", phone.trim()).put("captcha_token", captchaToken),
            auth = false, appKey = true,
        )
    }

    /** 手机号 + 验证码登录。 */
    suspend fun loginWithSms(phone: String, code: String): PassportUser {
        val data = api.post(
            "/api/app/auth/login/sms",
            JSONObject()
                .put("phone", phone.trim())
                .put("code", code.trim())
                .put("device_name", config.deviceName),
            auth = false, appKey = true,
        )
        return applyAppLogin(data)
    }

    /**
     * Shared by both app logins; any failure throws before setSession or the state update, so a
     * bad response leaves the previous session and state untouched.
     */
    private fun applyAppLogin(data: JSONObject): PassportUser {
        val access = data.optString("access_token")
        if (access.isBlank()) {
            throw PassportException(0, message = "登录响应缺少 access_token", kind = PassportException.Kind.NETWORK)
        }
        val userJson = data.optJSONObject("user") ?: throw PassportException(
            0, message = "登录响应缺少用户信息", kind = PassportException.Kind.NETWORK,
        )
        val user = PassportUser.fromJson(userJson)
        // expires_in is in seconds, defaults to 604800 and is floored at 60 before conversion:
        // absent gives 604 800 000 ms, 30 gives 60 000 ms.
        val ttlMs = data.optLong("expires_in", 604800L).coerceAtLeast(60L) * 1000
        // The session is stored before the state changes, so if storing throws, observers never
        // see LoggedIn.
        api.setSession(
            StoredSession(
                mode = "app",
                accessToken = access,
                refreshToken = data.optString("refresh_token").ifEmpty { null },
                expiresAt = clock() + ttlMs,
                userJson = userJson.toString(),
                subject = user.id.toString(),
                scope = data.optString("scope").ifEmpty { null },
            ),
        )
        _state.value = AuthState.LoggedIn(user, "app")
        return user
    }

    // ===================== 通行证授权（OAuth2 授权码 + PKCE） =====================

    // 授权事务状态（内存态；进程在授权中被回收时需重新发起授权）
    private var pendingVerifier: String? = null
    /**
     * Compared with the state parameter on the redirect; a null value here makes exchangeOidcCode
     * reject the redirect.
     */
    private var pendingState: String? = null
    /**
     * The waiter that handleOidcRedirect completes; while it is null or finished, redirects are
     * not consumed.
     */
    private var pendingOidc: CompletableDeferred<String>? = null

    /**
     * 用通行证授权登录：调起系统浏览器打开授权页，等待回跳后自动换取令牌并拉取用户信息。
     * 在应用进程内用 Custom Tabs 拉起（非完全退出应用）。
     * 协程会挂起到用户完成授权回跳为止；用户取消授权或超时（[OIDC_TIMEOUT_MS]）则抛出
     * `CANCELLED`。
     *
     * 业务方需在 manifest 为 [PassportConfig.oidcRedirectUri] 的 scheme 配置回调
     * Activity，并把收到的回跳 [android.net.Uri] 转交 [handleOidcRedirect]。
     */
    suspend fun loginWithOidc(activity: Activity): PassportUser {
        // Checked before any pending field is set, so a missing client ID leaves no half-started
        // flow.
        val clientId = config.oidcClientId
        if (clientId.isNullOrBlank()) {
            throw PassportException(
                0,
                message = "未配置 oidcClientId，无法使用通行证授权登录",
                kind = PassportException.Kind.CONFIG,
            )
        }
        val verifier = Pkce.newVerifier()
        val oidcState = Pkce.newState()
        // These fields hold one flow at a time; a new call overwrites whatever an earlier call
        // stored.
        pendingVerifier = verifier
        pendingState = oidcState
        // 先登记等待器，再拉起浏览器，避免回跳早于等待就绪的竞态
        val pending = CompletableDeferred<String>()
        pendingOidc = pending
        val url = OidcRequest.authorizeUrl(
            apiBase = config.apiBase,
            clientId = clientId,
            redirectUri = config.oidcRedirectUri,
            scope = config.oidcScope,
            state = oidcState,
            codeChallenge = Pkce.challenge(verifier),
        )
        // launchUrl returns at once; the wait happens in the next line.
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, Uri.parse(url))
        // Returns null only when 300 000 ms pass without a redirect; closing the browser without
        // returning reaches the same branch once the timeout ends.
        val redirect = withTimeoutOrNull(OIDC_TIMEOUT_MS) { pending.await() }
        // Cleared before exchanging, so any later redirect makes handleOidcRedirect return false.
        pendingOidc = null
        if (redirect == null) {
            resetOidcPending()
            throw PassportException(0, message = "授权已取消或超时，请重试", kind = PassportException.Kind.CANCELLED)
        }
        // The verifier and state are still set here and are read by exchangeOidcCode, which clears
        // them on every path it completes.
        return exchangeOidcCode(redirect)
    }

    /**
     * 将用户从授权页返回应用的回调 [android.net.Uri] 交给 SDK 继续换取令牌。
     * 回跳 Activity 在 manifest 声明对应 scheme，并在收到该 Intent 时调用本方法。
     * @return 该回跳是否属于 SDK 发起的授权流程（true 表示已被消费）
     */
    fun handleOidcRedirect(uri: Uri): Boolean {
        val pending = pendingOidc
        // isActive is false once the deferred is completed, so only the first redirect of a flow
        // is consumed and duplicates return false.
        if (pending == null || !pending.isActive) return false
        // The full URI string is handed over; parsing happens in exchangeOidcCode.
        pending.complete(uri.toString())
        return true
    }

    private suspend fun exchangeOidcCode(redirect: String): PassportUser {
        // The error branch runs before the code check: a redirect carrying error=access_denied
        // with no error_description shows "access_denied" in the message.
        val params = OidcRequest.params(redirect)
        params["error"]?.let { e ->
            resetOidcPending()
            throw PassportException(
                0,
                message = "授权失败：${params["error_description"] ?: e}",
                kind = PassportException.Kind.API,
            )
        }
        val code = params["code"]
        val verifier = pendingVerifier
        val expectState = pendingState
        // A null expected state or verifier means no flow is recorded, for example after a reset,
        // so the redirect cannot be verified.
        if (code.isNullOrBlank() || expectState == null || verifier == null) {
            resetOidcPending()
            throw PassportException(
                0,
                message = "授权回跳缺少必要参数",
                kind = PassportException.Kind.NETWORK,
            )
        }
        // An absent state parameter is null and so also fails this comparison.
        if (params["state"] != expectState) {
            // 防 CSRF：state 不匹配直接拒绝
            resetOidcPending()
            throw PassportException(
                0,
                message = "授权回跳 state 不匹配，已中止",
                kind = PassportException.Kind.NETWORK,
            )
        }
        // 用授权码 + code_verifier 换取令牌
        val token = api.postForm(
            "/oauth2/token",
            mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to config.oidcRedirectUri,
                "client_id" to (config.oidcClientId ?: ""),
                "code_verifier" to verifier,
            ),
        )
        // Any failure from postForm itself propagates without resetOidcPending; only this and
        // later checks reset explicitly.
        val access = token.optString("access_token")
        if (access.isBlank()) {
            resetOidcPending()
            throw PassportException(0, message = "令牌响应缺少 access_token", kind = PassportException.Kind.NETWORK)
        }
        // Default lifetime is 3600 s with the same 60 s floor: absent gives 3 600 000 ms.
        val ttlMs = token.optLong("expires_in", 3600L).coerceAtLeast(60L) * 1000
        // The first session has no user data; it exists so the userinfo call can use the new
        // access token, and its scope falls back to config.oidcScope when the response has none.
        api.setSession(
            StoredSession(
                mode = "oidc",
                accessToken = access,
                refreshToken = token.optString("refresh_token").ifEmpty { null },
                expiresAt = clock() + ttlMs,
                userJson = null,
                subject = null,
                scope = token.optString("scope").ifEmpty { config.oidcScope },
            ),
        )
        // OIDC 模式以 userinfo 为准拉取资料，落一份兼容缓存供冷启动展示
        val claims = try {
            // If userinfo fails, the token-only session stays stored and the state is not changed.
            api.getRaw("/oauth2/userinfo")
        } catch (e: PassportException) {
            resetOidcPending()
            throw e
        }
        val user = userFromClaims(claims)
        // Adds the cached user and subject to whatever session is current; if currentSession
        // returns null, null is passed to setSession.
        api.setSession(
            api.currentSession()?.copy(
                userJson = toUserJson(claims).toString(),
                subject = user.id.toString(),
            ),
        )
        // State moves to LoggedIn only after both session writes.
        _state.value = AuthState.LoggedIn(user, "oidc")
        resetOidcPending()
        return user
    }

    /** 公共 claims → PassportUser（OIDC 模式的资料来源）。 */
    private fun userFromClaims(claims: JSONObject): PassportUser {
        // A non-numeric or missing sub yields id 0; fields that claims do not carry get fixed
        // defaults rather than values from the server.
        return PassportUser(
            id = claims.optString("sub").toLongOrNull() ?: 0L,
            username = claims.optString("preferred_username"),
            nickname = claims.optString("nickname").ifEmpty { claims.optString("preferred_username") },
            avatarUrl = claims.optString("picture"),
            email = claims.optString("email"),
            emailVerified = claims.optBoolean("email_verified"),
            phone = "",
            phoneVerified = false,
            realname = claims.optString("realname"),
            realnameStatus = claims.optString("realname_status", "none"),
            realnameNote = "",
            idNumberMasked = "",
            userType = claims.optString("user_type"),
            status = "active",
            createdAt = 0L,
            lastLoginAt = 0L,
            balance = 0L,
            cheese = 0L,
            docType = "id_card",
            hasPassword = false,
            avatarReview = "",
            avatarRejectReason = "",
        )
    }

    /** userinfo claims → /api/app/user `user` JSON 结构（用于冷启动缓存）。 */
    private fun toUserJson(c: JSONObject): JSONObject = JSONObject().apply {
        // Mirrors userFromClaims except that nickname has no fallback to preferred_username and
        // updated_at is added.
        put("id", c.optString("sub").toLongOrNull() ?: 0L)
        put("username", c.optString("preferred_username"))
        put("nickname", c.optString("nickname"))
        put("avatar", c.optString("picture"))
        put("email", c.optString("email"))
        put("email_verified", c.optBoolean("email_verified"))
        put("realname", c.optString("realname"))
        put("realname_status", c.optString("realname_status", "none"))
        put("user_type", c.optString("user_type"))
        put("status", "active")
        put("updated_at", c.optLong("updated_at"))
    }

    /**
     * Only drops references; it does not cancel a deferred that a caller may still be awaiting.
     */
    private fun resetOidcPending() {
        pendingVerifier = null
        pendingState = null
        pendingOidc = null
    }

    // ===================== 业务系统令牌交换 =====================

    /**
     * 用当前通行证登录换取某个**业务系统**的访问令牌。
     *
     * @param audience 业务系统 OAuth 客户端 ID（交换令牌的 `aud`）
     * @param scope    请求的作用域（默认 openid profile）
     * @return 业务令牌
     */
    suspend fun exchangeBusinessToken(
        audience: String,
        scope: String = "openid profile",
    ): BusinessToken {
        // Only blankness is checked; the value is trimmed before sending.
        if (audience.isBlank()) {
            throw PassportException(0, message = "缺少 audience", kind = PassportException.Kind.CONFIG)
        }
        // auth = true sends the current access token, unlike the login calls.
        val data = api.post(
            "/api/app/auth/token-exchange",
            JSONObject()
                .put("audience", audience.trim())
                .put("scope", scope.trim()),
            auth = true, appKey = true,
        )
        val access = data.optString("access_token")
        if (access.isBlank()) {
            throw PassportException(0, message = "换票响应缺少 access_token", kind = PassportException.Kind.NETWORK)
        }
        // expires_in here is returned as given in seconds, defaulting to 3600, with no floor
        // applied.
        return BusinessToken(
            accessToken = access,
            tokenType = data.optString("token_type", "Bearer"),
            expiresIn = data.optLong("expires_in", 3600L),
        )
    }

    // ===================== 当前用户 =====================

    /**
     * 拉取/刷新当前用户资料，并更新 [state] 与本地缓存。
     * 请求未授权时状态转 Expired 并抛出 [PassportException]。
     */
    suspend fun me(): PassportUser {
        val data = try {
            api.get("/api/app/user")
        } catch (e: PassportException) {
            // Only unauthorized errors change the state; any other failure rethrows and leaves the
            // state as it was.
            if (e.isUnauthorized) _state.value = AuthState.Expired(e.message)
            throw e
        }
        val userJson = data.optJSONObject("user") ?: throw PassportException(
            0, message = "响应缺少用户信息", kind = PassportException.Kind.NETWORK,
        )
        val user = PassportUser.fromJson(userJson)
        // 刷新本地缓存
        val session = api.currentSession()
        // The cache is refreshed only when a session exists, and mode falls back to "app" when it
        // does not.
        if (session != null) {
            api.setSession(session.copy(userJson = userJson.toString()))
        }
        val mode = session?.mode ?: "app"
        _state.value = AuthState.LoggedIn(user, mode)
        return user
    }

    /**
     * 显式刷新令牌。
     * @return 是否刷新成功；未登录时返回 false，刷新失败时返回 false 并把状态置 Expired
     */
    suspend fun refresh(): Boolean {
        // Without a session the state is not touched.
        if (api.currentSession() == null) return false
        val refreshed = api.refreshIfExpiring(force = true)
        // A failed forced refresh moves the state to Expired with no message.
        if (!refreshed) {
            _state.value = AuthState.Expired(null)
        }
        return refreshed
    }

    /** 退出登录：吊销后端令牌并清理本地凭证。 */
    suspend fun logout() {
        val session = api.currentSession()
        // Only "app" sessions are revoked on the server; "oidc" sessions are only cleared locally.
        if (session != null && session.mode == "app") {
            try {
                // Sent with auth = false, with both tokens in the body; a missing refresh token is
                // sent as an empty string.
                api.post(
                    "/api/app/auth/logout",
                    JSONObject()
                        .put("access_token", session.accessToken)
                        .put("refresh_token", session.refreshToken.orEmpty()),
                    auth = false, appKey = true,
                )
            } catch (e: Exception) {
                // 吊销失败不阻塞本地登出（离线/已过期均可本地清理）
                android.util.Log.w("PassportSdk", "退出登录请求失败：${e.message}")
            }
        }
        // Runs whether or not revocation succeeded, so local credentials are always cleared.
        api.setSession(null)
        _state.value = AuthState.LoggedOut
    }

    /**
     * OIDC_TIMEOUT_MS is 300 000 ms, five minutes, and bounds the wait in loginWithOidc.
     */
    private companion object {
        /** OIDC 登录等待回跳的上限（毫秒，5 分钟）；超时视为取消。 */
        const val OIDC_TIMEOUT_MS: Long = 300_000L
    }
}
