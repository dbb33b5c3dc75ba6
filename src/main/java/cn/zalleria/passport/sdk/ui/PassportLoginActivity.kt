package cn.zalleria.passport.sdk.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import cn.zalleria.passport.sdk.Passport
import cn.zalleria.passport.sdk.PassportConfig
import cn.zalleria.passport.sdk.PassportException
import cn.zalleria.passport.sdk.model.Captcha
import com.caverock.androidsvg.SVG
import kotlinx.coroutines.launch

/** 开箱即用登录页：账号密码 / 短信验证码 / 通行证授权。登录成功后 RESULT_OK 并关闭。 */
class PassportLoginActivity : ComponentActivity() {

    private var message by mutableStateOf<String?>(null)

    /** 每次加一即重新获取验证码。 */
    private var captchaRound by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PassportTheme {
                Surface(Modifier.fillMaxSize()) { LoginScreen() }
            }
        }
    }

    /** 执行一次 SDK 调用；失败时显示错误并刷新验证码。 */
    private fun act(block: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                message = null
                block()
            } catch (e: PassportException) {
                message = e.message
                captchaRound++
            }
        }
    }

    private fun done() {
        setResult(RESULT_OK)
        finish()
    }

    @Composable
    private fun LoginScreen() {
        var tab by remember { mutableStateOf(LoginTab.PASSWORD) }
        Column {
            TabRow(selectedTabIndex = tab.ordinal) {
                LoginTab.entries.forEach {
                    Tab(selected = it == tab, onClick = { tab = it; message = null }, text = { Text(it.label) })
                }
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                when (tab) {
                    LoginTab.PASSWORD -> PasswordForm()
                    LoginTab.SMS -> SmsForm()
                    LoginTab.OIDC -> Button(onClick = { act { Passport.auth().loginWithOidc(this@PassportLoginActivity); done() } }) {
                        Text("登录")
                    }
                }
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    @Composable
    private fun PasswordForm() {
        var account by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        val captcha = captcha(PassportConfig.SCENE_APP_LOGIN)
        Field("账号", account) { account = it }
        Field("密码", password, secret = true) { password = it }
        CaptchaRow(captcha, code) { code = it }
        Button(onClick = {
            act {
                val token = Passport.auth().captchaToken(captcha?.id.orEmpty(), code, PassportConfig.SCENE_APP_LOGIN)
                Passport.auth().loginWithPassword(account, password, token)
                done()
            }
        }, Modifier.fillMaxWidth()) { Text("登录") }
    }

    @Composable
    private fun SmsForm() {
        var phone by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        var smsCode by remember { mutableStateOf("") }
        val captcha = captcha(PassportConfig.SCENE_APP_SMS)
        Field("手机号", phone) { phone = it }
        CaptchaRow(captcha, code) { code = it }
        Button(onClick = {
            act {
                val token = Passport.auth().captchaToken(captcha?.id.orEmpty(), code, PassportConfig.SCENE_APP_SMS)
                Passport.auth().sendSmsCode(phone, token)
            }
        }) { Text("发送验证码") }
        Field("短信验证码", smsCode) { smsCode = it }
        Button(onClick = { act { Passport.auth().loginWithSms(phone, smsCode); done() } }, Modifier.fillMaxWidth()) {
            Text("登录")
        }
    }

    /** 当前场景的验证码；[captchaRound] 变化时重新获取。 */
    @Composable
    private fun captcha(scene: String): Captcha? {
        var captcha by remember { mutableStateOf<Captcha?>(null) }
        LaunchedEffect(scene, captchaRound) {
            try {
                captcha = Passport.auth().captcha(scene)
            } catch (e: PassportException) {
                message = e.message
            }
        }
        return captcha
    }

    @Composable
    private fun CaptchaRow(captcha: Captcha?, code: String, onCode: (String) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("验证码", code, Modifier.weight(1f), onChange = onCode)
            val image = remember(captcha) { captcha?.let { svgBitmap(it.svg).asImageBitmap() } }
            if (image != null) {
                Image(image, contentDescription = "验证码图片", modifier = Modifier.clickable { captchaRound++ })
            }
        }
    }

    @Composable
    private fun Field(
        label: String,
        value: String,
        modifier: Modifier = Modifier.fillMaxWidth(),
        secret: Boolean = false,
        onChange: (String) -> Unit,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label) },
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = modifier,
        )
    }

    private fun svgBitmap(svg: String): Bitmap {
        val doc = SVG.getFromString(svg)
        val bitmap = Bitmap.createBitmap(doc.documentWidth.toInt(), doc.documentHeight.toInt(), Bitmap.Config.ARGB_8888)
        doc.renderToCanvas(Canvas(bitmap))
        return bitmap
    }
}
