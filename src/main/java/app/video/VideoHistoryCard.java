package app.video;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder for one recorded session. Equality and hash cover all four fields, so two cards
 * match only when every field is equal.
 */
public final class VideoHistoryCard {
    private final String sessionId;
    private final String segmentDir;
    private final int segmentCount;
    private final long startedAt;

    public VideoHistoryCard(String sessionId, String segmentDir, int segmentCount, long startedAt) {
        // sessionId and segmentDir must be non-null, because hashCode calls their hashCode without
        // a null check.
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(segmentDir, "segmentDir");
        this.sessionId = sessionId;
        this.segmentDir = segmentDir;
        this.segmentCount = segmentCount;
        this.startedAt = startedAt;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final String getSegmentDir() {
        return this.segmentDir;
    }

    public final int getSegmentCount() {
        return this.segmentCount;
    }

    public final long getStartedAt() {
        return this.startedAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoHistoryCard)) {
            return false;
        }
        VideoHistoryCard card = (VideoHistoryCard) other;
        if (!Intrinsics.areEqual(this.sessionId, card.sessionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.segmentDir, card.segmentDir)) {
            return false;
        }
        if (this.segmentCount != card.segmentCount) {
            return false;
        }
        return this.startedAt == card.startedAt;
    }

    @Override
    public int hashCode() {
        return ((this.sessionId.hashCode() * 31 + this.segmentDir.hashCode()) * 31 + Integer.hashCode(this.segmentCount)) * 31
                + Long.hashCode(this.startedAt);
    }

    @Override
    public String toString() {
        return "VideoHistoryCard(sessionId=" + this.sessionId + ", segmentDir=" + this.segmentDir + ", segmentCount="
                + this.segmentCount + ", startedAt=" + this.startedAt + ")";
    }
}
