package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Ids and counts come from the server as JSON strings or numbers; these read either as one type.
 */
private fun Decoder.primitiveOrNull(): JsonPrimitive? {
    val element = (this as JsonDecoder).decodeJsonElement()
    return if (element is JsonNull) null else element as JsonPrimitive
}

object FlexibleStringSerializer : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String =
        decoder.primitiveOrNull()?.content ?: throw IllegalArgumentException("Valor nulo donde se esperaba texto.")
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}

object FlexibleNullableStringSerializer : KSerializer<String?> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleNullableString", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String? = decoder.primitiveOrNull()?.content
    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}

object FlexibleNullableIntSerializer : KSerializer<Int?> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleNullableInt", PrimitiveKind.INT)
    override fun deserialize(decoder: Decoder): Int? = decoder.primitiveOrNull()?.let { primitive ->
        primitive.intOrNull ?: primitive.content.trim().toDoubleOrNull()?.toInt()
    }
    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }
}
