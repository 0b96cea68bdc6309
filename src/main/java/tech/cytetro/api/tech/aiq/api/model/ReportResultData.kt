/*
 * Holds one report-result record as a serializable model whose fields map to same-named JSON keys,
 * and supplies BaseData's message.
 */
package tech.cytetro.api.tech.aiq.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.cytetro.api.model.BaseData

@Serializable
open class ReportResultData(
    @Optional @SerialName("id") val id: String? = "",
    @Optional @SerialName("scanId") val scanId: String? = "",
    @Optional @SerialName("message") override val message: String? = "",
    @Optional @SerialName("status") val status: Int? = 0,
    @Optional @SerialName("reply") val reply: String? = "",
    @Optional @SerialName("timestamp") val timestamp: String? = ""
) : BaseData()
