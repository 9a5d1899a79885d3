/*
 * Tests that on a first run the game takes its language from the system locale and loads that
 * language's texts and fonts, and that a text store asked for an unknown key returns null.
 */
package app.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import app.core.GameTest;
import app.model.Language;
import app.model.PhotoCategory;

public class TextsTest extends GameTest {

    /**
     * Read as each test instance is built, before a test changes the default, so restoreLocale can
     * put it back and later tests see the real locale.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void aFirstRunTakesTheSystemLanguageAndItsTextsAndFonts() {
        Locale.setDefault(Locale.GERMANY);
        startToMenu();
        assertEquals(Language.DE, game.language);
        assertEquals("Strände", game.strings.getThemeName(PhotoCategory.BEACHES_01));
        assertEquals("45% gelöst", game.strings.getPercentSolvedText(45));
        assertNotNull(game.board.boldBigFont);
        assertNotNull(game.board.logo);
    }

    @Test
    public void aMissingKeyGivesNoText() {
        startToMenu();
        assertNull(new TextStore(Language.FR).getThemeName("NO_SUCH_THEME"));
    }
}
