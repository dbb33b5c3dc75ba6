package cn.zalleria.passport.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.zalleria.passport.sdk.Passport
import cn.zalleria.passport.sdk.PassportConfig
import cn.zalleria.passport.sdk.stubs.FakeAndroidKeyStore
import cn.zalleria.passport.sdk.ui.PassportTheme

/**
 * The example app: one Activity as an app would write it. The server address is the setting "base_url" in the
 * SharedPreferences "example" (no address in code).
 */
class ExampleActivity : ComponentActivity() {

    private var nickname by mutableStateOf<String?>(null)

    private val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) nickname = Passport.auth().currentUser?.nickname
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On the host (Robolectric) only: the device's keystore stand-in; on a device this does nothing.
        FakeAndroidKeyStore.install()
        val baseUrl = getSharedPreferences("example", MODE_PRIVATE).getString("base_url", "").orEmpty()
        Passport.init(this, PassportConfig(baseUrl, "demo-app-key", "示例设备", oidcClientId = "demo-client"))
        forwardRedirect(intent)
        setContent {
            PassportTheme {
                Column(Modifier.padding(16.dp)) {
                    val name = nickname
                    if (name == null) {
                        Button(onClick = { login.launch(Passport.loginIntent(this@ExampleActivity)) }) { Text("通行证登录") }
                    } else {
                        Text("你好，$name")
                        Button(onClick = { startActivity(Passport.profileIntent(this@ExampleActivity)) }) { Text("个人中心") }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        forwardRedirect(intent)
    }

    /** The browser's redirect to PassportConfig.DEFAULT_REDIRECT_URI goes on to the SDK. */
    private fun forwardRedirect(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.toString().startsWith(PassportConfig.DEFAULT_REDIRECT_URI)) Passport.handleOidcRedirect(uri)
    }
}
