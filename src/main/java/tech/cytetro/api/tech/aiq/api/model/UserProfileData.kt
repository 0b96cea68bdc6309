/*
 * Holds a user's profile fields as a kotlinx serializable subclass of BaseData, each property
 * mapped to a JSON key of the same name.
 */
package tech.cytetro.api.tech.aiq.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.cytetro.api.model.BaseData

@Serializable
open class UserProfileData(
    @Optional @SerialName("email") var email: String? = "",
    @Optional @SerialName("name") var name: String? = "",
    @Optional @SerialName("gender") var gender: String? = "",
    @Optional @SerialName("birthdate") var birthdate: String? = "",
    @Optional @SerialName("avatar") var avatar: String? = ""
) : BaseData()
