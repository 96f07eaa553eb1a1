package app.serialization;

import d5.b_2;

/**
 * Declares no members of its own; all behavior comes from its superclass.
 */
public abstract class SerializerBase extends b_2 {
}
