/*
 * Tracks a set of positive pending IDs alongside two engine references, all guarded by one lock so
 * that calls from different threads see the same state. Each ID is kept once, in insertion order,
 * and engines are compared by identity.
 */
package com.braritec.asrkb.ime;

import java.util.ArrayList;
import java.util.List;

/** 线程安全的待添加 ID 追踪器 */
public final class PendingIdTracker {
    private final Object lock = new Object();
    private final List pendingIds = new ArrayList();

    private Object currentEngine;
    private Object previousEngine;

    public void addId(long id) {
        // Zero and negative IDs are ignored by add and remove, and a threshold of zero or less
        // makes the below-threshold query return false.
        if (id <= 0) return;
        synchronized (lock) {
            // The long is boxed to a Long, so contains compares by value and a duplicate ID is not
            // added again.
            if (!pendingIds.contains(id)) pendingIds.add(id);
        }
    }

    public void removeId(long id) {
        if (id <= 0) return;
        synchronized (lock) {
            // The boxed long selects remove(Object), so the ID is removed by value and not treated
            // as an index.
            pendingIds.remove(id);
        }
    }

    public boolean hasIdBelow(long threshold) {
        if (threshold <= 0) return false;
        synchronized (lock) {
            for (Object pendingId : pendingIds) {
                long value = ((Number) pendingId).longValue();
                // For example, with IDs 3 and 9 and a threshold of 5, ID 3 is below 5 and the
                // method returns true; with a threshold of 3, no ID qualifies.
                if (value > 0 && value < threshold) return true;
            }
            return false;
        }
    }

    /** 引擎变化时重置计数器 */
    public long resetIfEngineChanged(Object newEngine, long currentCounter) {
        synchronized (lock) {
            if (currentEngine != newEngine) {
                // Recorded as current too, so a repeat call with the same engine keeps its counter.
                currentEngine = newEngine;
                previousEngine = newEngine;
                return 0L;
            }
        }
        return currentCounter;
    }

    public int size() {
        synchronized (lock) {
            return pendingIds.size();
        }
    }

    /** 清理引擎引用 */
    public void clearEngine(Object engine) {
        synchronized (lock) {
            if (currentEngine == engine) currentEngine = null;
            if (previousEngine == engine) previousEngine = null;
        }
    }

    /**
     * Records the argument as the current engine on every call, then reports whether it is the
     * engine last stored by resetIfEngineChanged.
     */
    public boolean isCurrentEngine(Object engine) {
        synchronized (lock) {
            currentEngine = engine;
            return previousEngine == engine;
        }
    }
}
