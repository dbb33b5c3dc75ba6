package cn.zalleria.passport.sdk.model

/** 人工审核信息：可选证件类型及当前状态。 */
data class ManualRealnameInfo(
    val docTypes: List<DocType>,
    val status: String,
    val docType: String,
    val note: String,
)
