/*
 * Holds a mutable app key, secret and base URL, set by the constructor and replaceable afterwards
 * through the setters.
 */
package tech.cytetro.api.config

open class ServerConfiguration(
    appKey: String,
    appSecret: String,
    baseUrl: String
) {
    var mAppKey: String

    var mAppSecret: String

    var mBaseUrl: String

    /**
     * Copies the constructor arguments into the mutable properties, since the plain parameters are
     * not kept as fields.
     */
    init {
        mAppKey = appKey
        mAppSecret = appSecret
        mBaseUrl = baseUrl
    }

    fun setAppKey(appKey: String) {
        mAppKey = appKey
    }

    fun setAppSecret(appSecret: String) {
        mAppSecret = appSecret
    }

    fun setBaseUrl(baseUrl: String) {
        mBaseUrl = baseUrl
    }
}
