/**
 * Stand-in for the passport server that can't be had here: in-memory, JDK com.sun.net.httpserver on 127.0.0.1,
 * answers only the paths the SDK calls, every answer computed from the request and its state.
 * Tests read and change the public state directly; `main` runs it alone (default port 8080).
 */
package cn.zalleria.passport.sdk.stubs

import cn.zalleria.passport.sdk.PassportConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Each request goes through handle, which adds "METHOD path" to requests and then runs route while
 * holding this instance's lock, so the shared lists and maps change for only one request at a
 * time. Errors thrown as Fail become their prepared JSON reply, and any other exception becomes a
 * 500 reply. Call start before use; stop shuts down both the server and its thread pool. A captcha
 * from captcha/new is checked once by captcha/check, which hands out a one-use token for that
 * scene; the login and SMS routes consume that token. The OAuth flow runs through GET and POST
 * /oauth2/authorize to a redirect carrying a one-use code. /oauth2/token redeems that code only
 * when the SHA-256 of the code_verifier matches the stored code_challenge.
 */
class PassportStandIn(port: Int = 0) {
    data class Title(val key: String, val name: String, val color: String, var worn: Boolean)
    data class Contact(val id: String, val type: String /* phone|email */, val value: String, var verified: Boolean, val primary: Boolean)
    data class User(
        val id: Long, val username: String, var password: String, val phone: String, val email: String, var nickname: String,
        var avatar: ByteArray? = null, var totpSecret: String? = null, var totpEnabled: Boolean = false,
        var realname: String = "", var realnameStatus: String = "none", var manualDocType: String = "", var manualNote: String = "",
        var balance: Long, var cheese: Long, val memberLevel: String, var nicknameEdits: Int = 0,
        val titles: List<Title>, val permissions: Map<String, List<String>> /* app key -> codes */, val contacts: MutableList<Contact>,
        var avatarReview: String = "", var avatarRejectReason: String = "",
        val createdAt: Long = 1_700_000_000, var lastLoginAt: Long = 0, var updatedAt: Long = 1_700_000_000,
    )
    data class Session(
        val id: String, val userId: Long, var accessToken: String, var refreshToken: String, var expiresAt: Long /* ms */,
        val deviceName: String, val userAgent: String, val createdAt: Long /* s */, val clientId: String?, val scope: String = "",
    )
    data class Captcha(val answer: String, val scene: String)
    data class App(val id: Long, val key: String, val name: String, val appKey: String, val clientId: String, val redirectUri: String)
    data class Agreement(val id: Long, val key: String, val title: String, val version: String, val versionId: Long, val requiredBy: List<Long>)
    data class Certification(val id: String, val userId: Long, val realname: String, val idNumber: String, var status: String /* pending|passed|failed */)
    data class AuthCode(val userId: Long, val clientId: String, val redirectUri: String, val scope: String, val codeChallenge: String)

    val users: MutableList<User> = mutableListOf(
        User(1, "alice", "alice-pass-1", "13800000001", "alice@example.com", "Alice", balance = 1200, cheese = 35, memberLevel = "gold",
            titles = listOf(Title("founder", "元老", "#C8993F", true), Title("helper", "热心用户", "#5E9B3F", false)),
            permissions = mapOf("demo" to listOf("post.read", "post.write"), "forum" to listOf("thread.moderate")),
            contacts = mutableListOf(Contact("c1", "phone", "13800000001", true, true), Contact("c2", "email", "alice@example.com", false, false))),
        User(2, "bob", "bob-pass-2", "13800000002", "bob@example.com", "Bob", balance = 0, cheese = 0, memberLevel = "basic",
            titles = emptyList(), permissions = mapOf("demo" to listOf("post.read")),
            contacts = mutableListOf(Contact("c3", "phone", "13800000002", true, true))),
    )
    val apps: List<App> = listOf(
        App(1, "demo", "示例应用", "demo-app-key", "demo-client", PassportConfig.DEFAULT_REDIRECT_URI),
        App(2, "forum", "论坛", "forum-app-key", "forum-client", PassportConfig.DEFAULT_REDIRECT_URI),
    )
    val agreements: List<Agreement> = listOf(Agreement(1, "terms", "用户协议", "1.0", 11, listOf(1L, 2L)), Agreement(2, "privacy", "隐私政策", "2.0", 21, listOf(1L)))
    val sessions: MutableList<Session> = mutableListOf()
    val captchas = LinkedHashMap<String, Captcha>()
    val captchaTokens: MutableMap<String, String> = mutableMapOf() // token -> scene
    val outbox: MutableMap<String, String> = mutableMapOf() // phone or email -> last code
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var accessTtlSeconds: Long = 3600
    val consents: MutableMap<Pair<Long, Long>, Pair<Long, Long>> = mutableMapOf() // (userId, agreementId) -> (versionId, acceptedAt)
    val certifications: MutableMap<String, Certification> = LinkedHashMap()
    val authCodes: MutableMap<String, AuthCode> = mutableMapOf()
    val exchangedTokens: MutableMap<String, Pair<Long, String>> = mutableMapOf() // token -> (userId, audience)

    private val pool = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
        it.executor = pool
        it.createContext("/") { ex -> handle(ex) }
    }
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    fun start(): PassportStandIn = apply { server.start() }
    fun stop() { server.stop(0); pool.shutdownNow() }

    // ---- plumbing ----
    private class Reply(val status: Int, val body: ByteArray, val type: String = JSON, val location: String? = null)
    private class Fail(val reply: Reply) : RuntimeException(null, null, false, false)
    private inner class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val path: String = ex.requestURI.path
        val query = parseForm(ex.requestURI.rawQuery)
        val raw: ByteArray = ex.requestBody.readBytes()
        val body: JSONObject by lazy {
            if (raw.isEmpty()) JSONObject() else try { JSONObject(String(raw, Charsets.UTF_8)) } catch (e: JSONException) { fail(4000, "请求格式错误") }
        }
        val form by lazy { parseForm(String(raw, Charsets.UTF_8)) }
        fun h(name: String): String? = ex.requestHeaders.getFirst(name)
        fun s(name: String): String = if (body.isNull(name)) "" else body.optString(name, "")
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val r = Req(ex)
            requests.add("${r.method} ${r.path}")
            synchronized(this) { route(r) }
        } catch (f: Fail) { f.reply } catch (e: Exception) { json(500, JSONObject().put("code", 500).put("msg", e.toString())) }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
        ex.close()
    }

    private fun json(status: Int, o: JSONObject) = Reply(status, o.toString().toByteArray())
    private fun html(text: String) = Reply(200, text.toByteArray(), "text/html; charset=utf-8")
    private fun ok(d: JSONObject = JSONObject()) = json(200, JSONObject().put("code", 0).put("msg", "").put("data", d))
    private fun fail(code: Int, msg: String): Nothing = throw Fail(json(400, JSONObject().put("code", code).put("msg", msg)))
    private fun ofail(error: String, desc: String, status: Int = 400): Nothing =
        throw Fail(json(status, JSONObject().put("error", error).put("error_description", desc)))
    private fun notFound() = json(404, JSONObject().put("code", 404).put("msg", "not found"))

    private val rnd = SecureRandom()
    private fun bytes(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
    private fun hex(n: Int = 16) = bytes(n).joinToString("") { "%02x".format(it) }
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24))
    private fun code6() = rnd.nextInt(1_000_000).toString().padStart(6, '0')
    private fun now() = System.currentTimeMillis()
    private fun secs() = now() / 1000
    private fun arr(items: Iterable<Any>) = JSONArray().also { a -> items.forEach { a.put(it) } }
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
    private fun parseForm(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    // ---- domain helpers ----
    private fun bearer(r: Req): Session? {
        val h = r.h("Authorization") ?: return null
        if (!h.startsWith("Bearer ", true)) return null
        val t = h.substring(7).trim()
        return sessions.firstOrNull { it.accessToken == t && it.expiresAt > now() }
    }
    private fun ses(r: Req): Session = bearer(r) ?: throw Fail(json(401, JSONObject().put("code", 50002).put("msg", "请先登录")))
    private fun userOf(s: Session) = users.first { it.id == s.userId }
    private fun me(r: Req) = userOf(ses(r))
    private fun appKey(r: Req) { if (apps.none { it.appKey == r.h("X-App-Key") }) fail(4293, "无效的应用密钥") }
    private fun useToken(t: String, scene: String?) {
        val sc = captchaTokens[t]
        if (sc == null || (scene != null && sc != scene)) fail(4292, "人机验证失败")
        captchaTokens.remove(t)
    }
    private fun checkPhone(p: String) { if (!Regex("\\d{11}").matches(p)) fail(4301, "手机号格式错误") }
    private fun findUser(a: String?) = users.firstOrNull { !a.isNullOrEmpty() && (it.username == a || it.phone == a || it.email.equals(a, true)) }
    private fun verified(u: User, type: String) = u.contacts.any { it.type == type && it.verified }
    private fun mask(v: String) = if ('@' in v) v.take(1) + "***" + v.substring(v.indexOf('@')) else if (v.length >= 7) v.take(3) + "****" + v.takeLast(4) else v
    private fun appJson(a: App) = JSONObject().put("id", a.id).put("key", a.key).put("name", a.name)
    private fun titles(u: User) = arr(u.titles.map { JSONObject().put("key", it.key).put("name", it.name).put("color", it.color).put("worn", it.worn) })
    fun avatarUrl(u: User) = if (u.avatar == null) "" else "$baseUrl/stand-in/avatar/${u.id}"

    fun userJson(u: User): JSONObject = JSONObject().put("id", u.id).put("username", u.username).put("nickname", u.nickname)
        .put("avatar", avatarUrl(u)).put("email", u.email).put("email_verified", verified(u, "email"))
        .put("phone", u.phone).put("phone_verified", verified(u, "phone")).put("realname", u.realname).put("realname_status", u.realnameStatus)
        .put("id_number_masked", certifications.values.lastOrNull { it.userId == u.id && it.status == "passed" }?.idNumber?.let { it.take(1) + "*".repeat(16) + it.takeLast(1) } ?: "")
        .put("user_type", "user").put("status", "active").put("created_at", u.createdAt).put("last_login_at", u.lastLoginAt)
        .put("balance", u.balance).put("cheese", u.cheese).put("doc_type", u.manualDocType).put("has_password", true)
        .put("avatar_review", u.avatarReview).put("avatar_reject_reason", u.avatarRejectReason)

    private fun newSession(u: User, device: String, r: Req, clientId: String?, scope: String = ""): Session {
        val s = Session(hex(), u.id, token(), token(), now() + accessTtlSeconds * 1000, device, r.h("User-Agent") ?: "", secs(), clientId, scope)
        sessions.add(s); u.lastLoginAt = secs()
        return s
    }
    private fun rotate(s: Session) { s.accessToken = token(); s.refreshToken = token(); s.expiresAt = now() + accessTtlSeconds * 1000 }
    private fun tokens(s: Session) = JSONObject().put("access_token", s.accessToken).put("refresh_token", s.refreshToken)
        .put("expires_in", accessTtlSeconds).put("token_type", "Bearer")
    private fun login(u: User, r: Req) = ok(tokens(newSession(u, r.s("device_name"), r, null)).put("user", userJson(u)))
    private fun client(q: Map<String, String>): App {
        val app = apps.firstOrNull { it.clientId == q["client_id"] } ?: ofail("invalid_client", "未知的客户端")
        if (q["redirect_uri"] != app.redirectUri) ofail("invalid_request", "回调地址不匹配")
        return app
    }
    private fun idOk(s: String): Boolean {
        if (s.length != 18 || !s.take(17).all { it in '0'..'9' }) return false
        val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        return "10X98765432"[(0 until 17).sumOf { (s[it] - '0') * w[it] } % 11] == s[17].uppercaseChar()
    }
    private val docTypes = linkedMapOf("id_card" to ("身份证" to listOf("front", "back")), "passport" to ("护照" to listOf("photo")))

    // ---- dispatcher ----
    private fun route(r: Req): Reply = when ("${r.method} ${r.path}") {
        "GET /api/auth/captcha/new" -> {
            val id = hex(); val ans = (1..4).map { CAPTCHA_CHARS[rnd.nextInt(CAPTCHA_CHARS.length)] }.joinToString("")
            captchas[id] = Captcha(ans, r.query["scene"] ?: "")
            ok(JSONObject().put("id", id).put("svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"40\"><rect width=\"120\" height=\"40\" fill=\"#F3EEE3\"/><text x=\"14\" y=\"28\" font-size=\"24\" fill=\"#38312A\">$ans</text></svg>"))
        }
        "POST /api/auth/captcha/check" -> {
            val c = captchas.remove(r.s("id")) // single try
            if (c == null || c.scene != r.s("scene") || !c.answer.equals(r.s("code"), true)) fail(4292, "验证码错误")
            val t = token(); captchaTokens[t] = c.scene
            ok(JSONObject().put("captcha_token", t))
        }
        "POST /api/app/auth/login" -> {
            appKey(r); useToken(r.s("captcha_token"), "app_login")
            val u = findUser(r.s("account"))
            if (u == null || u.password != r.s("password")) fail(4010, "账号或密码错误")
            login(u, r)
        }
        "POST /api/app/auth/sms/send" -> {
            appKey(r); useToken(r.s("captcha_token"), "app_sms")
            val ph = r.s("phone"); checkPhone(ph)
            if (users.none { it.phone == ph }) fail(4315, "手机号未注册")
            outbox[ph] = code6(); ok()
        }
        "POST /api/app/auth/login/sms" -> {
            appKey(r); val ph = r.s("phone"); val c = r.s("code")
            if (c.isEmpty() || outbox[ph] != c) fail(4010, "验证码错误")
            outbox.remove(ph)
            login(users.firstOrNull { it.phone == ph } ?: fail(4315, "手机号未注册"), r)
        }
        "POST /api/app/auth/refresh" -> {
            appKey(r); val rt = r.s("refresh_token")
            val s = sessions.firstOrNull { rt.isNotEmpty() && it.refreshToken == rt } ?: fail(50002, "请先登录")
            rotate(s); ok(tokens(s))
        }
        "POST /api/app/auth/logout" -> {
            appKey(r); val at = r.s("access_token"); val rt = r.s("refresh_token")
            sessions.removeAll { (at.isNotEmpty() && it.accessToken == at) || (rt.isNotEmpty() && it.refreshToken == rt) }
            ok()
        }
        "POST /api/app/auth/token-exchange" -> {
            val u = me(r); val aud = r.s("audience")
            if (apps.none { it.clientId == aud }) fail(4000, "未知的目标应用")
            val t = token(); exchangedTokens[t] = u.id to aud
            ok(JSONObject().put("access_token", t).put("token_type", "Bearer").put("expires_in", 600).put("audience", aud).put("scope", r.s("scope")))
        }
        "GET /api/app/user" -> ok(JSONObject().put("user", userJson(me(r))))
        "GET /oauth2/authorize" -> {
            client(r.query)
            val hidden = r.query.entries.joinToString("") { "<input type=\"hidden\" name=\"${esc(it.key)}\" value=\"${esc(it.value)}\">" }
            html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head><body><form method=\"POST\" action=\"/oauth2/authorize\">$hidden" +
                "<input name=\"account\"><input type=\"password\" name=\"password\"><button type=\"submit\">登录</button></form></body></html>")
        }
        "POST /oauth2/authorize" -> {
            val f = r.form; val app = client(f); val cb = app.redirectUri
            val u = findUser(f["account"])?.takeIf { it.password == f["password"] }
            val st = f["state"]?.let { "&state=" + enc(it) } ?: ""
            val sep = if ('?' in cb) "&" else "?"
            val loc = if (u == null) "$cb${sep}error=access_denied&error_description=${enc("账号或密码错误")}$st" else {
                val c = token(); authCodes[c] = AuthCode(u.id, app.clientId, cb, f["scope"] ?: "", f["code_challenge"] ?: "")
                "$cb${sep}code=$c$st"
            }
            Reply(302, ByteArray(0), location = loc)
        }
        "POST /oauth2/token" -> {
            val f = r.form
            val s = when (f["grant_type"]) {
                "authorization_code" -> {
                    val c = authCodes.remove(f["code"] ?: "") ?: ofail("invalid_grant", "授权码无效或已使用")
                    if (c.redirectUri != f["redirect_uri"] || c.clientId != f["client_id"]) ofail("invalid_grant", "客户端或回调地址不匹配")
                    val v = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest((f["code_verifier"] ?: "").toByteArray(Charsets.US_ASCII)))
                    if (v != c.codeChallenge) ofail("invalid_grant", "PKCE 校验失败")
                    newSession(users.first { it.id == c.userId }, "", r, c.clientId, c.scope)
                }
                "refresh_token" -> sessions.firstOrNull { it.refreshToken == f["refresh_token"] && it.clientId != null && it.clientId == f["client_id"] }
                    ?.also { rotate(it) } ?: ofail("invalid_grant", "刷新令牌无效")
                else -> ofail("invalid_grant", "不支持的授权类型")
            }
            json(200, tokens(s).put("scope", s.scope))
        }
        "GET /oauth2/userinfo" -> {
            val u = userOf(bearer(r) ?: ofail("invalid_token", "令牌无效或已过期", 401))
            json(200, JSONObject().put("sub", u.id.toString()).put("preferred_username", u.username).put("nickname", u.nickname)
                .put("picture", avatarUrl(u)).put("email", u.email).put("email_verified", verified(u, "email")).put("realname", u.realname)
                .put("realname_status", u.realnameStatus).put("user_type", "user").put("updated_at", u.updatedAt))
        }
        "GET /api/account/overview" -> me(r).let { u ->
            ok(JSONObject().put("user", userJson(u)).put("balance", u.balance).put("cheese", u.cheese).put("member_level", u.memberLevel)
                .put("nickname_edits_month", u.nicknameEdits).put("titles", titles(u)))
        }
        "POST /api/account/profile" -> {
            val u = me(r)
            if (r.body.has("captcha_token")) useToken(r.s("captcha_token"), null)
            val n = r.s("nickname").trim()
            if (n.isEmpty()) fail(4000, "昵称不能为空")
            u.nickname = n; u.nicknameEdits++; u.updatedAt = secs()
            ok(JSONObject().put("user", userJson(u)))
        }
        "PUT /api/account/avatar" -> {
            val u = me(r)
            if (r.raw.isEmpty()) fail(4000, "图片不能为空")
            u.avatar = r.raw; u.avatarReview = "pending"; u.avatarRejectReason = ""; u.updatedAt = secs()
            ok(JSONObject().put("review_required", true))
        }
        "POST /api/account/password" -> {
            val u = me(r)
            if (u.password != r.s("old_password")) fail(4010, "原密码错误")
            if (r.s("new_password").isEmpty()) fail(4000, "新密码不能为空")
            u.password = r.s("new_password"); ok()
        }
        "GET /api/account/sessions" -> {
            val cur = ses(r)
            ok(JSONObject().put("sessions", arr(sessions.filter { it.userId == cur.userId }.map {
                JSONObject().put("id", it.id).put("ids", arr(listOf(it.id))).put("count", 1).put("label", it.deviceName).put("ua", it.userAgent)
                    .put("ip", "127.0.0.1").put("created_at", it.createdAt).put("expires_at", it.expiresAt / 1000).put("current", it === cur)
            })))
        }
        "GET /api/account/agreements" -> {
            val u = me(r)
            ok(JSONObject().put("apps", arr(apps.map { app ->
                JSONObject().put("app", appJson(app)).put("agreements", arr(agreements.filter { app.id in it.requiredBy }.map { ag ->
                    val c = consents[u.id to ag.id]?.takeIf { it.first == ag.versionId }
                    JSONObject().put("agreement_id", ag.id).put("key", ag.key).put("title", ag.title).put("version", ag.version)
                        .put("version_id", ag.versionId).put("consented", c != null).put("consent_version", if (c != null) ag.version else "")
                        .put("accepted_at", c?.second ?: 0L).put("required_by", arr(apps.filter { it.id in ag.requiredBy }.map { appJson(it) }))
                }))
            })))
        }
        "POST /api/auth/agreement-consent" -> {
            val u = me(r)
            if (apps.none { it.clientId == r.s("client_id") }) fail(4000, "未知的客户端")
            val list = r.body.optJSONArray("agreements") ?: JSONArray()
            val picked = (0 until list.length()).map { i ->
                val o = list.optJSONObject(i) ?: fail(4000, "协议参数错误")
                agreements.firstOrNull { it.id == o.optLong("agreement_id") && it.versionId == o.optLong("version_id") } ?: fail(4000, "协议不存在或版本已更新")
            }
            picked.forEach { consents[u.id to it.id] = it.versionId to secs() }
            ok()
        }
        "POST /api/account/agreements/revoke" -> {
            val u = me(r); val id = r.body.optLong("agreement_id")
            val ag = agreements.firstOrNull { it.id == id }
            if (ag == null || consents.remove(u.id to id) == null) fail(4000, "尚未同意该协议")
            ok(JSONObject().put("affectedApps", arr(apps.filter { it.id in ag.requiredBy }.map { appJson(it) })))
        }
        "GET /api/account/my-perms" -> me(r).let { u ->
            ok(JSONObject().put("apps", arr(u.permissions.mapNotNull { (k, codes) ->
                apps.firstOrNull { it.key == k }?.let { JSONObject().put("app", appJson(it)).put("permissions", arr(codes)) }
            })).put("titles", titles(u)))
        }
        "POST /api/account/2fa/setup" -> {
            val u = me(r); val sec = base32Encode(bytes(20))
            u.totpSecret = sec; u.totpEnabled = false
            ok(JSONObject().put("secret", sec).put("uri", "otpauth://totp/Passport:${u.username}?secret=$sec&issuer=Passport"))
        }
        "POST /api/account/2fa/enable" -> {
            val u = me(r); val sec = u.totpSecret ?: fail(4000, "请先获取密钥"); val t = now()
            if (listOf(t, t - 30_000, t + 30_000).none { totp(sec, it) == r.s("code") }) fail(4010, "动态码错误")
            u.totpEnabled = true; ok()
        }
        "POST /api/account/2fa/disable" -> {
            val u = me(r)
            if (u.password != r.s("password")) fail(4010, "密码错误")
            u.totpEnabled = false; u.totpSecret = null; ok()
        }
        "GET /api/account/contacts" -> me(r).let { u ->
            ok(JSONObject().put("contacts", arr(u.contacts.map {
                JSONObject().put("id", it.id).put("type", it.type).put("value", it.value).put("masked", mask(it.value)).put("primary", it.primary).put("verified", it.verified)
            })).put("phone_verified", verified(u, "phone")).put("email_verified", verified(u, "email")))
        }
        "POST /api/account/contacts/send" -> {
            me(r); val v = r.s("value")
            when (r.s("type")) { "phone" -> checkPhone(v); "email" -> if ('@' !in v) fail(4000, "邮箱格式错误"); else -> fail(4000, "不支持的联系方式") }
            outbox[v] = code6(); ok()
        }
        "POST /api/account/contacts/verify" -> {
            val u = me(r); val v = r.s("value"); val c = r.s("code")
            if (c.isEmpty() || outbox[v] != c) fail(4010, "验证码错误")
            outbox.remove(v)
            val existing = u.contacts.firstOrNull { it.value == v }
            if (existing != null) existing.verified = true else u.contacts.add(Contact(hex(8), r.s("type"), v, true, false))
            ok()
        }
        "POST /api/account/realname/init" -> {
            val u = me(r); val n = r.s("realname").trim(); val idn = r.s("id_number").trim()
            if (n.isEmpty() || idn.length != 18) fail(4000, "姓名或身份证号格式错误")
            val c = Certification(hex(), u.id, n, idn, "pending"); certifications[c.id] = c
            ok(JSONObject().put("certify_id", c.id).put("certify_url", "$baseUrl/stand-in/face/${c.id}").put("scan_token", token()))
        }
        "POST /api/account/realname/result" -> {
            val u = me(r); val st = certifications.values.lastOrNull { it.userId == u.id }?.status
            ok(JSONObject().put("passed", st == "passed").put("pending", st == "pending").put("expired", false).put("failed", st == "failed")
                .put("subcode", if (st == "failed") "id_mismatch" else "")
                .put("message", when (st) { "passed" -> "核验通过"; "pending" -> "核验中"; "failed" -> "身份信息不一致"; else -> "未发起核验" })
                .put("user", userJson(u)))
        }
        "GET /api/account/realname/manual" -> me(r).let { u ->
            ok(JSONObject().put("doc_types", arr(docTypes.map { (k, v) -> JSONObject().put("key", k).put("label", v.first).put("files", arr(v.second)) }))
                .put("status", u.realnameStatus).put("doc_type", u.manualDocType).put("note", u.manualNote))
        }
        "POST /api/account/realname/manual" -> {
            val u = me(r); val dt = docTypes[r.s("doc_type")] ?: fail(4000, "不支持的证件类型")
            val files = r.body.optJSONArray("files") ?: JSONArray()
            val good = (0 until files.length()).mapNotNull { files.optJSONObject(it) }.filter { f ->
                val b = f.optString("b64").filterNot { it.isWhitespace() }
                b.isNotEmpty() && runCatching { Base64.getDecoder().decode(b) }.isSuccess
            }.map { it.optString("field") }.toSet()
            if (!good.containsAll(dt.second)) fail(4000, "请上传完整的证件照片")
            u.realnameStatus = "pending"; u.manualDocType = r.s("doc_type"); u.realname = r.s("realname").ifBlank { u.realname }; u.manualNote = ""
            ok(JSONObject().put("user", userJson(u)))
        }
        "GET /stand-in/outbox" -> ok(JSONObject().put("code", outbox[r.query["to"] ?: ""] ?: fail(4000, "没有发送记录")))
        else -> when {
            r.method == "DELETE" && r.path.startsWith("/api/account/sessions/") -> {
                val cur = ses(r); val id = r.path.removePrefix("/api/account/sessions/")
                if (!sessions.removeAll { it.id == id && it.userId == cur.userId }) fail(4000, "会话不存在")
                ok()
            }
            r.method == "GET" && r.path.startsWith("/stand-in/face/") -> {
                val c = certifications[r.path.removePrefix("/stand-in/face/")]
                if (c == null) notFound() else {
                    if (c.status == "pending") {
                        c.status = if (idOk(c.idNumber)) "passed" else "failed"
                        if (c.status == "passed") users.firstOrNull { it.id == c.userId }?.let { it.realname = c.realname; it.realnameStatus = "approved"; it.updatedAt = secs() }
                    }
                    val t = if (c.status == "passed") "已完成" else "未通过"
                    html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$t</title></head><body><p>人脸核验$t</p></body></html>")
                }
            }
            else -> notFound()
        }
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val CAPTCHA_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /** RFC 6238: HMAC-SHA1, 30 s step, 6 digits, over the Base32-decoded secret. */
        fun totp(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32Decode(secret), "HmacSHA1")) }
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(Math.floorDiv(timeMillis, 30_000L)).array())
            val o = h[h.size - 1].toInt() and 0xf
            val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            return (bin % 1_000_000).toString().padStart(6, '0')
        }

        fun base32Encode(data: ByteArray): String {
            val sb = StringBuilder(); var buf = 0; var bits = 0
            for (b in data) {
                buf = ((buf shl 8) or (b.toInt() and 0xff)) and 0xffff; bits += 8
                while (bits >= 5) { sb.append(B32[(buf shr (bits - 5)) and 31]); bits -= 5 }
            }
            if (bits > 0) sb.append(B32[(buf shl (5 - bits)) and 31])
            return sb.toString()
        }

        fun base32Decode(s: String): ByteArray {
            val out = ByteArrayOutputStream(); var buf = 0; var bits = 0
            for (ch in s.uppercase()) {
                if (ch == '=' || ch.isWhitespace() || ch == '-') continue
                val v = B32.indexOf(ch); require(v >= 0) { "bad base32 char $ch" }
                buf = ((buf shl 5) or v) and 0xffff; bits += 5
                if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
            }
            return out.toByteArray()
        }
    }
}

fun main(args: Array<String>) {
    val s = PassportStandIn(args.firstOrNull()?.toInt() ?: 8080).start()
    println("passport stand-in listening on ${s.baseUrl}")
    s.users.forEach { println("  user ${it.username} / ${it.password} / ${it.phone} / ${it.email}") }
    s.apps.forEach { println("  app ${it.key}: X-App-Key=${it.appKey} client_id=${it.clientId} redirect_uri=${it.redirectUri}") }
    // the server's dispatcher thread is not a daemon: the process stays up until killed
}
