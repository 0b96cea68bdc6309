/*
 * Serializable model of a scan history response: a total count and a list of ScanHistoryData
 * entries, with code and message overriding BaseData's members.
 */
package tech.cytetro.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import tech.cytetro.api.tech.aiq.api.model.ScanHistoryData

/**
 * Missing JSON keys take the defaults shown (0, empty list, empty string), while explicit nulls
 * stay null.
 */
@Serializable
open class ScanHistoryResultData(
    @Optional @SerialName("total") val total: Int? = 0,
    @Optional @SerialName("result") val result: List<ScanHistoryData>? = mutableListOf(),
    @Optional @SerialName("code") override val code: Int? = 0,
    @Optional @SerialName("message") override val message: String? = ""

) : BaseData()
