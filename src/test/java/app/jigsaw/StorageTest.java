/*
 * Checks that the game's SQL storage survives a freshly built DatabaseManager: preferences, a
 * saved match, best times, the photo catalogue, and a restore from backup. Each test first starts
 * the app to the theme menu.
 */
package app.jigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;

import java.sql.Connection;

import org.junit.Test;

import app.core.GameTest;
import app.data.PuzzleState;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.util.ActorUtils;

public class StorageTest extends GameTest {

    @Test
    public void preferencesMatchesAndBestTimesSurviveReopening() {
        startToMenu();
        game.photoManager.putLong("test_long", 42);
        game.photoManager.putString("test_text", "kept");
        // Of these fields, the test reads back only the token, the played time 77 and the y
        // positions.
        PuzzleState state = new PuzzleState(2, PhotoCategory.AIRPLANES_01, PieceCount.PIECES_0016, true, 0, 77, "token",
                "001002", "003004", "1", "04", "005", 9, 1234, 3, null, 5);
        game.photoManager.saveMatch(state);
        game.photoManager.saveFinishedMatch(3, PhotoCategory.AIRPLANES_01, PieceCount.PIECES_0016, false, 95);
        game.photoManager.saveFinishedMatch(3, PhotoCategory.AIRPLANES_01, PieceCount.PIECES_0016, false, 120);

        // A new DatabaseManager reads what the first one wrote.
        DatabaseManager reopened = new DatabaseManager(game);
        assertEquals(42, reopened.getPrefLong("test_long", 0));
        assertEquals("kept", reopened.getPrefString("test_text", ""));
        PuzzleState read = reopened.getMatch(2, PhotoCategory.AIRPLANES_01, PieceCount.PIECES_0016, true);
        assertEquals("token", read.matchToken);
        assertEquals(77, read.timePlayed);
        assertEquals("003004", read.piecesPosY);
        // 95, not 120: the faster time is kept even though 120 was saved after it.
        assertEquals(95, reopened.getOrCreatePhotoInfo(3, PieceCount.PIECES_0016, false).elapsedTime);
    }

    @Test
    public void theCatalogueIsBuiltFromTheShippedFiles() {
        startToMenu();
        assertEquals(3, game.photoManager.getPhotoCount(PhotoCategory.BEACHES_02));
        assertEquals("Beaches 2-1", game.photoManager.getPhotoList(PhotoCategory.BEACHES_02).get(0).title);
    }

    @Test
    public void aBackupIsTakenAndRestoredWhenTheLiveDatabaseLosesItsRows() throws Exception {
        startToMenu();
        game.photoManager.saveFinishedMatch(4, PhotoCategory.AIRPLANES_01, PieceCount.PIECES_0025, false, 61);
        // Saving a finished match also writes backup number 1.
        assertTrue(ActorUtils.getBackupFile(1).exists());
        assertTrue(new FileHandle(ActorUtils.getDynamicDbFile()).exists());

        try (Connection connection = game.platform.createDynamicDatabase().openConnection(true, false)) {
            // Empties the finished matches in the live database directly, without the game's
            // managers.
            connection.createStatement().executeUpdate("DELETE FROM finished_match");
        }
        // Initializing a new manager finds the rows gone and restores them from the backup, so the
        // time 61 reads back.
        new DatabaseManager(game).initialize();
        assertEquals(61, new DatabaseManager(game).getOrCreatePhotoInfo(4, PieceCount.PIECES_0025, false).elapsedTime);
    }
}
