package com.braritec.asrkb.ui.floating;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.text.StringsKt;

/**
 * Чистые решения о видимости; здесь только расчёт.
 */
public final class HintDecider {

    public static final HintDecider instance = new HintDecider();

    private HintDecider() {}

    /**
     * Решить, виден ли элемент сейчас и когда перепроверить.
     *
     * @param shown           при true возвращается скрытое состояние
     * @param attached        при true элемент виден без перепроверки
     * @param sinceAttachedMs прошедшее время в мс
     */
    public final HintState decide(boolean shown, boolean attached, long sinceAttachedMs) {
        if (shown) return HintState.Hidden.instance;
        // Attached means visible with no recheck delay. This is checked before elapsed time, so
        // sinceAttachedMs is ignored.
        if (attached) return new HintState.Reminder(true, 0L);
        // В первые 600 мс элемент считается видимым; перепроверка к отметке 700 мс.
        if (sinceAttachedMs >= 0L && sinceAttachedMs <= 600L) {
            // With 250 ms elapsed, the recheck comes in 450 ms; at exactly 600 the delay is 100.
            // Negative elapsed time falls through as not visible.
            return new HintState.Reminder(true, 700L - sinceAttachedMs);
        }
        return new HintState.Reminder(false, 0L);
    }

    /**
     * Совпадает ли пакет компонента (часть до '/') с нашим пакетом.
     */
    public final boolean isOwnPackage(@Nullable String component, @NonNull String ownPackage) {
        // Without a '/', the whole string is compared, so "a.b/.Svc" and "a.b" both match package
        // "a.b". Null never matches.
        return component != null && StringsKt.substringBefore(component, '/', component).equals(ownPackage);
    }

    /**
     * True exactly when decide returns neither Hidden nor the attached Reminder.
     */
    public final boolean isIdle(boolean shown, boolean attached) {
        return !shown && !attached;
    }

    /** Состояние подсказки. */
    public abstract static class HintState {
        public static final class Hidden extends HintState {
            public static final Hidden instance = new Hidden();
            private Hidden() {}
        }

        public static final class Reminder extends HintState {
            private final boolean isVisible;
            private final long recheckAfterMs;

            public Reminder(boolean isVisible, long recheckAfterMs) {
                this.isVisible = isVisible;
                this.recheckAfterMs = recheckAfterMs;
            }

            public long getDelayMs() {
                return recheckAfterMs;
            }

            public boolean isVisible() {
                return isVisible;
            }

            /**
             * Two Reminders are equal only with the same visibility and the same delay.
             */
            @Override
            public boolean equals(Object obj) {
                return this == obj || obj instanceof Reminder
                    && isVisible == ((Reminder) obj).isVisible
                    && recheckAfterMs == ((Reminder) obj).recheckAfterMs;
            }

            @Override
            public int hashCode() {
                int result = Boolean.hashCode(isVisible);
                result = 31 * result + Long.hashCode(recheckAfterMs);
                return result;
            }

            @Override
            public String toString() {
                return "Reminder(isVisible=" + isVisible + ", recheckAfterMs=" + recheckAfterMs + ")";
            }
        }

        private HintState() {}
    }
}
