package cn.zalleria.passport.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.zalleria.passport.example.ExampleActivity
import cn.zalleria.passport.sdk.auth.AuthState
import cn.zalleria.passport.sdk.model.RealnameResult
import cn.zalleria.passport.sdk.realname.FaceVerifyActivity
import cn.zalleria.passport.sdk.ui.PassportColors
import cn.zalleria.passport.sdk.ui.PassportLoginActivity
import cn.zalleria.passport.sdk.ui.PassportProfileActivity
import cn.zalleria.passport.sdk.ui.PassportTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URL
import java.util.concurrent.TimeUnit

/** The ready-made screens, opened from their Intents, and the example app that uses them. */
class ScreensTest : StandInTest() {
    /**
     * Launches no activity itself: the tests build their own, and the rule only finds and idles
     * their Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Activities are not destroyed after a test: under Robolectric a destroyed Compose root keeps later tests from idling. */
    private fun <T : Activity> open(type: Class<T>, intent: Intent?) = Robolectric.buildActivity(type, intent).setup()

    private fun text(text: String) = compose.onNodeWithText(text)

    /** Lets the main looper run until [condition] holds (the SDK's calls finish on IO threads). */
    private fun waitFor(condition: () -> Boolean) {
        // 500 rounds of idling plus a 20 ms sleep give at least 10 s before the test fails.
        repeat(500) {
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Kept so the result can be delivered against the same Intent the example started for a
     * result, which is how Robolectric matches a result to its request.
     */
    private lateinit var loginRequest: Intent

    /** The example app with the stand-in's address in its setting, and the login screen it opened. */
    private fun openLoginFromExample(): Pair<ActivityController<ExampleActivity>, ActivityController<PassportLoginActivity>> {
        app.getSharedPreferences("example", 0).edit().putString("base_url", server.baseUrl).commit()
        val example = open(ExampleActivity::class.java, null)
        text("通行证登录").performClick()
        // Robolectric only records the start, so the login screen is built by hand from the
        // recorded Intent.
        loginRequest = shadowOf(example.get()).nextStartedActivityForResult.intent
        return example to open(PassportLoginActivity::class.java, loginRequest)
    }

    private fun currentCaptcha(): String {
        waitFor { server.captchas.isNotEmpty() }
        // The pause gives a fetch that is still under way, such as the new captcha after a failed
        // login, time to land. The last entry of the insertion-ordered map is then the one on
        // screen.
        Thread.sleep(300)
        compose.waitForIdle()
        return server.captchas.values.last().answer
    }

    /** The login screen finished with RESULT_OK and the example shows the nickname. */
    private fun backInExample(example: ActivityController<ExampleActivity>, login: ActivityController<PassportLoginActivity>, name: String) {
        waitFor { login.get().isFinishing }
        val result = shadowOf(login.get())
        // Robolectric does not pass results between activities, so the login screen's code and
        // data are handed to the example here.
        shadowOf(example.get()).receiveResult(loginRequest, result.resultCode, result.resultIntent)
        text("你好，$name").assertExists()
    }

    @Test
    fun job22_passwordLoginThroughTheExample() {
        val (example, login) = openLoginFromExample()
        text("账号").performTextInput("alice")
        text("验证码").performTextInput(currentCaptcha())
        text("登录").performClick()
        // the SDK's own check: an empty password shows its CONFIG message, and a new captcha comes
        waitFor { compose.onAllNodesWithText("请填写账号和密码").fetchSemanticsNodes().isNotEmpty() }
        text("密码").performTextInput("alice-pass-1")
        // Replacement, since the field still holds the earlier answer, which is already used.
        text("验证码").performTextReplacement(currentCaptcha())
        text("登录").performClick()
        backInExample(example, login, "Alice")
    }

    @Test
    fun job22_smsLogin() {
        val (example, login) = openLoginFromExample()
        text("短信验证码").performClick()
        text("手机号").performTextInput("13800000002")
        text("验证码").performTextInput(currentCaptcha())
        text("发送验证码").performClick()
        waitFor { server.outbox.containsKey("13800000002") }
        // The chosen tab and the code field both show this text, and the second match is the
        // field. The outbox keeps the last code sent to each phone, and this phone is Bob's.
        compose.onAllNodesWithText("短信验证码")[1].performTextInput(server.outbox.getValue("13800000002"))
        text("登录").performClick()
        backInExample(example, login, "Bob")
    }

    @Test
    fun job22_oidcLoginWithTheExampleForwardingTheRedirect() {
        val (example, login) = openLoginFromExample()
        text("通行证授权").performClick()
        text("登录").performClick()
        waitFor { shadowOf(login.get()).peekNextStartedActivity() != null }
        example.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browser(login.get()))))
        backInExample(example, login, "Alice")
    }

    @Test
    fun job23_profileShowsOverviewAndLogsOut() {
        // Signs Alice in through the SDK, so the profile shows her seeded balance of 1200 and both
        // of her titles.
        login()
        val profile = open(PassportProfileActivity::class.java, Passport.profileIntent(app))
        waitFor { compose.onAllNodesWithText("余额：1200").fetchSemanticsNodes().isNotEmpty() }
        text("称号：元老、热心用户").assertExists()
        text("退出登录").performClick()
        waitFor { profile.get().isFinishing }
        assertEquals(AuthState.LoggedOut, Passport.auth().state.value)
        assertTrue(server.sessions.isEmpty())
    }

    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    /** `realname().verify`: the face page is run, and the person's part is opening the stand-in's face page. */
    private fun verify(idNumber: String): RealnameResult {
        val result = CoroutineScope(Dispatchers.Main).async { Passport.realname().verify(app, "张三", idNumber) }
        // Runs the main looper so that verify gets as far as starting the face screen, whose
        // Intent is taken next.
        shadowOf(Looper.getMainLooper()).idle()
        val face = open(FaceVerifyActivity::class.java, shadowOf(app).nextStartedActivity)
        val web = face.get().window.decorView.webView()!!
        waitFor { shadowOf(web).lastLoadedUrl != null }
        URL(shadowOf(web).lastLoadedUrl).readText()
        // Each round moves the main looper's clock 2 s forward and runs the delayed tasks that
        // fall due, until verify returns.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS); result.isCompleted }
        return result.getCompleted()
    }

    @Test
    fun job20_faceVerification() {
        login()
        assertTrue(verify("11010519491231002X").passed)
        assertTrue(verify("110105194912310021").failed)
        assertEquals("approved", server.users[0].realnameStatus)
    }

    @Test
    fun job24_themeLightAndDark() {
        val seen = mutableListOf<Color>()
        open(ComponentActivity::class.java, null).get().setContent {
            PassportTheme(darkTheme = false) { seen += MaterialTheme.colorScheme.primary }
            PassportTheme(darkTheme = true) { seen += MaterialTheme.colorScheme.primary }
        }
        compose.waitForIdle()
        // take(2), because recomposition could append more colors.
        assertEquals(listOf(PassportColors.primary, PassportColors.primaryDark), seen.take(2))
    }
}
