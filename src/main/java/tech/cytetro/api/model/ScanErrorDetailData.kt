package tech.cytetro.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 扫码错误详情
 */
@Serializable
open class ScanErrorDetailData(
    @Optional @SerialName("file") val file: String? = ""
)
