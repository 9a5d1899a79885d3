package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import app.data.Piece;
import app.jigsaw.screen.BaseScreen;
import app.jigsaw.screen.MatchScreen2;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the game here, with Robolectric as its Android host and the server stand-in on this
 * machine, and plays the steps of the file that {@code -Dsteps} names, one a line:
 * {@code tap X Y}, {@code drag X1 Y1 X2 Y2}, {@code place ROW COLUMN} (drags that piece of the match
 * to its place), {@code back}, {@code wait FRAMES} or {@code wait SECONDSs},
 * {@code pick IMAGE_FILE} (answers the open gallery picker) and {@code dump}; {@code #} starts a
 * comment. Points are screen pixels from the top left of a 720 x 1280 screen. After the start and
 * each step it prints the screen id and what its stage shows: the visible actors on the screen,
 * with their position and size, and their texts; on the match, each piece too, with where it
 * shows, its turn and whether it is placed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends GameTest {

    @Test
    public void play() throws Exception {
        // Builds the runner itself instead of waiting for the menu, so the first screen can be
        // shown.
        run = new GameRunner();
        game = run.activity.game;
        run.frames(2);
        show("start");
        // Without -Dsteps the property is null and Paths.get throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            // Everything from the first # to the end of the line is dropped, so a # cannot appear
            // in an argument.
            String step = line.replaceAll("#.*", "").trim();
            if (step.isEmpty()) continue;
            String[] w = step.split("\\s+");
            switch (w[0]) {
                case "tap": run.tap(number(w[1]), number(w[2])); break;
                case "drag": run.drag(number(w[1]), number(w[2]), number(w[3]), number(w[4]), 12); break;
                // The numbers are parsed as floats and then cut to ints, giving grid[row][column].
                case "place": place(game.settings.board.grid[(int) number(w[1])][(int) number(w[2])]); break;
                case "back": run.back(); break;
                case "wait": waitFor(w[1]); break;
                case "pick": pick(w[1]); break;
                // Does nothing, so only the print that follows every step happens.
                case "dump": break;
                // An unknown step ends the whole run.
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            show(step);
        }
    }

    private static float number(String text) {
        return Float.parseFloat(text);
    }

    private void waitFor(String amount) {
        if (amount.endsWith("s")) {
            // "2.5s" runs frames for 2500 ms of wall time, so the number of frames depends on the
            // machine's speed.
            long end = System.currentTimeMillis() + (long) (number(amount.substring(0, amount.length() - 1)) * 1000);
            while (System.currentTimeMillis() < end) settle(1);
        } else {
            // "30" runs exactly 30 frames.
            settle((int) number(amount));
        }
    }

    private void pick(String image) {
        // Takes the app's next request for an activity result. If none is pending, the step only
        // prints a note.
        ShadowActivity.IntentForResult request = shadowOf(run.activity).getNextStartedActivityForResult();
        if (request == null) {
            System.out.println("no picker is open");
            return;
        }
        Intent picked = new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile()));
        // Answers the request with RESULT_OK and a file URI, as a gallery would.
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        settle(10);
    }

    private void show(String step) {
        BaseScreen screen = run.screen();
        System.out.println("== " + step + "\nscreen " + (screen == null ? "none" : screen.screenId));
        if (screen != null) show(screen.stage.getRoot(), "");
        // the match draws its pieces outside its stage
        if (screen instanceof MatchScreen2 && game.settings != null && game.settings.board != null) {
            for (Piece[] row : game.settings.board.grid) {
                for (Piece piece : row) {
                    // Pieces are drawn outside the stage, so their table points are projected to
                    // screen pixels here.
                    float[] at = onScreen(piece.posX, piece.posY);
                    System.out.printf("piece %d %d at %.0f,%.0f turn %.0f%s%n", piece.row, piece.column, at[0], at[1],
                            piece.startRotation.degrees, piece.locked ? " placed" : "");
                }
            }
        }
        // the ad banner is an Android view over the game's
        for (int i = 0; i < run.activity.bannerContainer.getChildCount(); i++) {
            View banner = run.activity.bannerContainer.getChildAt(i);
            if (banner.getVisibility() == View.VISIBLE) {
                System.out.println("banner shown");
            }
        }
    }

    /** Prints the visible actors of a group that lie on the screen, a level of indent a level down. */
    private void show(Group group, String indent) {
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) continue;
            Vector2 a = actor.localToStageCoordinates(new Vector2(0, 0));
            Vector2 b = actor.localToStageCoordinates(new Vector2(actor.getWidth(), actor.getHeight()));
            // a turned or mirrored actor has its corners the other way round
            Vector2 low = new Vector2(Math.min(a.x, b.x), Math.min(a.y, b.y));
            Vector2 high = new Vector2(Math.max(a.x, b.x), Math.max(a.y, b.y));
            float stageHeight = run.screen().stage.getHeight();
            // An actor counts as on screen if any part of it overlaps the stage.
            boolean onScreen = high.x > 0 && low.x < run.screen().stage.getWidth() && high.y > 0 && low.y < stageHeight;
            // Groups lying off screen are still walked, since their children can lie on screen.
            // Those children keep the parent's indent.
            if (onScreen || actor instanceof Group) {
                if (onScreen) {
                    String text = actor instanceof Label ? " \"" + ((Label) actor).getText() + "\"" : "";
                    System.out.printf("%s%s %.0f,%.0f %.0fx%.0f%s%n", indent, actor.getClass().getSimpleName(),
                            low.x, stageHeight - high.y, high.x - low.x, high.y - low.y, text);
                }
                if (actor instanceof Group) show((Group) actor, onScreen ? indent + "  " : indent);
            }
        }
    }
}
