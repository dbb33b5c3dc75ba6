/*
 * ApiClient sends every business request through one private call(), which refreshes the token
 * first when needed, adds headers and sends on the IO dispatcher. On a 401 for an authenticated
 * request it forces one refresh and retries once, then parses the reply either as the
 * {code,msg,data} envelope or as bare JSON. The session lives in a volatile field and reaches
 * TokenStore only through setSession. Refreshes are serialised by refreshMutex and sent with
 * auth=false, so they never re-enter the refresh path.
 */
package cn.zalleria.passport.sdk.net

import cn.zalleria.passport.sdk.PassportConfig
import cn.zalleria.passport.sdk.PassportException
import cn.zalleria.passport.sdk.auth.StoredSession
import cn.zalleria.passport.sdk.auth.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 各业务模块共用的 HTTP + 统一响应解析 + access_token 自动刷新。
 *
 * 统一响应格式 {code,msg,data}。方法均为 suspend。
 *
 * 会话策略（mode）决定刷新走哪个端点：
 *  - [MODE_OIDC]：走 /oauth2/token（表单，带 client_id）。
 *  - [MODE_APP]：走应用级 /api/app/auth/refresh（带 X-App-Key）。
 */
internal class ApiClient(
    internal val config: PassportConfig,
    internal val transport: HttpTransport,
    private val tokenStore: TokenStore,
    private val userAgent: String = "CheesePassportAndroidSDK/1.0",
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** 当前会话（@Volatile，跨线程可见）。 */
    @Volatile
    private var session: StoredSession? = tokenStore.load()

    /** 刷新走并发锁：避免多请求同时触发刷新、互相使 refresh_token 失效。 */
    private val refreshMutex = Mutex()

    // Returns whatever is held now, without checking expiry or refreshing.
    fun currentSession(): StoredSession? = session

    // Memory and storage change together, so a cleared session cannot reappear from tokenStore on
    // the next construction.
    fun setSession(value: StoredSession?) {
        session = value
        if (value == null) tokenStore.clear() else tokenStore.save(value)
    }

    /** 缓存的用户资料 JSON（刷新时沿用）。 */
    fun cachedUserJson(): String? = session?.userJson

    // ---- 业务调用 ----

    suspend fun get(
        path: String,
        query: Map<String, String> = emptyMap(),
        auth: Boolean = true,
        appKey: Boolean = false,
        envelope: Boolean = true,
    ): JSONObject {
        // Values are URL-encoded and keys are appended as given, e.g. {q: "a b"} becomes "?q=a+b".
        val qs = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") {
            "${it.key}=${it.value.urlEncoded()}"
        }
        return call("GET", path + qs, null, null, auth, appKey, envelope)
    }

    // Skips the envelope and never sends X-App-Key, so the caller gets the whole JSON object.
    suspend fun getRaw(path: String, auth: Boolean = true): JSONObject =
        call("GET", path, null, null, auth, false, false)

    suspend fun post(
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        appKey: Boolean = false,
        envelope: Boolean = true,
    ): JSONObject =
        call("POST", path, body?.toString(), "application/json; charset=utf-8", auth, appKey, envelope)

    // The ByteArray goes through call() untouched; only String bodies are re-encoded there.
    suspend fun putRaw(path: String, bytes: ByteArray, contentType: String, auth: Boolean = true): JSONObject =
        call("PUT", path, bytes, contentType, auth, false, true)

    suspend fun delete(path: String, auth: Boolean = true): JSONObject =
        call("DELETE", path, null, null, auth, false, true)

    /** 表单 POST（OAuth 用）：区分 OAuth 错误（顶层 error/error_description，非统一信封）。 */
    suspend fun postForm(
        path: String,
        form: Map<String, String>,
        auth: Boolean = false,
        appKey: Boolean = false,
    ): JSONObject {
        // Keys and values are both encoded. envelope=false makes errors read
        // error/error_description.
        val body = form.entries.joinToString("&") {
            "${it.key.urlEncoded()}=${it.value.urlEncoded()}"
        }.toByteArray(Charsets.UTF_8)
        return call("POST", path, body, "application/x-www-form-urlencoded", auth, appKey, false)
    }

    /** 即将过期则提前刷新；返回当前是否有可用 access_token。 */
    suspend fun refreshIfExpiring(force: Boolean = false): Boolean {
        // This check runs outside the lock; refreshLocked repeats it under the mutex.
        val s = session ?: return false
        // With EXPIRY_SKEW_MS = 120000, a token with 90 s left falls through to refresh, while one
        // with 5 min left returns true at once.
        if (!force && (s.expiresAt - clock()) > EXPIRY_SKEW_MS) return true
        val rt = s.refreshToken
        // With no refresh token the session is kept until it actually expires, then cleared.
        if (rt.isNullOrBlank()) {
            if (s.expiresAt <= clock()) setSession(null)
            return s.expiresAt > clock()
        }
        return refreshLocked(force)
    }

    // ---- 内部 ----

    /**
     * 主流程：可选预刷新 → 发送；401 时按 mode 刷新一次并重试一次。
     */
    private suspend fun call(
        method: String,
        path: String,
        body: Any?,
        contentType: String?,
        auth: Boolean,
        appKey: Boolean,
        envelope: Boolean,
    ): JSONObject {
        // The result is ignored, so the request is still sent without a token; the Authorization
        // header is then simply omitted.
        if (auth) refreshIfExpiring()

        val headers = buildMap {
            put("Accept", "application/json")
            put("User-Agent", userAgent)
            if (contentType != null) put("Content-Type", contentType)
            if (appKey) put("X-App-Key", config.appKey)
            if (auth) {
                // Read after the pre-refresh, so it carries the newest access token.
                session?.accessToken?.let { put("Authorization", "Bearer $it") }
            }
        }
        val bytes: ByteArray? = when (body) {
            null -> null
            is ByteArray -> body
            else -> body.toString().toByteArray(Charsets.UTF_8)
        }

        val url = config.apiBase + path
        // The transport call is blocking, so it is moved to Dispatchers.IO.
        val first = withContext(Dispatchers.IO) { transport.execute(method, url, headers, bytes) }
        // A 401 on an auth=false request is not retried; parse turns it into an exception.
        if (first.status != 401 || !auth) return parse(first, envelope)

        // 401：强制按策略刷新一次，重试原请求一次。
        val refreshed = refreshLocked(force = true)
        if (!refreshed) {
            // 刷新失败 → 抛 unauthorized。
            throw unauthorized(first)
        }
        // Map plus replaces the old Authorization entry instead of adding a second one.
        val newHeaders = headers + mapOf("Authorization" to "Bearer ${session?.accessToken.orEmpty()}")
        val second = withContext(Dispatchers.IO) { transport.execute(method, url, newHeaders, bytes) }
        // A second 401 is not retried again; parse reports it.
        return parse(second, envelope)
    }

    /**
     * 按会话 mode 决定刷新端点；force 时跳过“尚未临近过期”的判断。并发靠 refreshMutex 串行。
     * 返回是否已拿到有效 access_token；失败时按策略处置会话。
     */
    private suspend fun refreshLocked(force: Boolean = false): Boolean = refreshMutex.withLock {
        // Coroutines that waited on the mutex re-read the session here. Without force, a token
        // just refreshed by another holder returns true with no new request.
        val s = session ?: return@withLock false
        if (!force && (s.expiresAt - clock()) > EXPIRY_SKEW_MS) return@withLock true
        val rt = s.refreshToken
        if (rt.isNullOrBlank()) {
            setSession(null)
            return@withLock false
        }
        val data: JSONObject = try {
            // Any mode other than MODE_OIDC takes the app endpoint.
            if (s.mode == MODE_OIDC) {
                postForm(
                    "/oauth2/token",
                    mapOf(
                        "grant_type" to "refresh_token",
                        "refresh_token" to rt,
                        "client_id" to (config.oidcClientId ?: ""),
                    ),
                )
            } else {
                // auth=false keeps this request out of refreshLocked. Mutex is not reentrant, so
                // re-entering it from inside the lock would suspend forever.
                post(
                    "/api/app/auth/refresh",
                    JSONObject().put("refresh_token", rt),
                    auth = false,
                    appKey = true,
                )
            }
        } catch (e: PassportException) {
            // Only a login-required code, 400 or 401 drops the session. Network or server failures
            // keep it, so a later call can try again.
            if (e.code == PassportException.CODE_LOGIN_REQUIRED ||
                e.httpStatus == 401 || e.httpStatus == 400
            ) {
                setSession(null)
            }
            return@withLock false
        }
        val access = data.optString("access_token")
        if (access.isBlank()) {
            setSession(null)
            return@withLock false
        }
        // expires_in 30 is raised to 60 and gives 60000 ms. A missing value becomes 3600 s, i.e.
        // 3600000 ms.
        val ttlMs = (data.optLong("expires_in", 3600L).coerceAtLeast(60L)) * 1000
        // Keeps the old refresh token when the response does not rotate it.
        val newRefresh = data.optString("refresh_token", "").ifEmpty { rt }
        // copy keeps mode and userJson, so cachedUserJson survives a refresh.
        setSession(s.copy(accessToken = access, refreshToken = newRefresh, expiresAt = clock() + ttlMs))
        true
    }

    private fun unauthorized(raw: RawResponse): PassportException {
        // Uses msg from a JSON body when present; a non-JSON body falls back to the default text.
        val msg = runCatching { JSONObject(raw.body).optString("msg") }.getOrNull()
            .orEmpty().ifEmpty { "登录状态已失效，请重新登录" }
        return PassportException(
            PassportException.CODE_LOGIN_REQUIRED, msg, raw.status, PassportException.Kind.UNAUTHORIZED,
        )
    }

    /** 解析原始响应：envelope=true 按统一信封，否则当成裸 JSON（含 OAuth 错误）。 */
    private fun parse(raw: RawResponse, envelope: Boolean): JSONObject {
        if (!envelope) return parseRawJson(raw)
        if (raw.body.isBlank()) {
            // An empty 2xx body counts as success with no data; an empty error body is reported as
            // NETWORK.
            if (raw.status in 200..299) return JSONObject()
            throw PassportException(0, "服务端无响应（HTTP ${raw.status}）", raw.status, PassportException.Kind.NETWORK)
        }
        val json = try {
            JSONObject(raw.body)
        } catch (e: Exception) {
            throw PassportException(0, "响应格式异常（HTTP ${raw.status}）", raw.status, PassportException.Kind.NETWORK, e)
        }
        val code = json.optInt("code", -1)
        // Success needs both a 2xx status and the OK code. A missing code reads as -1, so it
        // fails.
        if (raw.status in 200..299 && code == PassportException.CODE_OK) return json.optJSONObject("data") ?: JSONObject()

        val msg = json.optString("msg").ifEmpty { "请求失败（HTTP ${raw.status}）" }
        // A 401 that still claims the OK code is also treated as UNAUTHORIZED.
        val kind = if (code == PassportException.CODE_LOGIN_REQUIRED ||
            (raw.status == 401 && code == PassportException.CODE_OK)
        ) {
            PassportException.Kind.UNAUTHORIZED
        } else PassportException.Kind.API
        throw PassportException(code, msg, raw.status, kind)
    }

    /** 裸 JSON：供 OAuth token 端点 / 裸 URL，无 data 包装；错误取 error_description/error。 */
    private fun parseRawJson(raw: RawResponse): JSONObject {
        if (raw.body.isBlank()) {
            if (raw.status in 200..299) return JSONObject()
            throw PassportException(0, "服务端无响应（HTTP ${raw.status}）", raw.status, PassportException.Kind.NETWORK)
        }
        val json = try {
            JSONObject(raw.body)
        } catch (e: Exception) {
            throw PassportException(0, "响应格式异常（HTTP ${raw.status}）", raw.status, PassportException.Kind.NETWORK, e)
        }
        // Bare JSON has no data wrapper, so a 2xx response returns the whole object.
        if (raw.status in 200..299) return json
        // The message is taken from error_description first, then error, then a generic text with
        // the status.
        val msg = json.optString("error_description").ifEmpty { json.optString("error") }
            .ifEmpty { "请求失败（HTTP ${raw.status}）" }
        throw PassportException(0, msg, raw.status, PassportException.Kind.API)
    }

    companion object {
        const val MODE_OIDC = "oidc"
        const val MODE_APP = "app"
        /**
         * Tokens with 120 s or less left are refreshed before use.
         */
        const val EXPIRY_SKEW_MS = 120_000L
    }
}

/**
 * Form-style UTF-8 encoding, so a space becomes "+".
 */
private fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8")
