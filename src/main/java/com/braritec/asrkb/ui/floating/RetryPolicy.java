package com.braritec.asrkb.ui.floating;

import androidx.annotation.Nullable;

/**
 * Чистая политика счётчика повторов: когда инкрементировать, когда сбросить,
 * когда лишь прочитать. Владелец счётчика остаётся источником истины.
 */
public final class RetryPolicy {

    public static final RetryPolicy instance = new RetryPolicy();

    private RetryPolicy() {}

    /**
     * isAvailable: повтор доступен, когда состояния нет вовсе (null) или оно не отключено.
     */
    public final boolean isAvailable(@Nullable OverlayController.OverlayState interruption) {
        // Consistent with nextFailureCount: whenever this returns false, the count is reset to 0.
        return interruption == null || !interruption.isDisabled();
    }

    /**
     * nextFailureCount: вернуть новое значение счётчика неудач:
     *
     *  - нет состояния (null) → счёт не трогать;
     *  - состояние отключено → обнулить;
     *  - иначе → текущий счёт + 1.
     */
    public final int nextFailureCount(int currentCount, @Nullable OverlayController.OverlayState interruption) {
        if (interruption == null) return currentCount;
        if (interruption.isDisabled()) return 0;
        return currentCount + 1;
    }

    /**
     * isThresholdReached: порог достигается с третьей неудачи подряд.
     */
    public final boolean isThresholdReached(int failureCount) {
        // Starting from 0, three non-null, non-disabled states give 3 and reach the threshold. A
        // disabled state in between resets it.
        return failureCount >= 3;
    }
}
