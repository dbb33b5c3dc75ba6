package cn.zalleria.passport.sdk

import androidx.activity.ComponentActivity
import cn.zalleria.passport.sdk.PassportException.Kind
import cn.zalleria.passport.sdk.auth.AuthState
import cn.zalleria.passport.sdk.auth.KeystoreTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The rules that the jobs rest on: errors, refresh, OIDC redirects, config checks. */
class RulesTest : StandInTest() {
    private val auth get() = Passport.auth()

    @Test
    fun envelopeErrorsCarryCodeMessageAndStatus() {
        login()
        val badPassword = fails { Passport.account().changePassword("wrong", "x") }
        assertEquals(listOf(PassportException.CODE_BAD_CREDENTIAL, 400), listOf(badPassword.code, badPassword.httpStatus))
        assertEquals(Kind.API, badPassword.kind)
        val c = call { auth.captcha() }
        val badCaptcha = fails { auth.captchaToken(c.id, "wrong", c.scene) }
        assertEquals(PassportException.CODE_CAPTCHA_FAILED, badCaptcha.code)
        init(appKey = "not-a-key")
        val badKey = fails { auth.loginWithPassword("alice", "alice-pass-1", captchaToken()) }
        assertEquals(PassportException.CODE_INVALID_APP_KEY, badKey.code)
    }

    @Test
    fun unauthorizedCallRefreshesOnceAndRetriesOnce() {
        login()
        server.sessions.single().expiresAt = 0
        assertEquals("alice", call { auth.me() }.username)
        assertEquals(listOf("GET /api/app/user", "POST /api/app/auth/refresh", "GET /api/app/user"), server.requests.takeLast(3))
    }

    @Test
    fun tokenInsideTheSkewIsRefreshedBeforeTheCall() {
        server.accessTtlSeconds = 60
        login()
        call { auth.me() }
        assertEquals(listOf("POST /api/app/auth/refresh", "GET /api/app/user"), server.requests.takeLast(2))
    }

    @Test
    fun oidcSessionRefreshesThroughTheTokenEndpoint() {
        oidcLogin(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        val before = server.sessions.single().refreshToken
        assertTrue(call { auth.refresh() })
        assertEquals("POST /oauth2/token", server.requests.last())
        assertEquals(server.sessions.single().refreshToken, KeystoreTokenStore(app).load()?.refreshToken)
        assertFalse(before == server.sessions.single().refreshToken)
    }

    @Test
    fun oidcRedirectsThatMustFail() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val wrongState = fails { oidcLogin(activity) { it.replace(Regex("state=[^&]+"), "state=forged") } }
        assertEquals("授权回跳 state 不匹配，已中止", wrongState.message)
        val denied = fails { oidcLogin(activity, password = "wrong") }
        assertTrue(denied.message.startsWith("授权失败："))
        // raw JSON error of the token endpoint: an unknown code
        val badCode = fails { oidcLogin(activity) { it.replace(Regex("code=[^&]+"), "code=unknown") } }
        assertEquals(listOf(0, 400), listOf(badCode.code, badCode.httpStatus))
        assertEquals(Kind.API, badCode.kind)
        assertTrue(server.sessions.isEmpty())
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    @Test
    fun configIsValidatedAndRequiredBeforeUse() {
        val before = Passport.get()
        for (bad in listOf(PassportConfig("ftp://x", "k", "d"), PassportConfig(server.baseUrl, " ", "d"),
            PassportConfig(server.baseUrl, "k", ""))) {
            assertThrows(IllegalArgumentException::class.java) { Passport.init(app, bad) }
        }
        assertTrue(before === Passport.get())
        Passport::class.java.getDeclaredField("client").apply { isAccessible = true }.set(Passport, null)
        assertEquals(Kind.CONFIG, assertThrows(PassportException::class.java) { Passport.auth() }.kind)
        assertFalse(Passport.handleOidcRedirect(android.net.Uri.parse(PassportConfig.DEFAULT_REDIRECT_URI)))
    }

    @Test
    fun localChecksFailBeforeAnyRequest() {
        login()
        val sent = server.requests.size
        assertEquals(Kind.CONFIG, fails { auth.exchangeBusinessToken(" ") }.kind)
        assertEquals(4110, fails { Passport.account().uploadAvatar(ByteArray(2 * 1024 * 1024 + 1)) }.code)
        assertEquals(sent, server.requests.size)
    }

    @Test
    fun logoutClearsLocallyWhenTheServerIsGone() {
        login()
        server.stop()
        assertEquals(Kind.NETWORK, fails { Passport.account().overview() }.kind)
        call { auth.logout() }
        assertEquals(AuthState.LoggedOut, auth.state.value)
        assertNull(KeystoreTokenStore(app).load())
    }
}
