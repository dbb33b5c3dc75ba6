package cn.zalleria.passport.sdk.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import cn.zalleria.passport.sdk.Passport
import cn.zalleria.passport.sdk.PassportException
import cn.zalleria.passport.sdk.model.AccountOverview
import kotlinx.coroutines.launch

/** 开箱即用个人中心：账户总览与退出登录。退出后 RESULT_OK 并关闭。 */
class PassportProfileActivity : ComponentActivity() {

    private var overview by mutableStateOf<AccountOverview?>(null)
    private var message by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            try {
                overview = Passport.account().overview()
            } catch (e: PassportException) {
                message = e.message
            }
        }
        setContent {
            PassportTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        overview?.let { o ->
                            Text(o.user.nickname, style = MaterialTheme.typography.headlineSmall)
                            Text("用户名：${o.user.username}")
                            Text("实名状态：${o.user.realnameStatus}")
                            Text("余额：${o.balance}")
                            Text("奶酪：${o.cheese}")
                            Text("会员等级：${o.memberLevel}")
                            Text("称号：${o.titles.joinToString("、") { it.name }}")
                        }
                        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        Button(onClick = {
                            lifecycleScope.launch {
                                Passport.auth().logout()
                                setResult(RESULT_OK)
                                finish()
                            }
                        }) { Text("退出登录") }
                    }
                }
            }
        }
    }
}
