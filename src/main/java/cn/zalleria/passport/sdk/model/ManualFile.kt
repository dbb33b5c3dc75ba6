package cn.zalleria.passport.sdk.model

/**
 * 人工审核上传的一张图片。
 *
 * @property field 对应 [DocType.files] 中的文件名
 */
data class ManualFile(
    val field: String,
    val fileName: String,
    val bytes: ByteArray,
)
