package cn.zalleria.passport.sdk.model

/** 按应用分组的协议列表分组项。 */
data class AgreementGroup(
    val app: AppRef,
    val agreements: List<AgreementItem>,
)
