/*
 * Holds one process-wide PassportClient and builds it from a validated config by wiring an HTTP
 * transport, a keystore token store and an API client into the auth, account and realname
 * managers. init runs under a lock and validates before building anything, so a bad config throws
 * and the previously stored client stays in place. The accessors go through get(), which throws a
 * CONFIG PassportException before init. handleOidcRedirect returns false instead of throwing, and
 * the intent helpers need no init at all.
 */
package cn.zalleria.passport.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import cn.zalleria.passport.sdk.account.AccountManager
import cn.zalleria.passport.sdk.auth.AuthManager
import cn.zalleria.passport.sdk.auth.KeystoreTokenStore
import cn.zalleria.passport.sdk.net.ApiClient
import cn.zalleria.passport.sdk.net.UrlConnectionTransport
import cn.zalleria.passport.sdk.realname.RealnameManager
import cn.zalleria.passport.sdk.ui.PassportLoginActivity
import cn.zalleria.passport.sdk.ui.PassportProfileActivity

/**
 * SDK 单例入口。
 *
 * ```kotlin
 * // Application.onCreate 里初始化一次
 * Passport.init(context, PassportConfig(baseUrl, appKey, deviceName, oidcClientId))
 * // 之后任何地方：
 * Passport.auth()
 * ```
 */
object Passport {

    /**
     * Serializes init calls so two concurrent calls never interleave their construction; the last
     * one to finish sets the client.
     */
    private val lock = Any()

    /**
     * Volatile so that readers who do not take the lock still see a client published by init on
     * another thread.
     */
    @Volatile
    private var client: PassportClient? = null

    /** 初始化 SDK。重复调用以最后一次为准（先校验配置，再落地）。 */
    @JvmStatic
    fun init(context: Context, config: PassportConfig): PassportClient = synchronized(lock) {
        // Throws IllegalArgumentException before any object is created, so a failed init leaves
        // the existing client untouched.
        config.validate()
        // Only the application context goes to the token store, not the caller's context.
        val appContext = context.applicationContext
        val transport = UrlConnectionTransport(config.requestTimeoutMs)
        val api = ApiClient(
            config = config,
            transport = transport,
            tokenStore = KeystoreTokenStore(appContext),
            userAgent = userAgent(),
        )
        // The client is published only after every manager has been constructed, so readers never
        // see a half-built client.
        PassportClient(
            config = config,
            auth = AuthManager(config, api),
            account = AccountManager(api),
            realname = RealnameManager(api, config.apiBase),
        ).also { client = it }
    }

    /**
     * Reads the volatile field without the lock.
     */
    @JvmStatic
    val isInitialized: Boolean get() = client != null

    /** 取已初始化的客户端；未 init 时抛 [PassportException]（CONFIG）。 */
    @JvmStatic
    fun get(): PassportClient =
        client ?: throw PassportException(
            code = 0,
            message = "尚未初始化：请先调用 Passport.init(context, PassportConfig(...))",
            kind = PassportException.Kind.CONFIG,
        )

    /**
     * Each accessor resolves the client on every call, so it returns the newest managers after a
     * re-init and throws CONFIG before the first one.
     */
    @JvmStatic fun auth(): AuthManager = get().auth
    @JvmStatic fun account(): AccountManager = get().account
    @JvmStatic fun realname(): RealnameManager = get().realname
    @JvmStatic fun baseUrl(): String = get().baseUrl

    /** 受理 `cheesepassport://oidc...` 回调（未初始化时返回 false，不抛）。 */
    @JvmStatic
    fun handleOidcRedirect(uri: Uri): Boolean = client?.auth?.handleOidcRedirect(uri) ?: false

    /** 开箱即用登录页 Intent。 */
    @JvmStatic
    fun loginIntent(context: Context): Intent = Intent(context, PassportLoginActivity::class.java)

    /** 开箱即用个人中心 Intent。 */
    @JvmStatic
    fun profileIntent(context: Context): Intent = Intent(context, PassportProfileActivity::class.java)

    /**
     * For example, SDK_INT 34 and model "ABC" give "CheesePassportAndroidSDK/1.0 (Android 34;
     * ABC)", and a null model becomes "unknown".
     */
    private fun userAgent(): String {
        val sdk = Build.VERSION.SDK_INT
        val model = Build.MODEL ?: "unknown"
        return "CheesePassportAndroidSDK/1.0 (Android $sdk; $model)"
    }
}
