/*
 * Immutable pair of flags that decides whether a notification block alerts with sound and uses the
 * ready title and icon.
 */
package app.notify;

/**
 * Оформление блока уведомления: звук и заголовок готовности.
 */
public final class NotifyOptions {
    private final boolean headerReady;
    private final boolean sound;

    /**
     * Parameters come sound first, then headerReady, which is the reverse of the field order.
     */
    public NotifyOptions(boolean sound, boolean headerReady) {
        this.sound = sound;
        this.headerReady = headerReady;
    }

    public final boolean getHeaderReady() {
        return this.headerReady;
    }

    public final boolean getSound() {
        return this.sound;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotifyOptions)) {
            return false;
        }
        NotifyOptions that = (NotifyOptions) obj;
        return this.sound == that.sound && this.headerReady == that.headerReady;
    }

    public int hashCode() {
        // Built from the same two flags that equals compares, so equal options hash alike.
        return (Boolean.hashCode(this.sound) * 31) + Boolean.hashCode(this.headerReady);
    }

    public String toString() {
        return "OformlenieBloka(zvenit=" + this.sound + ", zagolovokGotovnosti=" + this.headerReady + ")";
    }
}
