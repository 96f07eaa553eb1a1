package app.serialization;

import kotlinx.serialization.internal.AbstractPolymorphicSerializer;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.encoding.Encoder;

public abstract class Serializers {
    /**
     * All three arguments must be non-null. A null one fails its check with an exception that
     * names it.
     */
    public static final Serializer encodeValue(AbstractPolymorphicSerializer serializer, Encoder encoder, Object value) {
        Intrinsics.checkNotNullParameter(serializer, "<this>");
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        Intrinsics.checkNotNullParameter(value, "value");
        throw null;
    }
}
