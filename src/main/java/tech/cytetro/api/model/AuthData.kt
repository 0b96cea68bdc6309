/*
 * Keeps token and expiry fields read through kotlinx.serialization, each optional with a default,
 * and derives a Base64 token and a millisecond expiry from them.
 */
package tech.cytetro.api.model

import kotlinx.io.charsets.encodeToByteArray
import kotlinx.serialization.Optional
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import tech.cytetro.api.utils.Utils

@Serializable
open class AuthData : BaseData() {

    @Optional
    @SerialName("token")
    val token: String? = ""

    @Optional
    @SerialName("expireIn")
    val expireIn: Int? = 0

    @Optional
    @SerialName("expire")
    val expire: Long? = 0L

    fun base64Token(): String? {
        if (token != null) {
            // Encodes the token's UTF-8 bytes and passes them to Utils.encodeBase64.
            return Utils.encodeBase64(Charsets.UTF_8.newEncoder().encodeToByteArray(token, 0, token.length))
        } else {
            // A null token yields an empty string, not null.
            return ""
        }
    }

    val expireInMillis: Long
        get() {
            return if (this.expire != null) {
                // Derived only from expire, not expireIn: 3600 seconds becomes 3,600,000 ms, and a
                // null expire gives 0.
                this.expire * 1000 // seconds to millis
            } else {
                0;
            }
        }
}
