/*
 * Describes one transcription mode: a speed, an optional prompt profile, display text, its polish
 * levels and demo examples. `applyToPrefs` writes the mode's speed and profile into `AsrSettings`,
 * and `matchesPrefs` tests whether the stored settings already correspond to this mode. An empty
 * profile string means the mode carries no profile. In that case `applyToPrefs` clears any stored
 * profile, and `matchesPrefs` ignores the stored one. The other methods are value-type support:
 * defaulted construction, copying, equality and hashing over all nine fields.
 */
package app.modes;

import com.braritec.asrkb.store.AsrSettings;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TranscriptionMode {
    private final String id;
    private final String speed;
    private final String profile;
    private final String title;
    private final String desc;
    private final boolean isDefault;
    /**
     * The list of polish levels, which `getLevels` returns typed as `PolishLevel`.
     */
    private final List levels;
    /**
     * Text about the levels, which is an empty string when the defaulting constructor leaves it
     * out.
     */
    private final String levelsAbout;
    private final List examples;

    public TranscriptionMode(String id, String speed, String profile, String title, String desc, boolean isDefault, List levels, String levelsAbout, List examples) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(profile, "profile");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(desc, "desc");
        Intrinsics.checkNotNullParameter(levels, "levels");
        Intrinsics.checkNotNullParameter(levelsAbout, "levelsAbout");
        Intrinsics.checkNotNullParameter(examples, "examples");

        this.id = id;
        this.speed = speed;
        this.profile = profile;
        this.title = title;
        this.desc = desc;
        this.isDefault = isDefault;
        this.levels = levels;
        this.levelsAbout = levelsAbout;
        this.examples = examples;
    }

    /**
     * Each mask bit swaps in a default only for the last three parameters. Bit 64 uses
     * `ModeCatalog.INSTANCE.getDefaultLevels()` for levels, bit 128 uses "" for levelsAbout, and
     * bit 256 uses an empty list for examples. Lower bits are not checked, so the first six
     * arguments are always used as given. For example, mask 384 keeps the passed levels but
     * empties both levelsAbout and examples. A replaced argument may be null, because only the
     * substitute reaches the null checks.
     */
    public TranscriptionMode(String id, String speed, String profile, String title, String desc, boolean isDefault, List levels, String levelsAbout, List examples, int mask, DefaultConstructorMarker marker) {
        this(id,
                speed,
                profile,
                title,
                desc,
                isDefault,
                (mask & 64) != 0 ? ModeCatalog.INSTANCE.getDefaultLevels() : levels,
                (mask & 128) != 0 ? "" : levelsAbout,
                (mask & 256) != 0 ? CollectionsKt.emptyList() : examples);
    }

    /**
     * Bits 1 to 256 map in declaration order to id, speed, profile, title, desc, isDefault,
     * levels, levelsAbout and examples. Each set bit takes that field from `transcriptionMode`
     * instead of the argument. For example, mask 511 copies every field unchanged.
     */
    public static TranscriptionMode copy$default(TranscriptionMode transcriptionMode, String id, String speed, String profile, String title, String desc, boolean isDefault, List levels, String levelsAbout, List examples, int mask, Object unused) {
        if ((mask & 1) != 0) {
            id = transcriptionMode.id;
        }
        if ((mask & 2) != 0) {
            speed = transcriptionMode.speed;
        }
        if ((mask & 4) != 0) {
            profile = transcriptionMode.profile;
        }
        if ((mask & 8) != 0) {
            title = transcriptionMode.title;
        }
        if ((mask & 16) != 0) {
            desc = transcriptionMode.desc;
        }
        if ((mask & 32) != 0) {
            isDefault = transcriptionMode.isDefault;
        }
        if ((mask & 64) != 0) {
            levels = transcriptionMode.levels;
        }
        if ((mask & 128) != 0) {
            levelsAbout = transcriptionMode.levelsAbout;
        }
        if ((mask & 256) != 0) {
            examples = transcriptionMode.examples;
        }

        return transcriptionMode.copy(id, speed, profile, title, desc, isDefault, levels, levelsAbout, examples);
    }

    public final void applyToPrefs(AsrSettings prefs, boolean overwritePrompt) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");

        prefs.setModeSpeed(this.speed);
        // The economy flag is derived from the speed and set on every call. It is true only when
        // the speed is exactly "econom" and false for any other value.
        prefs.setEconomyMode(Intrinsics.areEqual(this.speed, "econom"));

        // An empty profile means this mode has none. Any stored profile is cleared, so it cannot
        // carry over from the previous mode.
        if (this.profile.length() == 0) {
            if (prefs.hasModeProfile()) {
                prefs.clearModeProfile();
                return;
            }
            return;
        }

        // A non-empty profile is written when the caller forces it or when a profile is already
        // stored. With `overwritePrompt` false and no stored profile, the settings stay without a
        // profile.
        if (overwritePrompt || prefs.hasModeProfile()) {
            prefs.setModeProfile(this.profile);
        }
    }

    public final TranscriptionMode copy(String id, String speed, String profile, String title, String desc, boolean isDefault, List levels, String levelsAbout, List examples) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(speed, "speed");
        Intrinsics.checkNotNullParameter(profile, "profile");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(desc, "desc");
        Intrinsics.checkNotNullParameter(levels, "levels");
        Intrinsics.checkNotNullParameter(levelsAbout, "levelsAbout");
        Intrinsics.checkNotNullParameter(examples, "examples");
        return new TranscriptionMode(id, speed, profile, title, desc, isDefault, levels, levelsAbout, examples);
    }

    public final String getDesc() {
        return this.desc;
    }

    public final List getExamples() {
        return this.examples;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof TranscriptionMode) {
            TranscriptionMode transcriptionMode = (TranscriptionMode) other;
            if (!Intrinsics.areEqual(this.id, transcriptionMode.id)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.speed, transcriptionMode.speed)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.profile, transcriptionMode.profile)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.title, transcriptionMode.title)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.desc, transcriptionMode.desc)) {
                return false;
            }

            if (this.isDefault != transcriptionMode.isDefault) {
                return false;
            }
            // Lists are compared with their own `equals`, so the levels and examples must match
            // element by element and in the same order.
            if (!Intrinsics.areEqual(this.levels, transcriptionMode.levels)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.levelsAbout, transcriptionMode.levelsAbout)) {
                return false;
            }
            return Intrinsics.areEqual(this.examples, transcriptionMode.examples);
        }
        return false;
    }

    public final String getId() {
        return this.id;
    }

    public final List<PolishLevel> getLevels() {
        return this.levels;
    }

    public final String getLevelsAbout() {
        return this.levelsAbout;
    }

    public int hashCode() {
        // Folds all nine fields with a multiplier of 31 in the same order that `equals` compares
        // them. This keeps equal modes hashing alike.
        return (((((((((((((((this.id.hashCode() * 31) + this.speed.hashCode()) * 31) + this.profile.hashCode()) * 31) + this.title.hashCode()) * 31) + this.desc.hashCode()) * 31) + Boolean.hashCode(this.isDefault)) * 31) + this.levels.hashCode()) * 31) + this.levelsAbout.hashCode()) * 31) + this.examples.hashCode();
    }

    public final String getProfile() {
        return this.profile;
    }

    public final String getSpeed() {
        return this.speed;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * The stored speed must equal this mode's speed. If it does and this mode has no profile, any
     * stored profile is accepted. Otherwise the stored profile must equal this one, so with speed
     * matching, profile "a" against a stored "b" gives false.
     */
    public final boolean matchesPrefs(AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        if (Intrinsics.areEqual(prefs.getModeSpeed(), this.speed)) {
            if (this.profile.length() == 0) {
                return true;
            }
            return Intrinsics.areEqual(prefs.getModeProfile(), this.profile);
        }
        return false;
    }

    public final boolean isDefault() {
        return this.isDefault;
    }

    public String toString() {
        return "TranscriptionMode(id=" + this.id + ", speed=" + this.speed + ", profile=" + this.profile + ", title=" + this.title + ", desc=" + this.desc + ", isDefault=" + this.isDefault + ", levels=" + this.levels + ", levelsAbout=" + this.levelsAbout + ", examples=" + this.examples + ")";
    }
}
