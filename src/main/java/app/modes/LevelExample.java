/*
 * Holds one spoken phrase together with a map of output variants for it, with equality, hashing
 * and text form all taken from both fields. The loader below fills the map with "clean" and
 * "refined" entries.
 */
package app.modes;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class LevelExample {
    private final String said;
    private final Map out;

    public LevelExample(String said, Map out) {
        Intrinsics.checkNotNullParameter(said, "said");
        Intrinsics.checkNotNullParameter(out, "out");
        this.said = said;
        this.out = out;
    }

    public final Map getOut() {
        return this.out;
    }

    public final String getSaid() {
        return this.said;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LevelExample)) {
            return false;
        }
        LevelExample levelExample = (LevelExample) other;
        if (!Intrinsics.areEqual(this.said, levelExample.said)) {
            return false;
        }

        return Intrinsics.areEqual(this.out, levelExample.out);
    }

    public int hashCode() {
        // Hash folds `said` first, then `out`, using the usual multiplier of 31. It uses the same
        // two fields that `equals` compares, so equal instances always hash alike.
        return (this.said.hashCode() * 31) + this.out.hashCode();
    }

    public String toString() {
        return "LevelExample(said=" + this.said + ", out=" + this.out + ")";
    }
}
