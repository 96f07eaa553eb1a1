/*
 * Keeps an ordered list of owner-to-engine pairs guarded by one lock, so registration, removal and
 * snapshot reads from different threads never see a half-changed list. Owners are matched by
 * identity rather than equals, and the same owner may be registered more than once. getEngines
 * returns a fresh copy, so callers can iterate it without holding the lock.
 */
package app.queue;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EngineRegistry {

    private final Object lock = new Object();
    private final ArrayList entries = new ArrayList();

    public final void register(Object owner, Object engine) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(engine, "engine");
        synchronized (this.lock) {
            this.entries.add(new Entry(owner, engine));
        }
    }

    public final void clear() {
        synchronized (this.lock) {
            this.entries.clear();
        }
    }

    public final boolean isEmpty() {
        boolean isEmpty;
        synchronized (this.lock) {
            isEmpty = this.entries.isEmpty();
        }
        return isEmpty;
    }

    /**
     * Scans for the first entry whose owner is the same object, removes it and returns its engine.
     * With duplicates, only the earliest pair goes per call, and the result is null when nothing
     * matches, as on an empty registry.
     */
    public final Object unregisterOwner(Object owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        synchronized (this.lock) {
            Iterator it = this.entries.iterator();
            int index = 0;
            while (true) {
                if (!it.hasNext()) {
                    index = -1;
                    break;
                }
                // This is a reference comparison, so two distinct but equal owners do not match.
                if (((Entry) it.next()).getOwner() == owner) {
                    break;
                }
                index++;
            }
            if (!(index >= 0)) {
                return null;
            }
            return ((Entry) this.entries.remove(index)).getEngine();
        }
    }

    public final List getEngines() {
        List engines;
        synchronized (this.lock) {
            Iterable entries = this.entries;
            // Presizes the copy to the current entry count, which cannot change while the lock is
            // held.
            engines = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                engines.add(((Entry) it.next()).getEngine());
            }
        }
        return engines;
    }

    private static final class Entry {
        private final Object owner;
        private final Object engine;

        public Entry(Object owner, Object engine) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            Intrinsics.checkNotNullParameter(engine, "engine");
            this.owner = owner;
            this.engine = engine;
        }

        public final Object getEngine() {
            return this.engine;
        }

        public final Object getOwner() {
            return this.owner;
        }
    }
}
