/*
 * Sorts a failure into one of three ErrorKind values, maps each kind to a string resource, and
 * picks a timeout from an elapsed time. classify walks the throwable and its cause chain. It
 * checks for an HTTP status failure first, then the caller's online flag, then known network
 * exceptions, and falls back to OBSHCHAYA. The class holds no mutable state, and callers reach it
 * through the shared instance.
 */
package com.braritec.asrkb.ui.update;

import com.braritec.asrkb.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import update.HttpStatusException;
import update.NoNetworkException;

public final class ErrorClassifier {
    public static final ErrorClassifier instance;

    public enum ErrorKind {
        NET_SETI,
        FAYL_NEDOSTUPEN,
        OBSHCHAYA;

        private static final EnumEntries<ErrorKind> $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private ErrorClassifier() {
    }

    /**
     * Step function for the cause sequence: a null cause ends the sequence.
     */
    private static final Throwable unwrapCause(Throwable th) {
        Intrinsics.checkNotNullParameter(th, "it");
        return th.getCause();
    }

    /**
     * Any positive elapsed time gives 45000, and zero or a negative value gives 10000.
     */
    public final long getTimeout(long elapsedMs) {
        if (elapsedMs > 0) {
            return 45000;
        }
        return 10000;
    }

    public final ErrorKind classify(Throwable t, boolean online) {
        Intrinsics.checkNotNullParameter(t, "t");
        // The throwable and at most seven of its causes.
        List chain = SequencesKt.toList(SequencesKt.take(SequencesKt.generateSequence(t, new Function1() {
            public final Object invoke(Object obj) {
                return ErrorClassifier.unwrapCause((Throwable) obj);
            }
        }), 8));
        // The cap of eight also bounds the walk when a cause chain loops back on itself. HTTP
        // status errors are checked before the online flag, so an HttpStatusException wrapped in
        // another exception yields FAYL_NEDOSTUPEN even when offline.
        if (chain == null || !chain.isEmpty()) {
            Iterable causes = chain;
            boolean hasHttpError = false;
            if ((causes instanceof Collection) && ((Collection) causes).isEmpty()) {
                hasHttpError = false;
            } else {
                Iterator it = causes.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object element = it.next();
                    Throwable cause = (Throwable) element;
                    if (cause instanceof HttpStatusException) {
                        hasHttpError = true;
                        break;
                    }
                }
            }
            if (hasHttpError) {
                return ErrorKind.FAYL_NEDOSTUPEN;
            }
        }
        // An offline caller gets NET_SETI for every failure that had no HTTP status error,
        // whatever the exception type.
        if (!online) {
            return ErrorKind.NET_SETI;
        }
        // The first matching exception anywhere in the chain decides. For example, an IOException
        // caused by UnknownHostException, with online true, returns NET_SETI.
        if (chain == null || !chain.isEmpty()) {
            Iterator iterator = chain.iterator();
            while (iterator.hasNext()) {
                Object elem = iterator.next();
                Throwable e = (Throwable) elem;
                if ((e instanceof NoNetworkException) || (e instanceof UnknownHostException) || (e instanceof ConnectException)) {
                    return ErrorKind.NET_SETI;
                }
                if (e instanceof NoRouteToHostException) {
                    return ErrorKind.NET_SETI;
                }
            }
        }
        // Reached when online and no exception in the chain is one of the listed network types.
        return ErrorKind.OBSHCHAYA;
    }

    /**
     * Each ErrorKind has its own string resource, and the default branch throws for any kind not
     * listed.
     */
    public final int getMessageRes(ErrorKind kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        switch (kind) {
            case NET_SETI:
                return R.string.noNetworkMessage;
            case FAYL_NEDOSTUPEN:
                return R.string.fileUnavailableMessage;
            case OBSHCHAYA:
                return R.string.generalErrorMessage;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    static {
        ErrorClassifier errorClassifier = new ErrorClassifier();
        instance = errorClassifier;
    }
}
