/*
 * Login response that adds a token to the inherited user profile fields; a missing token becomes
 * an empty string.
 */
package tech.cytetro.api.tech.aiq.api.model

import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class LoginResultData(
    @Optional @SerialName("token") val token: String? = ""
) : UserProfileData() {

    /**
     * Overwrites this object's five profile fields with the values from data and leaves token as
     * it was.
     */
    fun copyUserProfileData(data: UserProfileData) {
        email = data.email
        name     = data.name
        gender   = data.gender
        birthdate= data.birthdate
        avatar   = data.avatar
    }

}
