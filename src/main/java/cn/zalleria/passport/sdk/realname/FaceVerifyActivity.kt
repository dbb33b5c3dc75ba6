package cn.zalleria.passport.sdk.realname

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import cn.zalleria.passport.sdk.Passport
import cn.zalleria.passport.sdk.PassportException
import cn.zalleria.passport.sdk.ui.PassportTheme
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 人脸核验页：发起核验、在 WebView 中打开核验地址，轮询到终态后把结果回报给
 * [RealnameManager.verify] 并关闭。
 */
class FaceVerifyActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
        setContent { PassportTheme { AndroidView(factory = { web }) } }
        lifecycleScope.launch {
            val manager = Passport.realname()
            val pending = manager.pendingVerify
            try {
                // H5 核验所需的设备信息
                val metaInfo = JSONObject()
                    .put("ua", web.settings.userAgentString)
                    .put("model", Build.MODEL)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .toString()
                val session = manager.initFaceVerify(
                    intent.getStringExtra(EXTRA_REALNAME).orEmpty(),
                    intent.getStringExtra(EXTRA_ID_NUMBER).orEmpty(),
                    metaInfo,
                )
                web.loadUrl(session.certifyUrl)
                pending?.complete(manager.awaitTerminal())
            } catch (e: PassportException) {
                pending?.completeExceptionally(e)
            }
            finish()
        }
    }

    companion object {
        private const val EXTRA_REALNAME = "realname"
        private const val EXTRA_ID_NUMBER = "id_number"

        fun start(context: Context, realname: String, idNumber: String) {
            val intent = Intent(context, FaceVerifyActivity::class.java)
                .putExtra(EXTRA_REALNAME, realname)
                .putExtra(EXTRA_ID_NUMBER, idNumber)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
