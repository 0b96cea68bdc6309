/*
 * Logging interface whose methods do nothing unless an implementation overrides them.
 */
package tech.cytetro.api.log

interface PlatformLogger {
    fun logException(tag: String, text: String, exception: Throwable?) {
    }

    fun log(tag: String, text: String) {
    }
}
