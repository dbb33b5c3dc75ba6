package cn.zalleria.passport.sdk

import android.app.Activity
import android.app.Application
import android.net.Uri
import cn.zalleria.passport.sdk.model.PassportUser
import cn.zalleria.passport.sdk.stubs.FakeAndroidKeyStore
import cn.zalleria.passport.sdk.stubs.PassportStandIn
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Each test gets a fresh stand-in server and `Passport.init` against it, as an app would call it. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    lateinit var server: PassportStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIn() {
        // Comes before init, so the SDK finds an AndroidKeyStore provider.
        FakeAndroidKeyStore.install()
        // Port 0 lets the system pick a free port, which is read back through baseUrl.
        server = PassportStandIn().start()
        init()
    }

    @After
    fun stopStandIn() = server.stop()

    fun init(appKey: String = "demo-app-key") =
        Passport.init(app, PassportConfig(server.baseUrl, appKey, "测试机", "demo-client"))

    fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    /**
     * The AssertionError is no PassportException, so it passes the catch and fails the test.
     */
    fun fails(block: suspend () -> Unit): PassportException =
        try {
            call(block)
            throw AssertionError("no PassportException")
        } catch (e: PassportException) {
            e
        }

    /** A person reads the captcha image: its answer is the SVG's text. */
    fun captchaToken(scene: String = PassportConfig.SCENE_APP_LOGIN): String = call {
        val captcha = Passport.auth().captcha(scene)
        Passport.auth().captchaToken(captcha.id, answer(captcha.svg), scene)
    }

    fun answer(svg: String) = Regex(">(\\w+)</text>").find(svg)!!.groupValues[1]

    fun login(account: String = "alice", password: String = "alice-pass-1"): PassportUser {
        val token = captchaToken()
        return call { Passport.auth().loginWithPassword(account, password, token) }
    }

    /** Plays the browser on the authorize URL that the activity started: GET the page, POST its form, take the 302. */
    fun browser(activity: Activity, password: String = "alice-pass-1"): String {
        val page = URL(shadowOf(activity).nextStartedActivity.data.toString()).readText()
        // Collects the hidden inputs, which echo the authorize query back, then adds the login
        // fields.
        val form = Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(page)
            .associate { it.groupValues[1] to it.groupValues[2] } + mapOf("account" to "alice", "password" to password)
        val conn = URL("${server.baseUrl}/oauth2/authorize").openConnection() as HttpURLConnection
        // The 302 is read, not followed, so its Location holds the code or the error.
        conn.instanceFollowRedirects = false
        conn.doOutput = true
        conn.outputStream.use { out ->
            out.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
        }
        return conn.getHeaderField("Location")
    }

    /** OIDC login through `loginWithOidc`, handing `redirect(browserLocation)` to `Passport.handleOidcRedirect`. */
    fun oidcLogin(activity: Activity, password: String = "alice-pass-1", redirect: (String) -> String = { it }) = runBlocking {
        val login = async { Passport.auth().loginWithOidc(activity) }
        // On the single runBlocking thread, this lets the login coroutine run until it suspends
        // after starting the browser activity that browser() then reads.
        yield()
        Passport.handleOidcRedirect(Uri.parse(redirect(browser(activity, password))))
        login.await()
    }
}
