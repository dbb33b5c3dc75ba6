/*
 * Wraps the account-center HTTP endpoints in suspend calls on one ApiClient. Each method builds a
 * JSONObject request, sends it through get, post, putRaw or delete, and maps the reply into SDK
 * model objects. Parsing is lenient: a missing array becomes an empty list, entries that are not
 * objects are dropped through mapNotNull, and absent scalars fall back to the org.json opt
 * defaults of 0, false or the empty string. Apart from the client, the class keeps no state
 * between calls.
 */
package cn.zalleria.passport.sdk.account

import cn.zalleria.passport.sdk.PassportException
import cn.zalleria.passport.sdk.model.AccountOverview
import cn.zalleria.passport.sdk.model.AgreementGroup
import cn.zalleria.passport.sdk.model.AgreementItem
import cn.zalleria.passport.sdk.model.AppPermissions
import cn.zalleria.passport.sdk.model.AppRef
import cn.zalleria.passport.sdk.model.DeviceSession
import cn.zalleria.passport.sdk.model.MyPermissions
import cn.zalleria.passport.sdk.model.PassportUser
import cn.zalleria.passport.sdk.model.TotpSetup
import cn.zalleria.passport.sdk.model.UserTitle
import cn.zalleria.passport.sdk.net.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号中心能力。
 * 轻量:纯 JSON + 公开 getter,返回 sdk 自有模型。
 */
class AccountManager internal constructor(private val api: ApiClient) {

    /**
     * The result carries whatever fields AccountOverview.fromJson reads from the response object.
     */
    suspend fun overview(): AccountOverview =
        AccountOverview.fromJson(api.get("/api/account/overview"))

    /** 修改显示昵称。敏感操作可能需人机校验。 */
    suspend fun updateNickname(nickname: String, captchaToken: String? = null): PassportUser {
        // The nickname is trimmed before sending, so "  Ann " goes out as "Ann".
        val body = JSONObject().put("nickname", nickname.trim())
        // The captcha_token key is left out entirely when the token is null, empty or whitespace
        // only.
        if (!captchaToken.isNullOrBlank()) body.put("captcha_token", captchaToken)
        val data = api.post("/api/account/profile", body)
        // If the "user" object is missing, an empty JSONObject is parsed, so the caller gets a
        // PassportUser built from defaults rather than null.
        return PassportUser.fromJson(data.optJSONObject("user") ?: JSONObject())
    }

    /** 上传头像原图片字节(< 2MB)。返回 true 表示进入审核。 */
    suspend fun uploadAvatar(bytes: ByteArray, mimeType: String = "image/jpeg"): Boolean {
        // The limit is 2,097,152 bytes. A file of exactly that size passes, while one more byte
        // throws here before any network call.
        if (bytes.size > 2 * 1024 * 1024) {
            throw PassportException(4110, "图片不能超过 2MB", kind = PassportException.Kind.CONFIG)
        }
        val data = api.putRaw("/api/account/avatar", bytes, mimeType)
        // optBoolean gives false when review_required is absent, so a missing field reads as "not
        // under review".
        return data.optBoolean("review_required")
    }

    /** 修改登录密码。oldPassword 为空时按空串提交。 */
    suspend fun changePassword(oldPassword: String?, newPassword: String) {
        // A null oldPassword is sent as the empty string, not as JSON null.
        api.post(
            "/api/account/password",
            JSONObject().put("old_password", oldPassword ?: "").put("new_password", newPassword),
        )
    }

    suspend fun sessions(): List<DeviceSession> {
        // A missing sessions array is passed on to DeviceSession.list as null.
        val data = api.get("/api/account/sessions")
        return DeviceSession.list(data.optJSONArray("sessions"))
    }

    suspend fun revokeSession(sessionId: String) {
        api.delete("/api/account/sessions/" + sessionId)
    }

    /** 协议中心:按应用分组的协议(含是否已授权)。 */
    suspend fun agreements(): List<AgreementGroup> {
        val data = api.get("/api/account/agreements")
        val appsJson = data.optJSONArray("apps") ?: JSONArray()
        // A group that is not an object, or that lacks "app", is skipped. A group with an app but
        // no "agreements" array yields an empty agreement list.
        return (0 until appsJson.length()).mapNotNull { i ->
            val group = appsJson.optJSONObject(i) ?: return@mapNotNull null
            val appJ = group.optJSONObject("app") ?: return@mapNotNull null
            val agrJ = group.optJSONArray("agreements") ?: JSONArray()
            AgreementGroup(
                app = AppRef(appJ.optLong("id"), appJ.optString("key"), appJ.optString("name")),
                agreements = (0 until agrJ.length()).mapNotNull { j ->
                    val a = agrJ.optJSONObject(j) ?: return@mapNotNull null
                    // When required_by is absent, requiredBy is an empty list. Absent ids and
                    // acceptedAt become 0, and absent strings become "".
                    val reqJ = a.optJSONArray("required_by") ?: JSONArray()
                    AgreementItem(
                        agreementId = a.optLong("agreement_id"),
                        key = a.optString("key"),
                        title = a.optString("title"),
                        version = a.optString("version"),
                        versionId = a.optLong("version_id"),
                        consented = a.optBoolean("consented"),
                        consentVersion = a.optString("consent_version"),
                        acceptedAt = a.optLong("accepted_at"),
                        requiredBy = (0 until reqJ.length()).mapNotNull { k ->
                            val r = reqJ.optJSONObject(k) ?: return@mapNotNull null
                            AppRef(r.optLong("id"), r.optString("key"), r.optString("name"))
                        },
                    )
                },
            )
        }
    }

    /** 同意协议。items:[(agreement_id, version_id)]。 */
    suspend fun acceptAgreements(clientId: String, items: List<Pair<Long, Long>>) {
        // In each pair, first is the agreement id and second the version id. An empty items list
        // sends an empty agreements array.
        val arr = JSONArray()
        items.forEach { (id, vid) -> arr.put(JSONObject().put("agreement_id", id).put("version_id", vid)) }
        api.post(
            "/api/auth/agreement-consent",
            JSONObject().put("client_id", clientId).put("agreements", arr),
        )
    }

    /** 撤回协议授权,返回受影响的应用列表。 */
    suspend fun revokeAgreement(agreementId: Long): List<AppRef> {
        val data = api.post(
            "/api/account/agreements/revoke",
            JSONObject().put("agreement_id", agreementId),
        )
        // This response is read under the camelCase key affectedApps; a missing array yields an
        // empty list.
        val arr = data.optJSONArray("affectedApps") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            AppRef(o.optLong("id"), o.optString("key"), o.optString("name"))
        }
    }

    /** 我的权限 + 称号。 */
    suspend fun myPermissions(): MyPermissions {
        val data = api.get("/api/account/my-perms")
        val appsJson = data.optJSONArray("apps") ?: JSONArray()
        val apps = (0 until appsJson.length()).mapNotNull { i ->
            val g = appsJson.optJSONObject(i) ?: return@mapNotNull null
            val appJ = g.optJSONObject("app") ?: return@mapNotNull null
            // When permissions is absent, the app gets an empty list. Entries are read with
            // optString, so a JSON null entry becomes "".
            val permsJ = g.optJSONArray("permissions")
            AppPermissions(
                app = AppRef(appJ.optLong("id"), appJ.optString("key"), appJ.optString("name")),
                permissions = if (permsJ != null) (0 until permsJ.length()).map { permsJ.optString(it) } else emptyList(),
            )
        }
        // The titles array, possibly null, is handed to UserTitle.list as is.
        return MyPermissions(apps, UserTitle.list(data.optJSONArray("titles")))
    }

    /** 开启 2FA:生成密钥(供扫码/填入验证器应用)。 */
    suspend fun setupTotp(): TotpSetup {
        // The post sends no body. The response field "uri" fills otpauthUrl.
        val data = api.post("/api/account/2fa/setup")
        return TotpSetup(secret = data.optString("secret"), otpauthUrl = data.optString("uri"))
    }

    /** 验证动态码确认开启 2FA。 */
    suspend fun enableTotp(code: String) {
        // The verification code is trimmed, so " 123456 " is sent as "123456".
        api.post("/api/account/2fa/enable", JSONObject().put("code", code.trim()))
    }

    /** 关闭 2FA(需当前密码)。 */
    suspend fun disableTotp(password: String) {
        // The password is sent untrimmed, unlike the code in enableTotp.
        api.post("/api/account/2fa/disable", JSONObject().put("password", password))
    }

    /** 账号联系方式(手机/邮箱)。 */
    data class Contact(val id: String, val type: String, val value: String, val masked: String, val primary: Boolean)
    /**
     * The verified flags come from top-level response fields and are independent of the entries in
     * list.
     */
    data class Contacts(val list: List<Contact>, val phoneVerified: Boolean, val emailVerified: Boolean)

    suspend fun contacts(): Contacts {
        val d = api.get("/api/account/contacts")
        val arr = d.optJSONArray("contacts") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // The arguments are positional: id, type, value, masked, primary, matching the Contact
            // constructor.
            Contact(o.optString("id"), o.optString("type"), o.optString("value"), o.optString("masked"), o.optBoolean("primary"))
        }
        return Contacts(list, d.optBoolean("phone_verified"), d.optBoolean("email_verified"))
    }

    /** 向待验证的联系方式发验证码。 */
    suspend fun sendContactCode(type: String, value: String) {
        // The value is trimmed but type is sent unchanged.
        api.post("/api/account/contacts/send", JSONObject().put("type", type).put("value", value.trim()))
    }

    /** 用验证码验证联系方式。 */
    suspend fun verifyContact(type: String, value: String, code: String) {
        // The value is trimmed the same way as in sendContactCode, so both calls submit the same
        // string for a given input.
        api.post(
            "/api/account/contacts/verify",
            JSONObject().put("type", type).put("value", value.trim()).put("code", code.trim()),
        )
    }
}
