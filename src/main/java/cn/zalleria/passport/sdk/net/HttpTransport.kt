package cn.zalleria.passport.sdk.net

/**
 * HTTP 传输抽象：把"怎么发请求"与上层逻辑解耦。
 * 默认实现为 [UrlConnectionTransport]，基于 [java.net.HttpURLConnection]。
 *
 * 契约：**非 2xx 也必须返回** [RawResponse]（不要抛异常）。
 * 仅真正的网络异常（不可达/超时/DNS）才抛。
 */
internal fun interface HttpTransport {
    /**
     * A null body means no request body is sent. Callers must check RawResponse.status for
     * failures.
     */
    fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): RawResponse
}
