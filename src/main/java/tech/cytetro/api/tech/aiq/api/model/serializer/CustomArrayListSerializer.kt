/*
 * Serializes lists of T by delegating every KSerializer member to ArrayListSerializer built from
 * the element serializer.
 */
package tech.cytetro.api.tech.aiq.api.model.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.ArrayListSerializer

open class CustomArrayListSerializer<T>(private val _serializer: KSerializer<T>) : KSerializer<List<T>> by ArrayListSerializer(_serializer)
