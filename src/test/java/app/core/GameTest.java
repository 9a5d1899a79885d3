package app.core;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import app.data.Piece;
import app.jigsaw.screen.MatchScreen2;
import app.jigsaw.screen.PhotoSelectScreen;
import app.model.PhotoCategory;
import app.model.ScreenId;
import app.photo.ModeRow;
import app.photo.PuzzleTile;
import gameserver.GameServer;

/** Runs the game as the activity starts it, with the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidGraphics.class, ShadowGLES20Buffers.class}, instrumentedPackages = "com.badlogic.gdx.backends.android")
public abstract class GameTest {

    protected GameServer server;
    protected GameRunner run;
    protected JigsawGame game;

    @Before
    public void startServer() throws Exception {
        // the photo list keeps its tiles in a static pool, which would outlive each test's app
        PhotoSelectScreen.clearPhotoPool();
        // A fresh server for each test, serving the files under stubs/server/files.
        server = GameServer.start(new File("stubs/server/files"));
        // Set before any test builds the activity.
        System.setProperty("jigsaw.server", server.url());
    }

    @After
    public void stopServer() {
        // Cleared so the address does not leak into later tests in the same JVM.
        System.clearProperty("jigsaw.server");
        server.stop();
    }

    /** Starts the app and waits for the theme menu. */
    protected void startToMenu() {
        run = new GameRunner();
        game = run.activity.game;
        run.until(ScreenId.SELECT_THEME, 500);
    }

    /** The visible label of the current screen with this text. */
    protected Label label(String text) {
        // Needs the exact text, so it returns null when no visible label matches.
        return run.find(Label.class, l -> l.getText().toString().equals(text));
    }

    /** From the theme menu, opens the photos of a theme. */
    protected void openTheme(PhotoCategory theme) {
        String name = game.strings.getThemeName(theme);
        // The theme's name comes from game.strings, so the row is found by the text it shows.
        run.tap(run.find(ModeRow.class, r -> run.findIn(r, Label.class, l -> l.getText().toString().equals(name)) != null));
        run.until(ScreenId.SELECT_PHOTOS, 100);
        // Sixty frames for the photo list and its tiles to load.
        settle(60);
    }

    /** From the theme menu to the start-match screen of the first bundled photo. */
    protected void openStartScreen() {
        openTheme(PhotoCategory.AIRPLANES_01);
        run.tap(run.find(PuzzleTile.class, t -> t.index == 1));
        run.until(ScreenId.NEW_START_MATCH, 50);
        settle(40);
    }

    /** Where a point of the match's table shows on the screen, in pixels from the top left. */
    protected float[] onScreen(float x, float y) {
        // Projects from table coordinates through the match's view. The projected y counts up from
        // the bottom, so it is flipped.
        Vector3 p = ((MatchScreen2) run.screen()).view.project(new Vector3(x, y, 0));
        return new float[]{p.x, GameRunner.HEIGHT - p.y};
    }

    /** Drags a piece from where it lies to its place on the board, as a player who sees the photo would. */
    protected void place(Piece piece) {
        float w = game.settings.board.pieceWidth;
        float[] from = onScreen(piece.posX, piece.posY);
        // The board's cells start at table point 800, 1800, with rows going down. With w = 100,
        // row 0 column 2 centres at 1050, 1750.
        float[] to = onScreen(800 + (piece.column + 0.5f) * w, 1800 - (piece.row + 0.5f) * w);
        run.drag(from[0], from[1], to[0], to[1], 12);
        settle(30);
    }

    /** Frames with a little wall time between them, for the loaders' and the network's threads. */
    protected void settle(int frames) {
        for (int i = 0; i < frames; i++) {
            run.frames(1);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
