/*
 * Describes one scan history record as a serializable value whose fields map one-to-one onto JSON
 * keys of the same name.
 */
package tech.cytetro.api.tech.aiq.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is optional with a default, so an absent key decodes to an empty string, zero or
 * false. An explicit JSON null still gives null, since every field type is nullable.
 */
@Serializable
class ScanHistoryData(@Optional @SerialName("scanId") val scanId: String? = "",
                      @Optional @SerialName("timestamp") val timestamp: Int? = 0,
                      @Optional @SerialName("matched") val matched: Boolean? = false,
                      @Optional @SerialName("triggerId") val triggerId: String? = "",
                      @Optional @SerialName("campaignId") val campaignId: String? = "",
                      @Optional @SerialName("thumbnailUrl") val thumbnailUrl: String? = "",
                      @Optional @SerialName("imageUrl") val imageUrl: String? = "",
                      @Optional @SerialName("payloadUrl") val payloadUrl: String? = "",
                      @Optional @SerialName("lat") val lat: Double? = 0.0,
                      @Optional @SerialName("lng") val lng: Double? = 0.0)
