/*
 * Defines the single exception type the SDK raises, carrying a business code, the HTTP status and
 * a Kind category. isUnauthorized folds an API error with HTTP 401 into the unauthorized case.
 */
package cn.zalleria.passport.sdk

/** SDK 统一错误模型。 */
class PassportException(
    /** 业务层 code：成功为 [CODE_OK]。 */
    val code: Int,
    override val message: String,
    /** HTTP 状态码。 */
    val httpStatus: Int = 0,
    /** 错误归类。 */
    val kind: Kind = Kind.API,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * Checking kind alone misses expired sessions that arrive as API errors with HTTP 401;
     * isUnauthorized covers both cases.
     */
    enum class Kind {
        /** 业务错误（code 非 0） */
        API,

        /** 网络/传输错误 */
        NETWORK,

        /** 配置错误（未 init / 参数不合法） */
        CONFIG,

        /** 登录态失效 */
        UNAUTHORIZED,

        /** 用户取消 */
        CANCELLED,
    }

    /** 是否为登录态失效。 */
    val isUnauthorized: Boolean
        get() = kind == Kind.UNAUTHORIZED || (kind == Kind.API && httpStatus == 401)

    /**
     * These codes go in code; isUnauthorized looks only at kind and httpStatus, so
     * CODE_LOGIN_REQUIRED by itself does not make it true.
     */
    companion object {
        // —— 自家业务错误码 ——
        const val CODE_OK = 0
        const val CODE_BAD_CREDENTIAL = 4010
        const val CODE_ACCOUNT_LOCKED = 4230
        const val CODE_ACCOUNT_FROZEN = 4030
        const val CODE_TOTP_REQUIRED = 4512
        const val CODE_CAPTCHA_FAILED = 4292
        const val CODE_INVALID_APP_KEY = 4293
        const val CODE_TOO_FREQUENT = 4291
        const val CODE_SMS_TOO_FREQUENT = 4303
        const val CODE_PHONE_NOT_FOUND = 4315
        const val CODE_PHONE_FORMAT = 4301
        const val CODE_REALNAME_PENDING = 4851
        const val CODE_REALNAME_DONE = 4850
        const val CODE_REALNAME_NOT_CONFIGURED = 4802
        const val CODE_LOGIN_REQUIRED = 50002
    }
}
