/*
 * Serializable collection record; an id, name or imageUrl missing from the input becomes an empty
 * string, though each can still hold null.
 */
package tech.cytetro.api.tech.aiq.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class CollectionData(
    @Optional @SerialName("id") val id: String? = "",
    @Optional @SerialName("name") val name: String? =  "",
    @Optional @SerialName("imageUrl") val imageUrl: String? = ""
)
