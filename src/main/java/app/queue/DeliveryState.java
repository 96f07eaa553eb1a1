/*
 * Tracks one delivery as a three-way state in an atomic reference. It starts NOVAYA and can move
 * once, by compare-and-set, to either DOSTAVLENA or V_FONE, and whichever move lands first blocks
 * the other.
 */
package app.queue;

import java.util.concurrent.atomic.AtomicReference;

public final class DeliveryState {

    private final AtomicReference state = new AtomicReference(DeliveryStatus.NOVAYA);

    public final boolean markDelivered() {
        this.state.compareAndSet(DeliveryStatus.NOVAYA, DeliveryStatus.DOSTAVLENA);
        // Also returns true when an earlier call already delivered it; it returns false only when
        // the state went to V_FONE first.
        return this.state.get() == DeliveryStatus.DOSTAVLENA;
    }

    public final boolean isDelivered() {
        return this.state.get() == DeliveryStatus.DOSTAVLENA;
    }

    public final boolean isInBackground() {
        return this.state.get() == DeliveryStatus.V_FONE;
    }

    public final boolean tryMoveToBackground() {
        return this.state.compareAndSet(DeliveryStatus.NOVAYA, DeliveryStatus.V_FONE);
    }

    public enum DeliveryStatus {
        NOVAYA,
        DOSTAVLENA,
        V_FONE
    }
}
