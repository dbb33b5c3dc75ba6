/*
 * Runs real-name verification by two separate routes: face verification and manual review. For
 * face verification, initFaceVerify posts the user's details and returns the session. verify parks
 * a CompletableDeferred in pendingVerify, starts FaceVerifyActivity and suspends until that
 * deferred is completed elsewhere in the module or the timeout passes. awaitTerminal polls the
 * result endpoint through pollResult until a terminal state appears. For manual review, manualInfo
 * reads the document types and current status, and submitManual uploads the details and images as
 * Base64 inside one JSON body.
 */
package cn.zalleria.passport.sdk.realname

import android.content.Context

import cn.zalleria.passport.sdk.PassportException
import cn.zalleria.passport.sdk.model.DocType
import cn.zalleria.passport.sdk.model.FaceVerifySession
import cn.zalleria.passport.sdk.model.ManualFile
import cn.zalleria.passport.sdk.model.ManualRealnameInfo
import cn.zalleria.passport.sdk.model.PassportUser
import cn.zalleria.passport.sdk.model.RealnameResult
import cn.zalleria.passport.sdk.net.ApiClient

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * 实名核验。
 *
 * 人脸核验：由 [FaceVerifyActivity] 打开核验页，SDK 在此挂起等待其回报结果。
 * 另提供人工审核提交（独立流程）。
 */
class RealnameManager internal constructor(private val api: ApiClient, private val apiBase: String) {

    /** 当前使用的接口地址。 */
    internal val baseUrl: String
        get() = apiBase

    /**
     * 初始化人脸核验，返回核验地址与 certifyId。
     */
    suspend fun initFaceVerify(
        realname: String,
        idNumber: String,
        metaInfo: String,
        client: String = "h5"
    ): FaceVerifySession {
        val body = JSONObject()
            .put("realname", realname.trim())
            .put("id_number", idNumber.trim().uppercase())
            .put("meta_info", metaInfo)
            .put("client", client)
        val data = api.post("/api/account/realname/init", body)
        val certifyUrl = data.optString("certify_url")
        // A successful response without a usable address is still raised as a NETWORK-kind error
        // with code 0; certify_id and scan_token are not checked and may be empty.
        if (certifyUrl.isBlank()) throw PassportException(0, "服务端未返回核验地址，请稍后重试", kind = PassportException.Kind.NETWORK)
        return FaceVerifySession(
            certifyId = data.optString("certify_id"),
            certifyUrl = certifyUrl,
            scanToken = data.optString("scan_token")
        )
    }

    /** 查询核验结果。 */
    suspend fun pollResult(): RealnameResult {
        val data = api.post("/api/account/realname/result")
        return RealnameResult.fromJson(data)
    }

    /** 人脸核验的等待上限（毫秒）及轮询间隔、次数。 */
    private companion object {
        /**
         * 360,000 ms is six minutes for verify; awaitTerminal is bounded separately by 45 polls
         * with 2,000 ms delays.
         */
        const val VERIFY_TIMEOUT_MS = 360_000L
        const val POLL_INTERVAL_MS = 2_000L
        const val POLL_TIMES = 45
    }

    /**
     * 执行人脸核验：打开核验页并挂起等待其回报结果；达到
     * [VERIFY_TIMEOUT_MS] 时返回「核验超时，请重新发起」。人工审核是另一独立流程。
     */
    suspend fun verify(context: Context, realname: String, idNumber: String): RealnameResult {
        val done = CompletableDeferred<RealnameResult>()
        // Set before the activity starts so a reported result can find the deferred; a second
        // verify call replaces it, leaving the first caller to wait until its timeout.
        pendingVerify = done
        FaceVerifyActivity.start(context, realname, idNumber)
        // 等待核验页回报结果；超时则提示「核验超时，请重新发起」
        val result = withTimeoutOrNull(VERIFY_TIMEOUT_MS) { done.await() }
        // Reached both when a result arrives and when withTimeoutOrNull returns null on timeout.
        pendingVerify = null
        return result ?: RealnameResult(
            false, false, true, false,
            "", "核验超时，请重新发起", null
        )
    }

    /** 轮询服务端直至核验终态，最多 [POLL_TIMES] 次；网络错误时沿用上次结果。 */
    internal suspend fun awaitTerminal(): RealnameResult {
        // Returned unchanged if every poll fails with a network error.
        var last = RealnameResult(false, true, false, false,
            "", "核验进行中", null)
        repeat(POLL_TIMES) {
            last = try {
                pollResult()
            } catch (e: PassportException) {
                // Only NETWORK errors keep the previous result; any other kind ends polling by
                // propagating.
                if (e.kind == PassportException.Kind.NETWORK) last else throw e
            }
            // Stops at the first passed, failed or expired result. Otherwise the loop delays after
            // every poll, including the last, so the worst case is 45 requests plus 90 seconds of
            // delay.
            if (last.passed || last.failed || last.expired) return last
            delay(POLL_INTERVAL_MS)
        }
        return last
    }

    /**
     * Null whenever no verify call is waiting.
     */
    internal var pendingVerify: CompletableDeferred<RealnameResult>? = null

    /** 获取人工审核信息（可选证件类型及当前状态）。 */
    suspend fun manualInfo(): ManualRealnameInfo {
        val data = api.get("/api/account/realname/manual")
        // A missing doc_types array yields an empty list; entries that are not objects are
        // dropped, and a type without files gets an empty file list.
        val arr = data.optJSONArray("doc_types") ?: JSONArray()
        val docTypes = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val filesArr = o.optJSONArray("files")
            val files = if (filesArr == null) emptyList()
            else (0 until filesArr.length()).map { filesArr.optString(it) }
            DocType(
                key = o.optString("key"),
                label = o.optString("label"),
                files = files
            )
        }
        return ManualRealnameInfo(
            docTypes = docTypes,
            status = data.optString("status", "none"),
            docType = data.optString("doc_type", "id_card"),
            note = data.optString("note")
        )
    }

    /** 人工审核提交（证件类型、真实姓名、身份证号、手机号、图片列表）。 */
    suspend fun submitManual(
        docType: String,
        realname: String,
        idNumber: String,
        phone: String,
        files: List<ManualFile>
    ): PassportUser {
        val arr = JSONArray()
        files.forEach {
            arr.put(
                JSONObject()
                    .put("field", it.field)
                    .put("name", it.fileName)
                    .put("b64", android.util.Base64.encodeToString(it.bytes, android.util.Base64.NO_WRAP))
            )
        }
        val body = JSONObject()
            .put("doc_type", docType)
            .put("realname", realname.trim())
            .put("id_number", idNumber.trim())
            .put("phone", phone.trim())
            .put("files", arr)
        val data = api.post("/api/account/realname/manual", body)
        // A response without a user object is parsed from an empty JSONObject instead of failing.
        val user = data.optJSONObject("user") ?: JSONObject()
        return PassportUser.fromJson(user)
    }
}
