package app.modes;

import static org.junit.Assert.*;

import com.braritec.asrkb.store.AsrSettings;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModeCatalogTest {
    private final ModeCatalog c = ModeCatalog.INSTANCE;
    /**
     * Single quotes become double quotes, so the JSON can be written inside Java strings.
     */
    private static String j(String s) { return s.replace('\'', '"'); }

    /**
     * Two modes. Only the second has a profile, is marked default and lists its own levels.
     */
    private static final String TWO = j("{'modes':[{'id':'e','name':'Eco','speed':'econom'},"
            + "{'id':'f','name':'Fast','speed':'fast','profile':'p2','default':true,"
            + "'levels':[{'id':'said'},{'id':'refined','default':true}]}]}");

    /**
     * The level is always "refined", so a test can see whether applying a mode resets it.
     */
    private AsrSettings prefs(String speed, String profile, boolean auto) {
        AsrSettings p = new AsrSettings(RuntimeEnvironment.getApplication());
        p.setModeSpeed(speed);
        if (profile == null) p.clearModeProfile(); else p.setModeProfile(profile);
        p.setAutoSelect(auto);
        p.setLevelId("refined");
        return p;
    }

    @Test
    public void parseModesNormalizesAValidPayload() {
        List<TranscriptionMode> m = c.parseModes(j(" {'v':1,'modes':["
                + "{'id':' a ','name':'A','speed':'econom','profile':null},"
                + "{'id':'b','name':'B','speed':'fast','default':true,'levels':[{'id':'said'},"
                + "{'id':'bogus'},{'id':'said','name':'X'},{'id':'refined','name':'R','default':true}]},"
                + "{'id':'c','name':'C','speed':'premium','default':true}]}"));
        // Ids are trimmed, a null profile becomes "", and a mode without levels gets the default
        // levels.
        assertEquals("a", m.get(0).getId());
        assertEquals("", m.get(0).getProfile());
        assertEquals(c.getDefaultLevels(), m.get(0).getLevels());
        // Only the first mode marked default stays default.
        assertEquals(List.of(false, true, false), List.of(m.get(0).isDefault(), m.get(1).isDefault(), m.get(2).isDefault()));
        // The unknown level and the repeated "said" are dropped. A level without a name takes its
        // id as the name.
        assertEquals(List.of(new PolishLevel("said", "said", "", false), new PolishLevel("refined", "R", "", true)),
                m.get(1).getLevels());
        // When no mode is marked default, the first one is.
        assertTrue(c.parseModes(TWO.replace("\"default\":true,", "")).get(0).isDefault());
    }

    @Test
    public void parseModesRejectsInvalidOrEmptyPayloads() {
        String ok = "{'id':'a','name':'A','speed':'fast'}";
        // Rejected: blank or non-JSON text, no modes, version 2, a non-object entry, a speed in
        // other case, or a blank name. One bad entry rejects the whole payload.
        for (String bad : new String[]{"", "  ", "nope", "{}", "{'modes':[]}",
                "{'v':2,'modes':[" + ok + "]}", "{'modes':[" + ok + ",1]}",
                "{'modes':[" + ok.replace("fast", "Fast") + "]}", "{'modes':[" + ok.replace("'A'", "' '") + "]}"}) {
            assertNull(bad, c.parseModes(j(bad)));
        }
    }

    @Test
    public void storeModesSavesOnlyValidPayloadsAndAppliesTheDefaultMode() {
        AsrSettings p = prefs("premium", null, true);
        // A rejected payload changes nothing that is stored.
        assertNull(c.storeModes(p, "{}", "ru"));
        assertEquals("", p.getModesRaw());
        assertEquals(2, c.storeModes(p, TWO, "ru").size());
        assertEquals(TWO, p.getModesRaw());
        assertEquals("ru", p.getModesLang());
        // Storing applies the default mode: its speed, with the level cleared.
        assertEquals("fast", p.getModeSpeed());
        assertEquals("", p.getLevelId());
        // A null language keeps the stored one.
        c.storeModes(p, TWO, null);
        assertEquals("ru", p.getModesLang());
    }

    @Test
    public void applyActiveModeKeepsOrReplacesPrefsByMatchAndProfile() {
        List<TranscriptionMode> modes = c.parseModes(TWO);
        AsrSettings p = prefs("econom", null, true);
        assertTrue(c.applyActiveMode(modes, p));
        assertEquals("", p.getLevelId());

        p = prefs("fast", "p2", true);
        // Speed and profile already match a mode, so nothing changes and the level stays.
        assertFalse(c.applyActiveMode(modes, p));
        assertEquals("refined", p.getLevelId());

        p = prefs("premium", "p2", true);
        // A speed that matches no mode is replaced by "fast", and the level is kept.
        assertTrue(c.applyActiveMode(modes, p));
        assertEquals("fast", p.getModeSpeed());
        assertEquals("refined", p.getLevelId());

        p = prefs("premium", null, false);
        // With auto-select off, the profile stays cleared.
        assertTrue(c.applyActiveMode(modes, p));
        assertFalse(p.hasModeProfile());
        assertEquals("refined", p.getLevelId());
    }

    @Test
    public void levelsFollowTheActiveMode() {
        List<TranscriptionMode> modes = c.parseModes(TWO);
        AsrSettings fast = prefs("fast", "p2", true);
        fast.setLevelId("said");
        // A level the mode offers is kept. A level it lacks gives the mode's default. With no
        // modes, the stored level stands.
        assertEquals("said", c.resolveLevelId(modes, fast));
        fast.setLevelId("clean");
        assertEquals("refined", c.resolveLevelId(modes, fast));
        assertEquals("clean", c.resolveLevelId(Collections.emptyList(), fast));

        AsrSettings eco = prefs("econom", null, true);
        assertNull(c.findModeForLevel(modes, eco, "clean"));
        // The first part of the result is the same mode object from the list.
        assertSame(modes.get(1), c.findModeForLevel(modes, eco, "said").getFirst());
    }

    @Test
    public void buildModesUrlNormalizesBaseAndLang() {
        // ws and wss become http and https in any case. Spaces, path and query are dropped. A
        // blank language adds no parameter.
        assertEquals("https://h/v2/modes", c.buildModesUrl(" WSS://h/v2/live/?x=1 ", null));
        assertEquals("http://h/v2/modes", c.buildModesUrl("ws://h/live", "  "));
        assertEquals("https://h/v2/modes?lang=ru", c.buildModesUrl("https://h/", "ru"));
    }
}
