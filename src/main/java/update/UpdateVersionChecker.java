/*
 * Decides whether an APK file name carries a version that is not newer than the installed one. The
 * version is cut from names of the form bibi-keyboard-<version>.apk, split on dots into integers
 * and compared part by part, with missing parts counted as zero. Names that are not APKs and a
 * blank installed version give false; APK names without that form give true.
 */
package update;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import kotlin.collections.CollectionsKt;

/**
 * Eto takaja tehnika proverki, kakuju versiju dlja obnovlenija ustanavlivat, a kakuju net.
 */
public final class UpdateVersionChecker {

    public static final UpdateVersionChecker INSTANCE = new UpdateVersionChecker();

    private static final Regex APK_NAME_PATTERN =
        new Regex("^bibi-keyboard-(.+)\\.apk$");

    private UpdateVersionChecker() {}

    /**
     * true, esli versija v imeni APK ne novee ustanovlennoj ili imja ne soderzhit versii;
     * false dlja ne-APK i pri pustoj ustanovlennoj versii.
     */
    public boolean isApkNotNewer(final String fileName, final String installedVersion) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(installedVersion, "installedVersion");

        // The check is case-sensitive, so "x.APK" returns false here.
        if (!kotlin.text.StringsKt.endsWith(fileName, ".apk", /*ignoreCase*/ false)) {
            return false;
        }
        final MatchResult match = APK_NAME_PATTERN.matchEntire(fileName);
        if (match != null) {
            // Group 0 is the whole name; group 1 is the captured version text.
            final List list = match.getGroupValues();
            final String version = list == null ? null : (String) list.get(1);
            if (version != null) {
                if (kotlin.text.StringsKt.isBlank(installedVersion)) {
                    return false;
                }
                // Example: "bibi-keyboard-1.10.apk" against "1.9" parses to [1,10] and [1,9]; 10 >
                // 9 gives 1, so the result is false because the APK is newer.
                return compareVersions(version, installedVersion) <= 0;
            }
        }
        // Reached for names that end in .apk but do not match the pattern.
        return true;
    }

    /** @return -1 esli left < right, 0 esli ravny, 1 esli left > right */
    private int compareVersions(final String left, final String right) {
        final List l = parseVersionParts(left);
        final List r = parseVersionParts(right);
        final Integer zero = 0;
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal.
        final int maxLen = Math.max(l.size(), r.size());
        for (int i = 0; i < maxLen; i++) {
            final int lv = ((Number) (i >= 0 && i < l.size() ? l.get(i) : zero)).intValue();
            final int rv = ((Number) (i >= 0 && i < r.size() ? r.get(i) : zero)).intValue();
            // The first part that differs decides; Intrinsics.compare yields -1 or 1 here.
            if (lv != rv) return Intrinsics.compare(lv, rv);
        }
        return 0;
    }

    /** Chasti versii cherez tochku; v kazhdoj beretsja nachal'nyj blok cifr (inache 0). */
    private static List parseVersionParts(final String version) {
        final Iterable pieces =
            kotlin.text.StringsKt.split(version, new String[]{"."}, /*ignoreCase*/ false, /*limit*/ 0);
        final ArrayList parts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pieces, 10));
        for (String piece : (Iterable<String>) pieces) {
            final int length = piece.length();
            int value = 0;
            for (int i = 0; i < length; i++) {
                // Keeps only the leading digits: "3rc1" becomes "3".
                if (!Character.isDigit(piece.charAt(i))) {
                    piece = piece.substring(0, i);
                    break;
                }
            }
            // An empty prefix, as in "rc", or digits too large for an int parse to null and leave
            // the part at 0.
            final Integer parsed = kotlin.text.StringsKt.toIntOrNull(piece);
            if (parsed != null) {
                value = parsed;
            }
            parts.add(value);
        }
        return parts;
    }
}
