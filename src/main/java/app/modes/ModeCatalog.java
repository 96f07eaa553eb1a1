package app.modes;

import android.content.Context;

import com.braritec.asrkb.store.AsrSettings;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.braritec.asrkb.R;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.text.StringsKt;

/**
 * Mode catalog utilities: parsing the backend modes payload, built-in
 * defaults and helpers for picking the active mode and polish level.
 */
public final class ModeCatalog {

    public static final ModeCatalog INSTANCE = new ModeCatalog();

    private static final Set<String> speeds = SetsKt.setOf("econom", "fast", "premium");
    private static final Set<String> levelIds = AsrSettings.Companion.getLevelIds();
    private static final List<PolishLevel> defaultLevels =
            CollectionsKt.listOf(new PolishLevel("clean", "Clean", "", true));
    private ModeCatalog() {
    }

    /**
     * Parse `body` as a modes payload; when valid, store it (and `lang` when
     * given) in prefs and apply the active mode. Returns the parsed modes or
     * null when the payload is invalid.
     */
    public List<TranscriptionMode> storeModes(AsrSettings prefs, String body, String lang) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(body, "body");
        List<TranscriptionMode> modes = parseModes(body);
        if (modes == null) {
            return null;
        }
        // The raw text is stored only after it parses, so the cache never holds a payload that
        // parseModes rejects.
        prefs.setModesRaw(body);
        if (lang != null) {
            prefs.setModesLang(lang);
        }
        // Failures while applying the active mode are swallowed so the valid modes are still
        // returned and kept in the cache.
        try {
            applyActiveMode(modes, prefs);
        } catch (Throwable ignored) {
        }
        return modes;
    }

    /**
     * Return the static list of transcription modes used as built-in
     * defaults when the backend modes response is absent or invalid.
     */
    public List<TranscriptionMode> defaultModes(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return CollectionsKt.listOf(

                new TranscriptionMode("m1",
                        "econom",
                        "",
                        context.getString(R.string.economModeTitle),
                        context.getString(R.string.economModeDesc),
                        false,
                        null,
                        null,
                        null,
                        448,
                        null
                ),
                new TranscriptionMode(
                        "m2",
                        "fast",
                        "p2",
                        context.getString(R.string.fastModeTitle),
                        context.getString(R.string.fastModeDesc),
                        true,
                        null,
                        null,
                        null,
                        448,
                        null
                )
        );
    }

    /**
     * Load modes from prefs cache (if present and valid) or fall
     * back to `defaultModes(context)`.
     */
    public List<TranscriptionMode> loadModes(Context context, AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        List<TranscriptionMode> cached = null;
        try {
            cached = parseModes(prefs.getModesRaw());
        } catch (Throwable ignored) {
        }
        // An empty cached list is treated like no cache and falls back to the built-in defaults.
        if (cached != null && cached.isEmpty() == false) return cached;
        return defaultModes(context);
    }

    /**
     * Bring the prefs in line with the provided modes. Returns true when
     * the prefs were changed.
     */
    public boolean applyActiveMode(List<TranscriptionMode> modes, AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        if (modes.isEmpty()) return false;
        ArrayList<TranscriptionMode> matches = new ArrayList<>();
        for (TranscriptionMode m : modes) {
            if (m.matchesPrefs(prefs)) matches.add(m);
        }
        // A mode already matches the prefs; with auto-select on and none of the matches tied to a
        // profile, only the level override is cleared.
        if (!matches.isEmpty()) {
            if (prefs.isAutoSelect()) {
                boolean hasProfileScoped = false;
                if (!matches.isEmpty()) {
                    for (TranscriptionMode m : matches) {
                        if (m.getProfile().length() > 0) { hasProfileScoped = true; break; }
                    }
                }
                if (!hasProfileScoped) {
                    prefs.clearLevelOverride();
                    return true;
                }
            }
            // Also reached when a profile-scoped mode matches, leaving the prefs untouched.
            return false;
        }
        if (prefs.isAutoSelect()) {

            boolean profileMatched = false;
            if (!modes.isEmpty()) {
                for (TranscriptionMode m : modes) {
                    // Blank profiles are skipped so an empty profile id in prefs cannot count as a
                    // match.
                    if (m.getProfile().length() > 0 && Intrinsics.areEqual(m.getProfile(), prefs.getModeProfile())) {
                        profileMatched = true;
                        break;
                    }
                }
            }
            if (profileMatched) {
                modes.get(findDefaultIndex(modes)).applyToPrefs(prefs, false);
                return true;
            }

            // No mode is tied to the current profile, so the override is dropped before the
            // default mode is applied below.
            prefs.clearLevelOverride();
        }
        modes.get(findDefaultIndex(modes)).applyToPrefs(prefs, false);
        return true;
    }

    /** Get default levels used as a fallback when none are provided. */
    public List<PolishLevel> getDefaultLevels() {
        return defaultLevels;
    }

    /**
     * Return the current language code based on the first locale of the
     * resource configuration; falls back to "en" when it is unavailable.
     */
    public String currentLanguage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Locale loc = null;
        try {
            loc = context.getResources().getConfiguration().getLocales().get(0);
        } catch (Throwable ignored) {
        }
        return languageCode(loc);
    }

    /**
     * Map a Locale to a short language code used by
     * the mode backend ("ru" or "en").
     */
    public String languageCode(Locale loc) {
        String code = loc == null ? null : loc.getLanguage();
        // Compared ignoring case; every other language, and a null locale, maps to "en".
        if (StringsKt.equals(code, "ru", true)) return "ru";
        return "en";
    }

    /**
     * Find the index of the mode that should be treated as the
     * default (marked as default) or 0 when none is set.
     */
    public int findDefaultIndex(List<TranscriptionMode> modes) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        int idx = -1;
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i).isDefault()) { idx = i; break; }
        }
        // Returns 0 for an empty list too, so callers must check for an empty list before
        // indexing.
        return idx >= 0 ? idx : 0;
    }

    /**
     * Return the effective polish level id for a backend mode list +
     * prefs: the saved level when the active mode (per `findActiveIndex`)
     * has it, else the mode's default level, else its first level.
     */
    public String resolveLevelId(List<TranscriptionMode> modes, AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        List<PolishLevel> levels;
        if (modes.isEmpty()) {
            levels = defaultLevels;
        } else {
            // Safe to index because the empty case is handled above and findActiveIndex falls back
            // to the default index.
            TranscriptionMode active = modes.get(findActiveIndex(modes, prefs));
            levels = active.getLevels();
        }
        String saved = prefs.getLevelId();
        PolishLevel exact = null;
        for (PolishLevel l : levels) {
            if (Intrinsics.areEqual(l.getId(), saved)) { exact = l; break; }
        }
        if (exact != null) return exact.getId();
        PolishLevel def = null;
        for (PolishLevel l : levels) {
            if (l.isDefault()) { def = l; break; }
        }
        // Levels are never empty here: parsed modes and defaultLevels always hold at least one, so
        // the first element exists.
        if (def == null) def = CollectionsKt.first(levels);
        return def.getId();
    }

    /**
     * Find the `index` for the provided `prefs` by looking for a mode that
     * matches the prefs. Falls back to the default mode.
     */
    public int findActiveIndex(List<TranscriptionMode> modes, AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i).matchesPrefs(prefs)) return i;
        }
        return findDefaultIndex(modes);
    }

    /** Convert mode list into a string[] of titles. */
    public String[] toKeyArray(List<TranscriptionMode> modes) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        ArrayList<String> out = new ArrayList<>(modes.size());
        for (TranscriptionMode m : modes) out.add(m.getTitle());
        return out.toArray(new String[0]);
    }

    /**
     * Build a modes endpoint URL from the provided `base`. Accepts http(s),
     * ws(s) or already-correct URLs.
     * Optionally append `?lang=<code>` when `lang` is provided.
     */
    public String buildModesUrl(String base, String lang) {
        Intrinsics.checkNotNullParameter(base, "base");
        String u = StringsKt.trim(base).toString();
        // Drops any query string before the path suffixes are checked.
        u = StringsKt.substringBefore(u, '?', u);
        u = StringsKt.trimEnd(u, '/');
        u = StringsKt.removeSuffix(u, "/v2/live");
        u = StringsKt.removeSuffix(u, "/live");
        // Scheme matching ignores case; the substring offsets are the lengths of "wss:/" and
        // "ws:/" plus one, keeping the "//".
        if (StringsKt.startsWith(u, "wss://", true)) {
            u = "https://" + u.substring(6);
        } else if (StringsKt.startsWith(u, "ws://", true)) {
            u = "http://" + u.substring(5);
        }
        // A blank lang is treated like null, so no empty "lang=" parameter is added; lang is
        // appended as-is, without encoding.
        if (lang == null || StringsKt.isBlank(lang)) {
            return u + "/v2/modes";
        }
        return u + "/v2/modes?lang=" + lang;
    }

    /** Current polish-level id for prefs based on the cached modes list (or `clean` when empty). */
    public String resolveCurrentLevelId(AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        List<TranscriptionMode> modes = null;
        try { modes = parseModes(prefs.getModesRaw()); } catch (Throwable ignored) { }
        // An unreadable or invalid cache resolves against defaultLevels, giving "clean" unless the
        // saved level is "clean" anyway.
        return resolveLevelId(modes != null ? modes : CollectionsKt.emptyList(), prefs);
    }

    /**
     * Manual level picker shortcut: when `requested` and `current` level ids are
     * both non-blank and different, returns the trimmed `current`; otherwise `null`.
     */
    public String pickDifferent(String requested, String current) {
        Intrinsics.checkNotNullParameter(requested, "requested");
        Intrinsics.checkNotNullParameter(current, "current");
        String req = StringsKt.trim(requested).toString();
        String cur = StringsKt.trim(current).toString();
        // Both values are compared after trimming, so ids that differ only in surrounding spaces
        // count as equal.
        if (req.length() == 0 || cur.length() == 0 || Intrinsics.areEqual(req, cur)) return null;
        return cur;
    }

    /**
     * When level `id` is not offered by the active mode, returns the first mode
     * that has it paired with that level; otherwise `null`.
     */
    public Pair<TranscriptionMode, PolishLevel> findModeForLevel(List<TranscriptionMode> modes, AsrSettings prefs, String id) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(id, "id");
        if (modes.isEmpty()) return null;
        List<PolishLevel> activeLevels = modes.get(findActiveIndex(modes, prefs)).getLevels();
        for (PolishLevel l : activeLevels) {
            // The level is already on the active mode, so no mode switch is needed.
            if (Intrinsics.areEqual(l.getId(), id)) return null;
        }
        for (TranscriptionMode m : modes) {
            for (PolishLevel l : m.getLevels()) {
                if (Intrinsics.areEqual(l.getId(), id)) return TuplesKt.to(m, l);
            }
        }
        return null;
    }

    /** Levels of the active mode when it offers more than one, else an empty list. */
    public List<PolishLevel> levelsForActive(List<TranscriptionMode> modes, AsrSettings prefs) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        if (modes.isEmpty()) return CollectionsKt.emptyList();
        TranscriptionMode active = modes.get(findActiveIndex(modes, prefs));
        List<PolishLevel> levels = active.getLevels();
        // A single level offers no choice, so it is returned as an empty list.
        return levels.size() > 1 ? levels : CollectionsKt.emptyList();
    }

    private static final Sequence toLevelSequence(TranscriptionMode m) {     return CollectionsKt.asSequence(m.getLevels());
    }

    /** "Describe the levels" text for the mode (from the catalog only). */
    public String levelsAboutText(TranscriptionMode mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        List<PolishLevel> sorted = mode.getLevels();
        // Modes with fewer than two levels get no level description at all, even when
        // "levels_about" is set.
        if (sorted.size() < 2) return "";
        // The catalog's own "levels_about" text takes priority over the text built from each
        // level's description.
        if (mode.getLevelsAbout().length() > 0) return mode.getLevelsAbout();
        // Fallback: one paragraph per level that has a description.
        List<PolishLevel> described = new ArrayList<>();
        for (PolishLevel l : sorted) if (l.getDesc().length() > 0) described.add(l);
        return CollectionsKt.joinToString(described, "\n\n", "", "", -1, "...",

                h -> describeLevel(h));
    }

    private static final CharSequence describeLevel(PolishLevel l) {
        return l.getTitle() + " — " + l.getDesc();
    }

    /** Find a level's name in any mode by id. */
    public String findLevelName(List<TranscriptionMode> modes, String id) {
        Intrinsics.checkNotNullParameter(modes, "modes");
        Intrinsics.checkNotNullParameter(id, "id");
        Iterator levels = SequencesKt.flatMap(CollectionsKt.asSequence(modes),

                h -> toLevelSequence(h)).iterator();
        while (levels.hasNext()) {
            PolishLevel lvl = (PolishLevel) levels.next();
            if (Intrinsics.areEqual(lvl.getId(), id)) return lvl.getTitle();
        }
        return null;
    }

    /**
     * Parse and validate a modes payload; returns a normalized list or null when
     * the payload fails strict validation. Rules:
     *  - Optional top-level `v` integer must be 1
     *  - Must contain `modes` array with at least one entry
     *  - Each entry id/name must be non-empty; speed must be one of econom/fast/premium
     *  - Exactly one mode ends up with `default: true` (first marker wins, else the first mode)
     */
    public List<TranscriptionMode> parseModes(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String js = StringsKt.trim(raw).toString();
        if (js.length() == 0) return null;
        try {
            JSONObject root = new JSONObject(js);
            // A missing "v" is treated as version 1; any other value, including 0, rejects the
            // whole payload.
            int v = root.optInt("v", 1);
            if (v != 1) return null;
            JSONArray arr = root.optJSONArray("modes");
            if (arr == null) return null;
            if (arr.length() == 0) return null;
            ArrayList<TranscriptionMode> out = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // A single non-object entry rejects the whole payload rather than skipping it,
                // unlike levels and examples, which skip bad entries.
                if (o == null) return null;
                String id = StringsKt.trim(o.optString("id")).toString();
                String name = StringsKt.trim(o.optString("name")).toString();
                String speed = StringsKt.trim(o.optString("speed")).toString();
                // Speed must match the set exactly after trimming, so "Fast" or "FAST" rejects the
                // payload.
                if (id.length() == 0 || name.length() == 0 || !speeds.contains(speed)) return null;
                // An explicit JSON null becomes an empty string here; without the isNull check it
                // would read as the text "null".
                String profile = o.isNull("profile")
                        ? ""
                        : StringsKt.trim(o.optString("profile")).toString();
                String desc = o.isNull("desc")
                        ? ""
                        : StringsKt.trim(o.optString("desc")).toString();
                boolean def = o.optBoolean("default", false);
                List<PolishLevel> levels = parseLevels(o.optJSONArray("levels"));
                String levelsAbout = "";
                if (!o.isNull("levels_about")) {
                    levelsAbout = StringsKt.trim(o.optString("levels_about")).toString();
                }
                List<LevelExample> examples = parseExamples(o.optJSONArray("examples"));
                out.add(new TranscriptionMode(id, speed, profile, name, desc, def, levels, levelsAbout, examples));
            }
            // Only the first entry with "default": true keeps the flag; later markers are cleared,
            // so findDefaultIndex on a parsed list always lands on exactly one mode. With flags
            // [false, true, true] the result is [false, true, false].
            int defIdx = -1;
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).isDefault()) { defIdx = i; break; }
            }
            if (defIdx < 0) defIdx = 0;
            List<TranscriptionMode> normalized = new ArrayList<>(out.size());
            int i = 0;
            for (TranscriptionMode m : out) {
                boolean shouldBeDefault = (i == defIdx);
                // Entries are copied only when their flag has to change, so modes that already
                // carry the right flag are passed through unchanged.
                if (m.isDefault() != shouldBeDefault) {
                    m = m.copy(m.getId(), m.getSpeed(), m.getProfile(), m.getTitle(), m.getDesc(),
                            shouldBeDefault, m.getLevels(), m.getLevelsAbout(), m.getExamples());
                }
                normalized.add(m);
                i++;
            }
            return normalized;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private List<PolishLevel> parseLevels(JSONArray arr) {
        // A missing "levels" array and an array with no usable entries both fall back to the
        // single "clean" level, so every parsed mode offers at least one level.
        if (arr == null) return defaultLevels;
        ArrayList<PolishLevel> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String id = StringsKt.trim(o.optString("id")).toString();
            // Ids outside the known level set are dropped silently instead of rejecting the mode.
            if (!levelIds.contains(id)) continue;
            boolean dup = false;
            for (PolishLevel e : out) {
                if (Intrinsics.areEqual(e.getId(), id)) { dup = true; break; }
            }
            // For a repeated id only the first occurrence is kept, along with its name,
            // description and default flag.
            if (dup) continue;
            String name = o.isNull("name") ? "" : StringsKt.trim(o.optString("name")).toString();
            // A blank name falls back to the id, so a level always has something to show.
            if (name.length() == 0) name = id;
            String desc = o.isNull("desc") ? "" : StringsKt.trim(o.optString("desc")).toString();
            boolean def = o.optBoolean("default", false);
            out.add(new PolishLevel(id, name, desc, def));
        }
        if (out.isEmpty()) return defaultLevels;
        // Normalize the default flags the same way modes do: first marker wins.
        int defIdx = -1;
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).isDefault()) { defIdx = i; break; }
        }
        if (defIdx < 0) defIdx = 0;
        ArrayList<PolishLevel> normalized = new ArrayList<>(out.size());
        int i = 0;
        for (PolishLevel l : out) {
            boolean shouldBeDefault = (i == defIdx);
            if (l.isDefault() != shouldBeDefault) {
                l = l.copy(l.getId(), l.getTitle(), l.getDesc(), shouldBeDefault);
            }
            normalized.add(l);
            i++;
        }
        return normalized;
    }

    private List<LevelExample> parseExamples(JSONArray arr) {
        if (arr == null) return CollectionsKt.emptyList();
        ArrayList<LevelExample> out = new ArrayList<>();
        // Stops after 6 accepted examples; skipped entries do not count toward the limit.
        for (int i = 0; i < arr.length() && out.size() < 6; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String said = o.isNull("said") ? "" : StringsKt.trim(o.optString("said")).toString();
            JSONObject outs = o.optJSONObject("out");
            if (outs == null) continue;
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            Iterator<String> keys = outs.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Output keys that are not known level ids, null, or blank after trimming are
                // dropped; insertion order follows the JSON key order.
                if (!levelIds.contains(k)) continue;
                if (outs.isNull(k)) continue;
                String val = StringsKt.trim(outs.optString(k)).toString();
                if (val.length() > 0) map.put(k, val);
            }
            // An example needs both a non-blank "said" and at least one usable output to be kept.
            if (said.length() == 0 || map.isEmpty()) continue;
            out.add(new LevelExample(said, map));
        }
        return out;
    }

    /**
     * Pick up to 6 example pairs from the mode's cached examples (or from
     * `builtIn` when the mode has none) that cover at least two of the
     * mode's levels. Returns an empty list when the mode has fewer than two levels.
     */
    public List<LevelExample> matchExamples(TranscriptionMode mode, List<LevelExample> builtIn) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(builtIn, "builtIn");
        List<PolishLevel> sorted = mode.getLevels();
        if (sorted.size() < 2) return CollectionsKt.emptyList();
        List<LevelExample> source = mode.getExamples();
        if (source.isEmpty()) {
            source = builtIn;
        }
        List<String> levelIds = new ArrayList<>();
        for (PolishLevel l : sorted) levelIds.add(l.getId());
        Collection<LevelExample> picked = new ArrayList<>();
        for (LevelExample p : source) {
            int overlap = 0;
            if (!levelIds.isEmpty()) {
                // overlap counts how many of the mode's level ids this example has outputs for;
                // the call inside the condition only runs if the counter wraps negative.
                for (String id : levelIds) if (p.getOut().containsKey(id) && ++overlap < 0) CollectionsKt.throwCountOverflow();
            }
            // An example that covers only one level cannot show a difference between levels, so at
            // least two are required.
            if (overlap >= 2) picked.add(p);
        }
        // Keeps the first 6 matches in source order.
        return CollectionsKt.take(picked, 6);
    }

}
