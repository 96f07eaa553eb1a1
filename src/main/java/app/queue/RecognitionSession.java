/*
 * Holds the live state of the current recognition and moves it into per-engine slots when an
 * engine is archived. That live state is a record id, a start or stop time, a flag, and three
 * engine markers. archiveToSlot snapshots the live triple into a slot keyed by engine identity and
 * clears it, so one engine keeps at most one slot and a later archive replaces the earlier one.
 * archiveIfDelivered ties this to DeliveryState: only the caller that wins the NOVAYA-to-V_FONE
 * transition archives. collectRecordIds and hasFlaggedSlotBefore read across the live state and
 * every slot.
 */
package app.queue;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Live state of one recognition plus archived slots per engine. Every field is touched only under
 * lock, so readers never mix recordId, startedAt and the flag from different updates.
 */
public final class RecognitionSession {

    private final Object lock = new Object();
    /**
     * IdentityHashMap keys by reference, so engines that are equal but distinct objects get
     * separate slots.
     */
    private final IdentityHashMap slotsByEngine = new IdentityHashMap();
    private String recordId;
    private long startedAt;
    /**
     * Set by markStop; cleared by beginSession, reset, clearFlag and archiving. Its value at
     * archive time becomes the slot's flagged field.
     */
    private boolean hasDuration;
    /**
     * Set only while the engine is active and not locked. setLockedEngine does not clear an
     * earlier pending mark.
     */
    private Object pendingEngine;
    private Object lockedEngine;
    /**
     * Compared by reference everywhere; cleared by reset or by archiving that same engine.
     */
    private Object activeEngine;

    public final boolean isActiveEngine(Object engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            return this.activeEngine == engine;
        }
    }

    /**
     * Clears the flag and both the locked and pending markers; recordId, startedAt and archived slots
     * are kept.
     */
    public final void beginSession(Object engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            this.activeEngine = engine;
            this.hasDuration = false;
            this.lockedEngine = null;
            this.pendingEngine = null;
        }
    }

    public final int slotCount() {
        int size;
        synchronized (this.lock) {
            size = this.slotsByEngine.size();
        }
        return size;
    }

    public final void clearSlots() {
        synchronized (this.lock) {
            this.slotsByEngine.clear();
        }
    }

    public final long getStartedAt() {
        long startedAt;
        synchronized (this.lock) {
            startedAt = this.startedAt;
        }
        return startedAt;
    }

    public final String getRecordId() {
        String recordId;
        synchronized (this.lock) {
            recordId = this.recordId;
        }
        return recordId;
    }

    /**
     * Reports whether any archived slot is flagged with a createdAt below value. Example: a slot
     * flagged at 500 and an unflagged one at 100 give true for value 600 but false for value 500,
     * because the bound is strict and unflagged slots are skipped.
     */
    public final boolean hasFlaggedSlotBefore(long value) {
        boolean foundMatch;
        synchronized (this.lock) {
            Collection<Slot> values = this.slotsByEngine.values();
            Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
            foundMatch = false;
            if (values == null || !values.isEmpty()) {
                for (Slot slot : values) {
                    if (slot.isFlagged()) {
                        long createdAt = slot.getCreatedAt();
                        // The lower bound of 1 skips slots archived with a zero time, as happens
                        // after reset or a previous archive.
                        if (1 <= createdAt && createdAt < value) {
                            foundMatch = true;
                            break;
                        }
                    }
                }
            }
        }
        return foundMatch;
    }

    /**
     * Overwrites any existing slot for the same engine. The live fields are cleared whichever
     * engine is passed, but activeEngine is cleared only when it is this engine.
     */
    public final Slot archiveToSlot(Object engine) {
        Slot slot;
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            slot = new Slot(this.recordId, this.startedAt, this.hasDuration);
            this.slotsByEngine.put(engine, slot);
            this.recordId = null;
            this.startedAt = 0L;
            this.hasDuration = false;
            if (this.activeEngine == engine) {
                this.activeEngine = null;
            }
        }
        return slot;
    }

    public final void markPendingEngine(Object engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            // Ignored for an engine that is not active or is already locked, so a locked engine is
            // not marked pending afterwards.
            if (this.activeEngine == engine && this.lockedEngine != engine) {
                this.pendingEngine = engine;
            }
        }
    }

    /**
     * The stop time goes into startedAt and sets the flag, so the slot archived next is a stopped
     * recording still waiting for its result (hasFlaggedSlotBefore).
     */
    public final void markStop(long stoppedAt) {
        synchronized (this.lock) {
            // Dropping the id means the slot later archived from this state carries no id and adds
            // nothing to collectRecordIds.
            this.recordId = null;
            this.startedAt = stoppedAt;
            this.hasDuration = true;
        }
    }

    /** Clears the live fields and markers; archived slots are kept. */
    public final void reset() {
        synchronized (this.lock) {
            this.recordId = null;
            this.startedAt = 0L;
            this.hasDuration = false;
            this.activeEngine = null;
            this.lockedEngine = null;
            this.pendingEngine = null;
        }
    }

    /**
     * Returns the live record id first, when present, then the non-null slot ids in map iteration
     * order, which IdentityHashMap does not define. The result is a new list built under the lock.
     */
    public final List collectRecordIds() {
        List result;
        synchronized (this.lock) {
            List liveRecordIds = CollectionsKt.listOfNotNull(this.recordId);
            Collection<Slot> slotValues = this.slotsByEngine.values();
            Intrinsics.checkNotNullExpressionValue(slotValues, "<get-values>(...)");
            Collection slotRecordIds = new ArrayList();
            Iterator<Slot> it = slotValues.iterator();
            while (it.hasNext()) {
                Slot slot = it.next();
                String slotRecordId = slot.getRecordId();
                if (slotRecordId != null) {
                    slotRecordIds.add(slotRecordId);
                }
            }
            result = CollectionsKt.plus(liveRecordIds, slotRecordIds);
        }
        return result;
    }

    /**
     * Returns null when the engine has no slot.
     */
    public final Slot removeSlot(Object engine) {
        Slot slot;
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            slot = (Slot) this.slotsByEngine.remove(engine);
        }
        return slot;
    }

    public final void setStartedAt(long startedAt) {
        synchronized (this.lock) {
            this.startedAt = startedAt;
        }
    }

    public final void setRecordId(String recordId) {
        synchronized (this.lock) {
            this.recordId = recordId;
        }
    }

    public final void setLockedEngine(Object engine) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            this.lockedEngine = engine;
        }
    }

    public final boolean isFlagged() {
        boolean flagged;
        synchronized (this.lock) {
            flagged = this.hasDuration;
        }
        return flagged;
    }

    /**
     * Archives only if this call moves the delivery state from NOVAYA to V_FONE. A delivered or
     * already backgrounded state gives null and leaves the session unchanged. The state change and
     * the archive happen under one lock, so no reader sees one without the other.
     */
    public final Slot archiveIfDelivered(Object engine, DeliveryState state) {
        Slot slot;
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(state, "state");
        synchronized (this.lock) {
            // archiveToSlot takes the same lock again; Java monitors are reentrant, so this nested
            // entry does not block.
            slot = !state.tryMoveToBackground() ? null : archiveToSlot(engine);
        }
        return slot;
    }

    public final void clearFlag() {
        synchronized (this.lock) {
            this.hasDuration = false;
        }
    }

    public final boolean isPendingEngine(Object engine) {
        boolean pending;
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            pending = this.pendingEngine == engine;
        }
        return pending;
    }

    public static final class Slot {
        private final String recordId;
        private final long createdAt;
        private final boolean flagged;

        /**
         * Immutable snapshot of the live fields at archive time; recordId may be null.
         */
        public Slot(String recordId, long createdAt, boolean flagged) {
            this.recordId = recordId;
            this.createdAt = createdAt;
            this.flagged = flagged;
        }

        public final boolean isFlagged() {
            return this.flagged;
        }

        public final long getCreatedAt() {
            return this.createdAt;
        }

        public final String getRecordId() {
            return this.recordId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Slot)) {
                return false;
            }
            Slot slot = (Slot) other;
            if (!Intrinsics.areEqual(this.recordId, slot.recordId)) {
                return false;
            }
            if (this.createdAt != slot.createdAt) {
                return false;
            }
            return this.flagged == slot.flagged;
        }

        @Override
        public int hashCode() {
            String recordId = this.recordId;
            // Standard 31-multiplier combination of all three fields, where a null recordId
            // contributes 0.
            int h = ((recordId == null ? 0 : recordId.hashCode()) * 31) + Long.hashCode(this.createdAt);
            return (h * 31) + Boolean.hashCode(this.flagged);
        }

        @Override
        public String toString() {
            return "Slot(recordId=" + this.recordId + ", createdAt=" + this.createdAt + ", bezKartochki=" + this.flagged + ")";
        }
    }
}
