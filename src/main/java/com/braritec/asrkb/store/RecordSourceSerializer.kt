package com.braritec.asrkb.store

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A record source is stored as its plain string. */
object RecordSourceSerializer : KSerializer<RecordSource> {
    override val descriptor = PrimitiveSerialDescriptor("RecordSource", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: RecordSource) = encoder.encodeString(value.value)

    /**
     * Any string is accepted unchanged, so sources other than the four constants survive a read
     * and a write.
     */
    override fun deserialize(decoder: Decoder): RecordSource = RecordSource.normalize(decoder.decodeString())
}
