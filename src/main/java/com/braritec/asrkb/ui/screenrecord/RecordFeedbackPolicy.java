/*
 * Maps two facts to one of four feedback channels: whether a recording was saved and whether
 * notifications may be posted. Each channel carries whether it reports success.
 */
package com.braritec.asrkb.ui.screenrecord;

import androidx.annotation.NonNull;

public final class RecordFeedbackPolicy {

    public static final RecordFeedbackPolicy INSTANCE = new RecordFeedbackPolicy();

    private RecordFeedbackPolicy() {}

    public enum FeedbackChannel {
        UVEDOMLENIE(true),
        BUFER_I_TOST(true),
        OSHIBKA_UVEDOMLENIE(false),
        OSHIBKA_TOST(false);

        private final boolean successful;

        FeedbackChannel(boolean successful) {
            this.successful = successful;
        }

        public boolean isSuccessful() {
            return successful;
        }
    }

    @NonNull
    public FeedbackChannel chooseFeedback(boolean saved, boolean canNotify) {
        // Saved is checked before notifications. Saved without notify gives BUFER_I_TOST, and
        // unsaved with notify gives OSHIBKA_UVEDOMLENIE.
        if (saved && canNotify) return FeedbackChannel.UVEDOMLENIE;
        if (saved) return FeedbackChannel.BUFER_I_TOST;
        if (canNotify) return FeedbackChannel.OSHIBKA_UVEDOMLENIE;
        return FeedbackChannel.OSHIBKA_TOST;
    }

}
