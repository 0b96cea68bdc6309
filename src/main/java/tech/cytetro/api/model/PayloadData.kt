/*
 * Decodes one payload record from JSON, with each field defaulting when its key is absent.
 * parseData reads the text twice: the generated serializer fills every field except the transient
 * detail, then a raw JSON tree supplies detail when it is present.
 */
package tech.cytetro.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
class PayloadData(
    @Optional val id: String? = "",
    @Optional val triggerId: String? = "",
    @Optional val triggerName: String? = "",
    @Optional val triggerType: Int? = 0,
    @Optional val triggerFps: Int? = 0,
    @Optional val frame: Int? = 0,
    @Optional val thumbnailUrl: String? = "",
    @Optional val payloadUrl: String? = "",
    @Optional val payloadData: String? = "",
    @Optional val tags: String? = "",
    @Optional val score: Float? = 0f,
    @Optional val ocr: List<String>? = null,
    @Optional val timestamp: Int? = 0,
    @Optional @Transient var detail: ScanErrorDetailData? = null
) : BaseData() {

    companion object {
        /**
         * Nonstrict parsing ignores keys not declared here, and input whose top level is not an
         * object fails at the JsonObject cast.
         */
        fun parseData(jsonString: String): PayloadData {
            // Parse basic data defined in PayloadData
            val payload = Json.nonstrict.parse(PayloadData.serializer(), jsonString)

            // Parse the transient detail object separately
            val json = Json.nonstrict.parseJson(jsonString) as JsonObject

            // When there is no detail object, detail stays null.
            json.getObjectOrNull("detail")?.let {
                payload.detail = Json.nonstrict.parse(ScanErrorDetailData.serializer(), it.toString())
            }
            return payload
        }
    }
}
