package update;

import e4.r_2;

import java.util.ArrayList;
import java.util.List;

import m4.l_2;
import m4.p_2;

import q3.q_2;

/**
 * Eto takaja tehnika proverki, kakuju versiju dlja obnovlenija ustanavlivat, a kakuju net.
 */
public final class UpdateVersionChecker {

    public static final UpdateVersionChecker INSTANCE = new UpdateVersionChecker();

    /**
     * Group 1 captures everything between the prefix and ".apk"; for example,
     * "bibi-keyboard-1.2.3.apk" gives "1.2.3".
     */
    private static final p_2 APK_NAME_PATTERN =
        new p_2("^bibi-keyboard-(.+)\\.apk$");

    private UpdateVersionChecker() {}

    /**
     * true, esli versija v imeni APK ne novee ustanovlennoj ili imja ne soderzhit versii;
     * false dlja ne-APK i pri pustoj ustanovlennoj versii.
     */
    public boolean isApkNotNewer(final String imyaFayla, final String ustanovlennaya) {
        r_2.e(imyaFayla, "imyaFayla");
        r_2.e(ustanovlennaya, "ustanovlennaya");

        // A name not ending in ".apk" is never judged "not newer".
        if (!m4.r_2.y(imyaFayla, ".apk", /*ignoreCase*/ false, 2, null)) {
            return false;
        }
        final l_2 match = APK_NAME_PATTERN.h(imyaFayla);
        if (match != null) {
            final List list = match.a();
            final String version = list == null ? null : (String) list.get(1);
            if (version != null) {
                // If the installed version is empty, a versioned APK is not reported as "not
                // newer".
                if (m4.r_2.g0(ustanovlennaya)) {
                    return false;
                }
                // An equal version counts as not newer, so the same build is not offered again.
                return compareVersions(version, ustanovlennaya) <= 0;
            }
        }
        // An APK name outside the pattern is treated as not newer.
        return true;
    }

    /** @return -1 esli left < right, 0 esli ravny, 1 esli left > right */
    private int compareVersions(final String left, final String right) {
        final List l = parseVersionParts(left);
        final List r = parseVersionParts(right);
        final Integer zero = 0;
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0" and "1.10" is greater
        // than "1.9".
        final int maxLen = Math.max(l.size(), r.size());
        for (int i = 0; i < maxLen; i++) {
            final int lv = ((Number) (i >= 0 && i < l.size() ? l.get(i) : zero)).intValue();
            final int rv = ((Number) (i >= 0 && i < r.size() ? r.get(i) : zero)).intValue();
            if (lv != rv) return r_2.f(lv, rv);
        }
        return 0;
    }

    /** Chasti versii cherez tochku; v kazhdoj beretsja nachal'nyj blok cifr (inache 0). */
    private static List parseVersionParts(final String version) {
        final Iterable pieces =
            m4.r_2.G0(version, new String[]{"."}, /*ignoreCase*/ false, /*limit*/ 0, 6, null);
        final ArrayList parts = new ArrayList<>(q_2.w(pieces, 10));
        for (String piece : (Iterable<String>) pieces) {
            final int length = piece.length();
            int value = 0;
            // Only the leading digits count: "3-beta" gives 3 and "rc1" gives 0.
            for (int i = 0; i < length; i++) {
                if (!Character.isDigit(piece.charAt(i))) {
                    piece = piece.substring(0, i);
                    break;
                }
            }
            // An unparsable piece, such as an empty one, leaves the value at 0.
            final Integer parsed = m4.r_2.p(piece);
            if (parsed != null) {
                value = parsed;
            }
            parts.add(value);
        }
        return parts;
    }
}
