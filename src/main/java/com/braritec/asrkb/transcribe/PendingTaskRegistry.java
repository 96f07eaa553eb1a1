/*
 * Tracks cancellable tasks grouped by recording session id, so every task still pending for one
 * session can be cancelled in a single call. register files a canceller under the shared lock and
 * returns a key. unregister drops that exact key and removes the session's bucket once it is
 * empty. cancelRecord detaches the whole bucket under the lock, then runs each canceller outside
 * it. All callers share the one instance from getInstance or Companion.getInstance.
 */
package com.braritec.asrkb.transcribe;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 通用的"任务注册表"，按录音会话(recordId)登记可取消的任务，
 * 以便一次性取消同一 recordId 下的所有任务。
 *
 * <p>线程安全性：内部使用对象锁保护映射表的读写。</p>
 */
public final class PendingTaskRegistry {
    public static final Companion Companion = new Companion();

    private static final PendingTaskRegistry INSTANCE = new PendingTaskRegistry();

    /** 注册句柄，包含 recordId 与 label，用于精确反注册。 */
    public static final class RegistrationKey {
        private final String recordId;
        private final String label;

        public RegistrationKey(@NonNull String recordId, @NonNull String label) {
            this.recordId = recordId;
            this.label = label;
        }

        public String getRecordId() {
            return recordId;
        }
    }

    /** 可被取消的对象。 */
    public interface Cancelable {
        void cancel();
    }

    public static final class Companion {
        private Companion() {
        }

        public PendingTaskRegistry getInstance() {
            return PendingTaskRegistry.getInstance();
        }
    }

    public static PendingTaskRegistry getInstance() {
        return INSTANCE;
    }

    private final Object lock = new Object();

    // recordId -> (RegistrationKey -> Cancelable)
    private final HashMap<String, LinkedHashMap<RegistrationKey, Cancelable>> pendingByRecordId = new HashMap<>();

    /**
     * 注册一个待取消任务，返回注册句柄以便成功后反注册。
     */
    public RegistrationKey register(@NonNull String recordId, @NonNull String label, @NonNull Cancelable canceler) {
        // Keys compare by identity because equals is not overridden, so two calls with the same
        // recordId and label create separate entries, and unregister needs the exact key returned
        // here.
        RegistrationKey key = new RegistrationKey(recordId, label);
        synchronized (lock) {
            LinkedHashMap<RegistrationKey, Cancelable> inner = pendingByRecordId.get(recordId);
            if (inner == null) {
                inner = new LinkedHashMap<>();
                pendingByRecordId.put(recordId, inner);
            }
            inner.put(key, canceler);
        }
        return key;
    }

    /**
     * 根据句柄移除已注册的任务；若同一 recordId 下已无其他任务，会清理空桶。
     */
    public void unregister(@Nullable RegistrationKey key) {
        if (key == null) return;
        synchronized (lock) {
            LinkedHashMap<RegistrationKey, Cancelable> inner = pendingByRecordId.get(key.recordId);
            if (inner == null) return;
            inner.remove(key);
            // Dropping empty buckets stops finished sessions from leaving entries behind in the
            // outer map.
            if (inner.isEmpty()) {
                pendingByRecordId.remove(key.recordId);
            }
        }
    }

    /**
     * 取消指定 recordId 下的所有任务，并返回被取消的数量。
     */
    public int cancelRecord(@NonNull String recordId) {
        List<Cancelable> toCancel;
        synchronized (lock) {
            LinkedHashMap<RegistrationKey, Cancelable> inner = pendingByRecordId.remove(recordId);
            if (inner == null || inner.isEmpty()) return 0;
            // The bucket is already detached and copied, so the cancel callbacks run without the
            // lock, and any unregister they trigger finds no bucket and returns.
            toCancel = new ArrayList<>(inner.values());
        }
        for (Cancelable c : toCancel) {
            try {
                c.cancel();
            } catch (Throwable t) {
                // A canceller that throws is logged, and the remaining ones still run.
                Log.w("ZhivyePopytki", "гаситель бросил на " + recordId, t);
            }
        }
        // Counts every canceller that was attempted, including ones that threw: three tasks with
        // one failure returns 3.
        return toCancel.size();
    }
}
