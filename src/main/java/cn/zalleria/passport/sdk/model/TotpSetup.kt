package cn.zalleria.passport.sdk.model

/**
 * TOTP 两步登录初始化结果。
 *
 * @property secret 给用户手动输入的密钥
 * @property otpauthUrl otpauth URI
 */
data class TotpSetup(val secret: String, val otpauthUrl: String)
