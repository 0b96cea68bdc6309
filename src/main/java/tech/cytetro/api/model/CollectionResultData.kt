/*
 * Serializable response extending the base envelope with a total count and a list of collection
 * entries, each field optional.
 */
package tech.cytetro.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import tech.cytetro.api.tech.aiq.api.model.CollectionData

@Serializable
open class CollectionResultData(
    @Optional @SerialName("total") val total: Int? = 0,
    @Optional @SerialName("result") val result: List<CollectionData>? = ArrayList(),

    @Optional @SerialName("code") override val code: Int? = 0,
    @Optional @SerialName("message") override val message: String? = ""
) : BaseData()
