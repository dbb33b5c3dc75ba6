package cn.zalleria.passport.sdk.net

/** 传输层拿到的原始响应：仅 HTTP 状态码 + 原始文本体。 */
internal data class RawResponse(val status: Int, val body: String)
