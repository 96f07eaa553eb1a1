/*
 * Keeps the current update Status in one process-wide state flow that starts at Idle. Writers call
 * setState or reset. Readers collect getStateFlow, which returns the same flow object typed as
 * read-only. Status has six nested subclasses: three data-free singletons and three value classes.
 * The equals of each value class decides whether a new value differs from the current one.
 */
package com.braritec.asrkb.ui.update;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class UpdateState {
    public static final UpdateState instance;
    /**
     * Written only through setState and reset here; stateFlow below points at this same object.
     */
    private static final MutableStateFlow<Status> state;
    private static final StateFlow<Status> stateFlow;

    private UpdateState() {
    }

    public final StateFlow<Status> getStateFlow() {
        return stateFlow;
    }

    /**
     * Returns the flow to Idle. Collectors see no change if the value is already Idle, because a
     * state flow skips values equal to the current one.
     */
    public final void reset() {
        state.setValue(Status.Idle.INSTANCE);
    }

    /**
     * The Kotlin null check rejects null before the flow is touched. Setting a value equal to the
     * current one emits nothing to collectors.
     */
    public final void setState(Status s) {
        Intrinsics.checkNotNullParameter(s, "s");
        state.setValue(s);
    }

    public abstract static class Status {
        /**
         * The marker is not read. This constructor only delegates to the private one, and each
         * nested subclass reaches it with super(null).
         */
        public Status(DefaultConstructorMarker marker) {
            this();
        }

        private Status() {
        }

        /**
         * Idle, Checking and UpToDate carry no data, so each is a single shared instance compared
         * by identity.
         */
        public static final class Idle extends Status {
            public static final Idle INSTANCE = new Idle();

            private Idle() {
                super(null);
            }
        }

        public static final class Checking extends Status {
            public static final Checking INSTANCE = new Checking();

            private Checking() {
                super(null);
            }
        }

        public static final class UpToDate extends Status {
            public static final UpToDate INSTANCE = new UpToDate();

            private UpToDate() {
                super(null);
            }
        }

        /**
         * A progress snapshot holding a percent and two sizes. The constructor does not check
         * ranges, nor that downloadedMB stays within totalMB.
         */
        public static final class Downloading extends Status {
            private final long downloadedMB;
            private final int percent;
            private final long totalMB;

            public Downloading(int percent, long downloadedMB, long totalMB) {
                super(null);
                this.percent = percent;
                this.downloadedMB = downloadedMB;
                this.totalMB = totalMB;
            }

            public final int getPercent() {
                return this.percent;
            }

            public final long getDownloadedMB() {
                return this.downloadedMB;
            }

            public final long getTotalMB() {
                return this.totalMB;
            }

            /**
             * Field-by-field equality lets the state flow drop a repeated identical progress
             * update, so Downloading(50, 10, 20) set twice reaches collectors once.
             */
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Downloading)) {
                    return false;
                }
                Downloading downloading = (Downloading) obj;
                if (this.percent != downloading.percent || this.downloadedMB != downloading.downloadedMB || this.totalMB != downloading.totalMB) {
                    return false;
                }
                return true;
            }

            public int hashCode() {
                // Combines the fields with multiplier 31; for Downloading(1, 0, 0) this is (1*31 +
                // 0)*31 + 0 = 961.
                return (((Integer.hashCode(this.percent) * 31) + Long.hashCode(this.downloadedMB)) * 31) + Long.hashCode(this.totalMB);
            }

            public String toString() {
                return "Downloading(percent=" + this.percent + ", downloadedMB=" + this.downloadedMB + ", totalMB=" + this.totalMB + ")";
            }
        }

        public static final class Failed extends Status {
            private final String message;

            /**
             * A null message fails the parameter check, so getMessage never returns null.
             */
            public Failed(String message) {
                super(null);
                Intrinsics.checkNotNullParameter(message, "message");
                this.message = message;
            }

            public final String getMessage() {
                return this.message;
            }

            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Failed)) {
                    return false;
                }
                Failed failed = (Failed) obj;
                if (!Intrinsics.areEqual(this.message, failed.message)) {
                    return false;
                }
                return true;
            }

            public int hashCode() {
                return this.message.hashCode();
            }

            public String toString() {
                return "Failed(message=" + this.message + ")";
            }
        }

        public static final class Done extends Status {
            private final String version;

            /**
             * Equality and hashing use only the version string, so two Done values for the same
             * version count as one state.
             */
            public Done(String version) {
                super(null);
                Intrinsics.checkNotNullParameter(version, "version");
                this.version = version;
            }

            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Done)) {
                    return false;
                }
                Done done = (Done) obj;
                if (!Intrinsics.areEqual(this.version, done.version)) {
                    return false;
                }
                return true;
            }

            public int hashCode() {
                return this.version.hashCode();
            }

            public String toString() {
                return "Done(version=" + this.version + ")";
            }
        }
    }

    static {
        // Runs once when the class loads. The shared instance and the flow are created together,
        // with Idle as the first value any collector sees.
        UpdateState updateState = new UpdateState();
        instance = updateState;
        MutableStateFlow MutableStateFlow = StateFlowKt.MutableStateFlow(Status.Idle.INSTANCE);
        state = MutableStateFlow;
        stateFlow = MutableStateFlow;
    }
}
