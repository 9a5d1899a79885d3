/*
 * Checks the main menu: it shows the mode row and the English theme names. The language selector's
 * next button switches to Portuguese and stores that choice, and a tap on the piece-count bar
 * stores and shows a new count.
 */
package app.jigsaw.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

import org.junit.Test;

import app.core.GameTest;
import app.model.Language;
import app.model.PieceCount;
import app.photo.LanguageSelector;
import app.photo.LevelSelector;
import app.photo.ModeRow;

public class MenuTest extends GameTest {

    @Test
    public void theMenuListsTheThemes() {
        startToMenu();
        assertNotNull(run.find(ModeRow.class, r -> true));
        assertNotNull(label("Airplanes"));
        assertNotNull(label("Waterfalls"));
    }

    @Test
    public void anotherLanguageChangesTheMenuTexts() {
        startToMenu();
        LanguageSelector selector = run.find(LanguageSelector.class, s -> true);
        Button next = null;
        // The last Button among the selector's children is taken as the next arrow. One step from
        // the starting language must reach PT.
        for (Actor child : selector.getChildren()) {
            if (child instanceof Button) {
                next = (Button) child;
            }
        }
        run.tap(next);
        settle(30);
        assertEquals(Language.PT, game.language);
        assertNotNull(label("Aviões"));
        assertEquals(Language.PT, game.settingsStore.getLastSelectedLanguage());
    }

    @Test
    public void aPieceCountChosenOnTheBarIsStoredAndShown() {
        startToMenu();
        PieceCount before = game.settingsStore.getNumberOfPieces();
        LevelSelector bar = run.find(LevelSelector.class, s -> true);
        Group track = null;
        // The track is the first child Group that has listeners and is not a Button.
        for (Actor child : bar.getChildren()) {
            if (track == null && child instanceof Group && !(child instanceof Button) && child.getListeners().size > 0) {
                track = (Group) child;
            }
        }
        // A tap at 90% of the track's width picks a count near the top of the range, which must
        // differ from the stored one.
        run.tap(track, 0.9f, 0.5f);
        settle(10);
        PieceCount chosen = game.settingsStore.getNumberOfPieces();
        assertNotEquals(before, chosen);
        assertEquals(chosen, game.pictureSize);
        assertTrue(label("" + chosen.pieceCount) != null);
    }
}
