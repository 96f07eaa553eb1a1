/*
 * Immutable record for one polish level, made of an id, a title, a description and a default flag.
 * Its `copy` and `copy$default` methods make altered copies, and equality, hashing and text form
 * cover all four fields. `TranscriptionMode` holds a list of these as its levels.
 */
package app.modes;

import kotlin.jvm.internal.Intrinsics;

public final class PolishLevel {
    private final String id;
    private final String title;
    private final String desc;
    private final boolean isDefault;

    public PolishLevel(String id, String title, String desc, boolean isDefault) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(desc, "desc");

        this.id = id;
        this.title = title;
        this.desc = desc;
        this.isDefault = isDefault;
    }

    /**
     * Each set bit in `mask` makes the copy take that field from `polishLevel` and ignore the
     * argument: bit 1 is id, 2 is title, 4 is desc and 8 is isDefault. For example, mask 6 keeps
     * the existing title and desc but uses the passed id and isDefault. Fields taken from the
     * instance are never null, so the null checks in `copy` still pass for them.
     */
    public static PolishLevel copy$default(PolishLevel polishLevel, String id, String title, String desc, boolean isDefault, int mask, Object unused) {
        if ((mask & 1) != 0) {
            id = polishLevel.id;
        }
        if ((mask & 2) != 0) {
            title = polishLevel.title;
        }
        if ((mask & 4) != 0) {
            desc = polishLevel.desc;
        }
        if ((mask & 8) != 0) {
            isDefault = polishLevel.isDefault;
        }

        return polishLevel.copy(id, title, desc, isDefault);
    }

    public final PolishLevel copy(String id, String title, String desc, boolean isDefault) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(desc, "desc");

        return new PolishLevel(id, title, desc, isDefault);
    }

    public final String getDesc() {
        return this.desc;
    }

    public final String getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Fields are compared in the order id, title, desc, isDefault. The first mismatch returns
        // false, and any object that is not a `PolishLevel` is also unequal.
        if (other instanceof PolishLevel) {
            PolishLevel polishLevel = (PolishLevel) other;
            if (!Intrinsics.areEqual(this.id, polishLevel.id)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.title, polishLevel.title)) {
                return false;
            }

            if (Intrinsics.areEqual(this.desc, polishLevel.desc)) {
                return this.isDefault == polishLevel.isDefault;
            }

            return false;
        }
        return false;
    }

    public final boolean isDefault() {
        return this.isDefault;
    }

    public int hashCode() {
        // Hash folds id, title, desc and isDefault in that order with a multiplier of 31, matching
        // the fields that `equals` compares.
        return (((((this.id.hashCode() * 31) + this.title.hashCode()) * 31) + this.desc.hashCode()) * 31) + Boolean.hashCode(this.isDefault);
    }

    public String toString() {
        return "PolishLevel(id=" + this.id + ", title=" + this.title + ", desc=" + this.desc + ", isDefault=" + this.isDefault + ")";
    }
}
