package cn.zalleria.passport.sdk.auth

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/** PKCE（RFC 7636）：code_verifier、state 与 S256 code_challenge。 */
object Pkce {
    private val random = SecureRandom()

    /** 32 个随机字节，Base64url 无填充（43 字符）。 */
    fun newVerifier(): String = randomToken(32)

    /** 防 CSRF 的 state，16 个随机字节。 */
    fun newState(): String = randomToken(16)

    /** S256：Base64url(SHA-256(verifier))。 */
    fun challenge(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun randomToken(size: Int): String = base64Url(ByteArray(size).also(random::nextBytes))

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
