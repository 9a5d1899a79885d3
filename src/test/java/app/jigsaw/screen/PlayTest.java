package app.jigsaw.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

import org.junit.Test;

import app.core.GameTest;
import app.data.Board;
import app.data.Piece;
import app.model.PieceCount;
import app.model.Rotation;
import app.model.ScreenId;
import app.slider.GameMenu;
import app.slider.OptionSlider;
import app.slider.ShareDialog;
import app.ui.SlidingBallGroup;
import app.model.BackgroundTheme;

public class PlayTest extends GameTest {

    /** Starts a 4 x 4 puzzle of the first bundled photo and waits until its pieces are scattered. */
    private void play(boolean rotation) {
        startToMenu();
        // Set before the start screen opens, so the match is built with these settings.
        game.settingsStore.setNumberOfPieces(PieceCount.PIECES_0016);
        game.settingsStore.setPieceRotation(rotation);
        openStartScreen();
        run.tap(label(game.strings.getStartMatchButton()));
        run.until(ScreenId.MATCH, 1000);
        // Waits at most 80 x 10 frames for started to turn false.
        for (int i = 0; i < 80 && game.settings.started; i++) {
            settle(10);
        }
        settle(60);
    }

    /** The pieces from the one on top down, so that a touch on each catches no other first. */
    private List<Piece> piecesFromTheTop() {
        List<Piece> pieces = new ArrayList<>();
        for (Piece[] row : game.settings.board.grid) {
            pieces.addAll(Arrays.asList(row));
        }
        // Highest zOrder first.
        pieces.sort((a, b) -> b.zOrder - a.zOrder);
        return pieces;
    }

    @Test
    public void aPieceDraggedOntoItsPlaceSnapsThere() {
        play(false);
        // A piece under the screen's buttons is not caught; the next one is tried.
        for (Piece piece : piecesFromTheTop()) {
            place(piece);
            // A piece that place put on its own spot must be locked there.
            if (piece.locked) return;
        }
        fail("no piece snapped");
    }

    @Test
    public void aTapTurnsAPieceWhenRotationIsOn() {
        play(true);
        for (Piece piece : piecesFromTheTop()) {
            // A tap changes startRotation at once; rotation and speed are checked only after the
            // turn has come to rest.
            Rotation before = piece.startRotation;
            float[] at = onScreen(piece.posX, piece.posY);
            run.tap(at[0], at[1]);
            settle(20);
            // An unchanged startRotation means the tap missed this piece, so the next one is
            // tried.
            if (piece.startRotation != before) {
                assertEquals(before.next(), piece.startRotation);
                // the turn from 270 back to no rotation comes to rest there too
                while (piece.startRotation != Rotation.NO_ROTATION) {
                    run.tap(at[0], at[1]);
                    settle(20);
                }
                assertEquals(Rotation.NO_ROTATION, piece.rotation);
                assertEquals(0f, piece.speed, 0f);
                return;
            }
        }
        fail("no piece turned");
    }

    @Test
    public void aPieceLeftUnderATopBarButtonIsPushedOut() {
        play(false);
        // A piece under the screen's buttons is not caught; the next one is tried.
        for (Piece piece : piecesFromTheTop()) {
            float[] from = onScreen(piece.posX, piece.posY);
            // Dragged in 12 steps to (40, 45), under a top bar button.
            run.drag(from[0], from[1], 40, 45, 12);
            settle(10);
            // The drop counts only if the piece ended within 3 of y 45 and the clock had run past
            // one second.
            if (Math.abs(onScreen(piece.posX, piece.posY)[1] - 45) < 3 && game.settings.elapsedSeconds > 1) {
                // lying under the lower part of the button, it is pushed down below it
                settle(200);
                // After settling, the piece must lie lower than 70 on screen.
                assertTrue(onScreen(piece.posX, piece.posY)[1] > 70);
                return;
            }
        }
        fail("no piece dropped");
    }

    @Test
    public void theLastPieceFinishesTheMatch() {
        play(false);
        Board board = game.settings.board;
        // A piece lying under another is caught by the one on top; it is tried again.
        for (int i = 0; i < 40 && !game.settings.solved; i++) {
            for (Piece[] row : board.grid) {
                for (Piece piece : row) {
                    if (!piece.locked) place(piece);
                }
            }
        }
        settle(60);
        assertTrue(game.settings.solved);
        assertEquals(1, game.photoManager.countFinished());
        // Finishing the match must also be reported to the server.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("CmdLitejigMatchFinished")));

        // The end panel's share buttons send a picture of the screen to another app.
        ShareDialog panel = null;
        // The panel may show up late or start hidden, so the test waits up to 100 x 5 frames.
        for (int i = 0; i < 100 && (panel == null || !panel.isVisible()); i++) {
            settle(5);
            panel = run.find(ShareDialog.class, d -> true);
        }
        // The email button is the panel's last child.
        Actor email = panel.getChildren().peek();
        assertTrue(email instanceof Button);
        run.tap(email);
        settle(30);
        Intent chooser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and that intent carries the screen picture as a PNG.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
    }

    @Test
    public void theBannerShowsDuringAMatch() {
        play(false);
        // the banner is set up once the ads SDK has started, and shows after five seconds of play
        View banner = run.activity.bannerContainer.getChildAt(0);
        for (int i = 0; i < 100 && banner.getVisibility() != View.VISIBLE; i++) {
            settle(10);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void thePauseMenuSwitchesSoundAndPaintsTheBackground() {
        play(false);
        run.back();
        settle(20);
        GameMenu menu = run.find(GameMenu.class, m -> true);
        boolean sound = game.settingsStore.isSoundEffectsEnabled();
        // The first ball switch in the pause menu is the sound switch.
        run.tap(run.findIn(menu, SlidingBallGroup.class, b -> true));
        settle(10);
        assertEquals(!sound, game.settingsStore.isSoundEffectsEnabled());

        // The colour row comes last of the option rows and opens the palette.
        OptionSlider colorRow = null;
        for (Actor child : menu.getChildren()) {
            if (child instanceof OptionSlider) colorRow = (OptionSlider) child;
        }
        run.tap(run.findIn(colorRow, Button.class, b -> true));
        settle(10);
        // The middle of the 3 x 3 palette is the fifth colour.
        Group palette = (Group) menu.getChildren().peek();
        assertTrue(palette.isVisible());
        run.tap(palette.getChildren().first(), 0.5f, 0.5f);
        settle(10);
        assertEquals(BackgroundTheme.BKG_05, game.settings.background);
    }
}
