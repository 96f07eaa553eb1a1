package com.braritec.asrkb.store

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A record source is stored as its plain string. */
object IstochnikZapisiSerializer : KSerializer<IstochnikZapisi> {
    override val descriptor = PrimitiveSerialDescriptor("IstochnikZapisi", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: IstochnikZapisi) = encoder.encodeString(value.znachenie)

    override fun deserialize(decoder: Decoder): IstochnikZapisi = IstochnikZapisi.normalize(decoder.decodeString())
}
