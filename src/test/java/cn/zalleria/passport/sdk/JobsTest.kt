package cn.zalleria.passport.sdk

import androidx.activity.ComponentActivity
import cn.zalleria.passport.sdk.auth.AuthState
import cn.zalleria.passport.sdk.auth.KeystoreTokenStore
import cn.zalleria.passport.sdk.model.ManualFile
import cn.zalleria.passport.sdk.stubs.PassportStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** One test for each job of the SDK's API, against the stand-in server. */
class JobsTest : StandInTest() {
    private val auth get() = Passport.auth()
    private val account get() = Passport.account()
    private val alice get() = server.users[0]

    @Test
    fun job01_initReachesTheManagers() {
        assertTrue(Passport.isInitialized)
        assertEquals(server.baseUrl, Passport.baseUrl())
        assertSame(Passport.get().account, Passport.account())
        assertSame(Passport.get().realname, Passport.realname())
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    @Test
    fun job02_captchaChallengeAndToken() {
        val captcha = call { auth.captcha(PassportConfig.SCENE_APP_SMS) }
        assertTrue(captcha.svg.startsWith("<svg"))
        val token = call { auth.captchaToken(captcha.id, answer(captcha.svg), captcha.scene) }
        assertEquals(PassportConfig.SCENE_APP_SMS, server.captchaTokens[token])
    }

    @Test
    fun job03_passwordLogin() {
        val user = login()
        assertEquals("Alice", user.nickname)
        assertEquals(AuthState.LoggedIn(user, "app"), auth.state.value)
        assertEquals("测试机", server.sessions.single().deviceName)
    }

    @Test
    fun job04_smsLogin() {
        val token = captchaToken(PassportConfig.SCENE_APP_SMS)
        call { auth.sendSmsCode("13800000002", token) }
        val user = call { auth.loginWithSms("13800000002", server.outbox.getValue("13800000002")) }
        assertEquals("bob", user.username)
        assertEquals(2L, server.sessions.single().userId)
    }

    @Test
    fun job05_oidcLogin() {
        val user = oidcLogin(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        assertEquals("alice", user.username)
        assertEquals(AuthState.LoggedIn(user, "oidc"), auth.state.value)
        assertEquals("demo-client", server.sessions.single().clientId)
    }

    @Test
    fun job06_businessTokenExchange() {
        login()
        val token = call { auth.exchangeBusinessToken("forum-client") }
        assertEquals("Bearer", token.tokenType)
        assertEquals(1L to "forum-client", server.exchangedTokens[token.accessToken])
    }

    @Test
    fun job07_meAndStateExpiredWhenTheServerEndsTheSession() {
        login()
        alice.nickname = "奶酪"
        assertEquals("奶酪", call { auth.me() }.nickname)
        assertEquals("奶酪", auth.currentUser?.nickname)
        server.sessions.clear()
        // 401, then the rejected refresh drops the session
        val e = fails { auth.me() }
        assertEquals(PassportException.Kind.UNAUTHORIZED, e.kind)
        assertTrue(auth.state.value is AuthState.Expired)
        assertNull(KeystoreTokenStore(app).load())
    }

    @Test
    fun job08_explicitRefreshRotatesTokens() {
        login()
        val before = server.sessions.single().accessToken
        assertTrue(call { auth.refresh() })
        assertNotEquals(before, server.sessions.single().accessToken)
        assertEquals(server.sessions.single().accessToken, KeystoreTokenStore(app).load()?.accessToken)
    }

    @Test
    fun job09_logoutRevokesAndClears() {
        login()
        call { auth.logout() }
        assertTrue(server.sessions.isEmpty())
        assertEquals(AuthState.LoggedOut, auth.state.value)
        assertNull(KeystoreTokenStore(app).load())
    }

    @Test
    fun job10_sessionSurvivesRestart() {
        val user = login()
        init()
        assertEquals(AuthState.LoggedIn(user, "app"), Passport.auth().state.value)
        assertEquals("alice", call { Passport.auth().me() }.username)
    }

    @Test
    fun job11_accountOverview() {
        login()
        val overview = call { account.overview() }
        assertEquals(1200L, overview.balance)
        assertEquals("gold", overview.memberLevel)
        assertEquals(listOf("元老", "热心用户"), overview.titles.map { it.name })
    }

    @Test
    fun job12_nickname() {
        login()
        val token = captchaToken()
        assertEquals("芝士", call { account.updateNickname(" 芝士 ", token) }.nickname)
        assertEquals("芝士", alice.nickname)
    }

    @Test
    fun job13_avatarUpload() {
        login()
        val bytes = ByteArray(2 * 1024 * 1024) { it.toByte() }
        assertTrue(call { account.uploadAvatar(bytes, "image/png") })
        assertTrue(bytes.contentEquals(alice.avatar))
    }

    @Test
    fun job14_changePassword() {
        login()
        call { account.changePassword("alice-pass-1", "alice-pass-2") }
        assertEquals("alice-pass-2", alice.password)
    }

    @Test
    fun job15_deviceSessionsListAndRevoke() {
        login()
        login()
        val sessions = call { account.sessions() }
        assertEquals(listOf(false, true), sessions.map { it.current })
        assertEquals("测试机", sessions[0].label)
        call { account.revokeSession(sessions[0].id) }
        assertEquals(sessions[1].id, server.sessions.single().id)
    }

    @Test
    fun job16_agreementsAcceptAndRevoke() {
        login()
        val groups = call { account.agreements() }
        assertEquals(listOf("demo" to 2, "forum" to 1), groups.map { it.app.key to it.agreements.size })
        call { account.acceptAgreements("demo-client", groups[0].agreements.map { it.agreementId to it.versionId }) }
        assertTrue(call { account.agreements() }[0].agreements.all { it.consented })
        val affected = call { account.revokeAgreement(1L) }
        assertEquals(listOf("demo", "forum"), affected.map { it.key })
        assertEquals(setOf(1L to 2L), server.consents.keys)
    }

    @Test
    fun job17_permissionsAndTitles() {
        login()
        val mine = call { account.myPermissions() }
        assertEquals(mapOf("demo" to listOf("post.read", "post.write"), "forum" to listOf("thread.moderate")),
            mine.apps.associate { it.app.key to it.permissions })
        assertEquals(listOf("founder", "helper"), mine.titles.map { it.key })
    }

    @Test
    fun job18_totpSetupEnableDisable() {
        login()
        val setup = call { account.setupTotp() }
        assertTrue(setup.otpauthUrl.contains("secret=${setup.secret}"))
        call { account.enableTotp(PassportStandIn.totp(setup.secret)) }
        assertTrue(alice.totpEnabled)
        call { account.disableTotp("alice-pass-1") }
        assertFalse(alice.totpEnabled)
    }

    @Test
    fun job19_contactsSendAndVerify() {
        login()
        assertFalse(call { account.contacts() }.emailVerified)
        for (contact in listOf("email" to "alice@example.com", "phone" to "13900000009")) {
            call { account.sendContactCode(contact.first, contact.second) }
            call { account.verifyContact(contact.first, contact.second, server.outbox.getValue(contact.second)) }
        }
        val contacts = call { account.contacts() }
        assertTrue(contacts.emailVerified)
        assertEquals(listOf("13800000001", "alice@example.com", "13900000009"), contacts.list.map { it.value })
    }

    @Test
    fun job21_manualRealnameReview() {
        login()
        val info = call { Passport.realname().manualInfo() }
        val idCard = info.docTypes.first { it.key == "id_card" }
        val files = idCard.files.map { ManualFile(it, "$it.jpg", byteArrayOf(1, 2, 3)) }
        val user = call { Passport.realname().submitManual("id_card", "张三", "11010519491231002X", "13800000001", files) }
        assertEquals("pending", user.realnameStatus)
        assertEquals("pending", alice.realnameStatus)
    }
}
