package com.braritec.asrkb.ui.floating;

/**
 * Чистое решение: «показывать ли сейчас напоминание».
 *
 * Напоминание не показывается, если оно отклонено; иначе показывается,
 * если:
 *  - (а) показа ещё не было, ИЛИ
 *  - (б) с момента последнего показа появилось НОВОЕ событие, ИЛИ
 *  - (в) текущее время раньше последнего показа, ИЛИ
 *  - (г) прошли сутки с последнего показа.
 */
public final class RecheckPolicy {

    public static final RecheckPolicy instance = new RecheckPolicy();

    /** Сутки в мс. */
    public static final long DAY_MS = 24L * 3_600_000L;

    private RecheckPolicy() {}

    public final boolean shouldShowReminder(
        boolean dismissedForType,
        long lastPromptAtMs,
        long latestEventAtMs,
        long nowMs
    ) {
        if (dismissedForType) return false;
        if (lastPromptAtMs <= 0L) return true;
        if (latestEventAtMs > lastPromptAtMs) return true;
        // A clock that moved backwards shows the reminder instead of waiting a day.
        if (nowMs < lastPromptAtMs) return true;
        // DAY_MS is 86,400,000. With the last prompt at 1,000, the reminder returns at now
        // 86,401,000 or later.
        return nowMs - lastPromptAtMs >= DAY_MS;
    }
}
