/*
 * Serializable base response holding a status code and message, both optional in the payload.
 */
package tech.cytetro.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class BaseData(
    @Optional @SerialName("code") open val code: Int? = 0,
    @Optional @SerialName("message") open val message: String? = ""
)  {
    /**
     * An absent code defaults to 0 and counts as success; an explicit null fails.
     */
    fun isSuccess(): Boolean = code != null && code == 0
}
