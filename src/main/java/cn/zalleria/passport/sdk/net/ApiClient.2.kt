package cn.zalleria.passport.sdk.net

import java.net.URLEncoder

/**
 * Uses form encoding (application/x-www-form-urlencoded), so a space becomes '+', not "%20".
 */
private fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8")
