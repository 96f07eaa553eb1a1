/*
 * Lists the one speech provider with its string id. fromId never reads its argument, so every
 * string maps to that same provider.
 */
package asr;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Provider {
    Gemini("gemini");

    public static final Companion Companion = new Companion(null);
    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String id;

    Provider(String id) {
        this.id = id;
    }

    public final String getId() { return this.id; }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() { super(); }

        /**
         * Returns Gemini for any input, since s is never read.
         */
        public final Provider fromId(String s) {
            return Gemini;
        }
    }
}
