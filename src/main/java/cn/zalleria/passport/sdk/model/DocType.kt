package cn.zalleria.passport.sdk.model

/** 单个证件类型。 */
data class DocType(
    /** 证件类型标识。 */
    val key: String,
    val label: String,
    /** 该类型的文件名清单。 */
    val files: List<String>
)
