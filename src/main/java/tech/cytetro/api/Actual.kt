/*
 * Supplies the current wall-clock time in milliseconds for this platform's actual declaration.
 */
package tech.cytetro.api

actual fun getMillis(): Long {
    return System.currentTimeMillis()
}
