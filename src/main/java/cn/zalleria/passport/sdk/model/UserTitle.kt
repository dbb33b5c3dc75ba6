package cn.zalleria.passport.sdk.model

import org.json.JSONArray

/**
 * 用户称号(徽章)。
 *
 * @property key 称号 key
 * @property name 称号显示名
 * @property color 标签颜色
 * @property worn 是否当前佩戴中
 */
data class UserTitle(val key: String, val name: String, val color: String, val worn: Boolean) {
    companion object {
        fun list(arr: JSONArray?): List<UserTitle> {
            if (arr == null) return emptyList()
            // Non-object entries are skipped, so the result can be shorter than arr. Missing
            // fields become empty strings or false.
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                UserTitle(o.optString("key"), o.optString("name"), o.optString("color"), o.optBoolean("worn"))
            }
        }
    }
}
