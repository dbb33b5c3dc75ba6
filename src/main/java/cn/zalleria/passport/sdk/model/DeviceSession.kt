/*
 * Holds one device or login session entry and turns a JSON array of them into a list; parsing
 * never fails on missing fields and falls back to org.json's optional-value defaults.
 */
package cn.zalleria.passport.sdk.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * 一个"设备/登录会话"条目。
 *
 * @property id       设备项标识。
 * @property ids      该设备项下的全部会话 id。
 * @property count    该设备项下的会话数(缺省为 1)。
 * @property current  是否为当前会话。
 */
data class DeviceSession(
    val id: String,
    val ids: List<String>,
    val count: Int,
    val label: String,
    val userAgent: String,
    val ip: String,
    val createdAt: Long,
    val expiresAt: Long,
    val current: Boolean
) {
    companion object {
        /** 解析设备会话数组,跳过非对象元素。 */
        fun list(arr: JSONArray?): List<DeviceSession> {
            // A null array gives an empty list instead of an error.
            arr ?: return emptyList()
            // mapNotNull drops elements that are not JSON objects, so the result can be shorter
            // than the array: two elements, one a number, give one session.
            return (0 until arr.length()).mapNotNull { i ->
                val o: JSONObject = arr.optJSONObject(i) ?: return@mapNotNull null
                val idsArr = o.optJSONArray("ids")
                // A missing or non-array "ids" gives an empty list.
                val ids = if (idsArr != null) {
                    (0 until idsArr.length()).map { idsArr.optString(it) }
                } else emptyList()
                // JSON keys are snake_case and "ua" feeds userAgent; an absent count becomes 1,
                // and other absent fields become empty, zero or false.
                DeviceSession(
                    id = o.optString("id"),
                    ids = ids,
                    count = o.optInt("count", 1),
                    label = o.optString("label"),
                    userAgent = o.optString("ua"),
                    ip = o.optString("ip"),
                    createdAt = o.optLong("created_at"),
                    expiresAt = o.optLong("expires_at"),
                    current = o.optBoolean("current")
                )
            }
        }
    }
}
