/*
 * Tests the start screen and match loading; startMatch taps a labelled button and waits for the
 * loading screen, then the match. One test checks that a new board uses the chosen size and has a
 * side x side grid of pieces with sprites. Another plays past the 30-second save point, exits,
 * reopens photo 1 and resumes, expecting a piece within 3 px of where it was. The last drags and
 * taps the size and rotation controls and checks the stored settings and labels.
 */
package app.jigsaw.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.Test;

import app.core.GameTest;
import app.data.Board;
import app.data.Piece;
import app.model.PieceCount;
import app.model.ScreenId;
import app.photo.PuzzleTile;
import app.slider.OptionSlider;
import app.ui.SlidingBallGroup;

public class StartPuzzleTest extends GameTest {

    private void startMatch(String button) {
        run.tap(label(button));
        // Loading must begin within 20 frames, and the match then gets up to 1000 frames to build
        // its pieces.
        run.until(ScreenId.NEW_LOADING_MATCH, 20);
        run.until(ScreenId.MATCH, 1000);
        settle(20);
    }

    @Test
    public void aNewPuzzleHasOnePiecePerCellAndOpensTheMatch() {
        startToMenu();
        openStartScreen();
        startMatch(game.strings.getStartMatchButton());
        Board board = game.settings.board;
        assertEquals(game.pictureSize, board.texture);
        assertEquals(game.pictureSize.side, board.grid.length);
        for (Piece[] row : board.grid) {
            assertEquals(game.pictureSize.side, row.length);
            for (Piece piece : row) {
                assertNotNull(piece.group.getSprite());
            }
        }
    }

    @Test
    public void aSavedMatchContinuesWithItsPiecesWhereTheyWere() {
        startToMenu();
        openStartScreen();
        Texture preview = game.board.bigPhotoTexture;
        startMatch(game.strings.getStartMatchButton());
        // Waits up to 60 settles for the opening scatter to end, which clears settings.started.
        for (int i = 0; i < 60 && game.settings.started; i++) {
            settle(10);
        }
        // half a minute of play: a match is kept from 30 seconds on
        run.frames(2000);
        // The piece in grid cell [1][2] is remembered by position, so the resumed board can be
        // compared against it.
        Piece piece = game.settings.board.grid[1][2];
        float x = piece.posX, y = piece.posY;
        run.back();
        settle(10);
        run.tap(label(game.strings.getMatchPausedExitMatch()));
        run.until(ScreenId.NEW_START_MATCH, 50);
        // the photo's texture was let go when the screen loaded the photo again
        assertEquals(0, preview.getTextureObjectHandle());
        run.back();
        run.until(ScreenId.SELECT_PHOTOS, 50);
        settle(40);
        run.tap(run.find(PuzzleTile.class, t -> t.index == 1));
        run.until(ScreenId.NEW_START_MATCH, 50);
        settle(40);
        startMatch(game.strings.getMatchPausedResumeMatch());
        Piece again = game.settings.board.grid[1][2];
        // A tolerance of 3 pixels allows small shifts between the saved and the restored
        // positions.
        assertEquals(x, again.posX, 3f);
        assertEquals(y, again.posY, 3f);
    }

    @Test
    public void theChosenPieceCountAndRotationAreStored() {
        startToMenu();
        openStartScreen();
        boolean rotation = game.settingsStore.isPieceRotation();
        // The size row is the OptionSlider holding a label with the pieces title. Its track is the
        // first Group inside it that has a listener.
        OptionSlider sizeRow = run.find(OptionSlider.class, r -> run.findIn(r, Label.class,
                l -> l.getText().toString().equals(game.strings.getStartPuzzlePiecesTitle())) != null);
        Group track = run.findIn(sizeRow, Group.class, g -> g.getListeners().size > 0);
        // held still for a second before letting go
        run.drag(track, 0.1f, 0.95f, 0.5f, 20, 60);
        settle(5);
        assertEquals(PieceCount.PIECES_1936, game.settingsStore.getNumberOfPieces());
        OptionSlider rotateRow = run.find(OptionSlider.class, r -> run.findIn(r, SlidingBallGroup.class, t -> true) != null);
        run.tap(run.findIn(rotateRow, SlidingBallGroup.class, t -> true));
        settle(5);
        assertEquals(!rotation, game.settingsStore.isPieceRotation());
        assertEquals(game.strings.getRotationOnOff(!rotation), rotateRow.subtitleLabel.getText().toString());
        // the ball let go left of the middle of its track turns rotation off
        run.drag(run.findIn(rotateRow, SlidingBallGroup.class, t -> true), 0.8f, 0.4f, 0.5f, 10, 5);
        settle(5);
        assertFalse(game.settingsStore.isPieceRotation());
        // a tap near the left end of the track, below the loaded count, is told through the settings
        run.tap(track, 0.05f, 0.5f);
        settle(5);
        String stored = "" + game.settingsStore.getNumberOfPieces().pieceCount;
        // The stored count must no longer be 1936, and the size row must show a label with that
        // same count.
        assertTrue(!stored.equals("1936") && run.findIn(sizeRow, Label.class, l -> l.getText().toString().equals(stored)) != null);
    }
}
