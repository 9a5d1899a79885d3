/*
 * Tests Language.matchesLocale on locale strings. Two-letter languages match on the language part,
 * including "in" for ID, while a one-letter string or null fails. Chinese is split by region or
 * script tag, and a bare "zh" counts as traditional.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How the system locale picks the game's language on a first run. */
public class LanguageTest {

    @Test
    public void twoLetterLanguagesMatchOnTheLanguagePart() {
        assertTrue(Language.PT.matchesLocale("pt_BR"));
        assertTrue(Language.ID.matchesLocale("in"));
        assertFalse(Language.DE.matchesLocale("d"));
        assertFalse(Language.DE.matchesLocale(null));
    }

    @Test
    public void chineseScriptsFollowTheRegionOrScriptTag() {
        assertTrue(Language.ZH_SIMPLIFIED.matchesLocale("zh_CN"));
        assertTrue(Language.ZH_SIMPLIFIED.matchesLocale("zh-Hans"));
        assertFalse(Language.ZH_TRADITIONAL.matchesLocale("zh_CN"));
        assertTrue(Language.ZH_TRADITIONAL.matchesLocale("zh_TW"));
        assertTrue(Language.ZH_TRADITIONAL.matchesLocale("zh"));
    }
}
