package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes a value through the encoder, in the layout that getDescriptor describes.
 */
public interface Serializer {
    SerialDescriptor getDescriptor();

    void serialize(Encoder encoder, Object value);
}
