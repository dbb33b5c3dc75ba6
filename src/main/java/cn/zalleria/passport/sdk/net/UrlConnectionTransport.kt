/*
 * Sends one HTTP request per call over a new HttpURLConnection, configuring it fully before any
 * bytes are written. It then reads the whole response as UTF-8 text whatever the status. Every
 * IOException becomes a PassportException, and the connection is released on every exit path.
 */
package cn.zalleria.passport.sdk.net

import cn.zalleria.passport.sdk.PassportException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 默认实现：标准 [HttpURLConnection] + UTF-8。
 * - 2xx 读取 inputStream，非 2xx 读取 errorStream 并照常返回（不抛）。
 * - 建连/读写中的 [IOException] 统一包装为 `PassportException(Kind.NETWORK)`。
 * - 不跟随重定向、不使用缓存；结束后总会断开连接。
 */
internal class UrlConnectionTransport(private val timeoutMs: Int) : HttpTransport {
    override fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): RawResponse {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = false
                useCaches = false
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) {
                    doOutput = true
                    // Fixed-length mode declares the exact body size up front, so the connection
                    // streams the bytes instead of buffering the whole body first; it must be set
                    // before the connection opens.
                    setFixedLengthStreamingMode(body.size)
                }
            }
            if (body != null) {
                // Getting outputStream opens the connection, so this must come after every setting
                // in the apply block, because request properties cannot change once connected.
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null when the server sent no body, so the safe call plus orEmpty
            // yields empty text; for example, a 404 without a body gives RawResponse(404, "").
            val text = stream?.use { s -> s.bufferedReader(Charsets.UTF_8).readText() }.orEmpty()
            return RawResponse(status, text)
        } catch (e: IOException) {
            throw PassportException(
                0,
                "网络异常：${e.message ?: e.javaClass.simpleName}",
                kind = PassportException.Kind.NETWORK,
                cause = e,
            )
        } finally {
            // conn is still null if URL parsing or openConnection threw, hence the safe call.
            conn?.disconnect()
        }
    }
}
