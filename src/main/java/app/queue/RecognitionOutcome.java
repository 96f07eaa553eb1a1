/*
 * Defines the set of recognition results. Busy, Cancelled, Finished and Idle are stateless
 * singletons, and Error carries a message. Each nested subclass reaches the private base
 * constructor through the public one that takes a marker, always passing null.
 */
package app.queue;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class RecognitionOutcome {
    private RecognitionOutcome() {
    }

    // Used by the subclasses with Kotlin's constructor marker.
    public RecognitionOutcome(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Busy extends RecognitionOutcome {
        /**
         * Singleton outcomes compare by reference, since each of these classes has one instance
         * and no fields.
         */
        public static final Busy instance = new Busy();

        private Busy() {
            super(null);
        }
    }

    public static final class Cancelled extends RecognitionOutcome {
        public static final Cancelled instance = new Cancelled();

        private Cancelled() {
            super(null);
        }
    }

    /**
     * Error is the only outcome with data, so it alone defines value equality: two Error objects
     * with the same message are equal and hash alike.
     */
    public static final class Error extends RecognitionOutcome {
        private final String message;

        public Error(String message) {
            super(null);
            // A null message throws here, so getMessage and hashCode never see null.
            Intrinsics.checkNotNullParameter(message, "message");
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Error)) {
                return false;
            }
            return Intrinsics.areEqual(this.message, ((Error) other).message);
        }

        @Override
        public int hashCode() {
            return this.message.hashCode();
        }

        @Override
        public String toString() {
            return "Error(message=" + this.message + ")";
        }
    }

    public static final class Finished extends RecognitionOutcome {
        public static final Finished instance = new Finished();

        private Finished() {
            super(null);
        }
    }

    public static final class Idle extends RecognitionOutcome {
        public static final Idle instance = new Idle();

        private Idle() {
            super(null);
        }
    }
}
