package app.serialization;

import kotlinx.serialization.internal.AbstractPolymorphicSerializer;

/**
 * Declares no members of its own; all behavior comes from its superclass.
 */
public abstract class SerializerBase extends AbstractPolymorphicSerializer {
}
