package cn.zalleria.passport.sdk.model

/** 协议同意项（列表）。 */
data class AgreementItem(
    val agreementId: Long,
    val key: String,
    val title: String,
    val version: String,
    val versionId: Long,
    val consented: Boolean,
    val consentVersion: String,        // 已同意的版本号
    val acceptedAt: Long,              // 同意时间戳
    val requiredBy: List<AppRef>,      // 要求本协议的应用
)
