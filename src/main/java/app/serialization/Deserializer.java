package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;

/**
 * Counterpart of Serializer: reads a value back in the layout its descriptor gives.
 */
public interface Deserializer {
    SerialDescriptor getDescriptor();

    Object deserialize(Decoder decoder);
}
