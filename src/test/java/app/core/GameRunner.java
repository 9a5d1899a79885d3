package app.core;

import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.jigsaw.screen.BaseScreen;
import app.model.ScreenId;

/** Starts the activity under Robolectric and plays the part of Android's GL thread: one call, one frame. */
public class GameRunner {
    /**
     * Screen size in pixels. Touch y counts down from the top, while stage y counts up, so points
     * are flipped against HEIGHT.
     */
    public static final int WIDTH = 720, HEIGHT = 1280;

    public final ActivityController<JigsawAndroidActivity> controller;
    public final JigsawAndroidActivity activity;
    public final AndroidGraphics graphics;

    public GameRunner() {
        // With GAME_LOG set to anything, Robolectric's log goes to standard output.
        if (System.getenv("GAME_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // setup() takes the activity through create, start and resume. Gdx.graphics is set during
        // this, so the steps below must come after it.
        controller = Robolectric.buildActivity(JigsawAndroidActivity.class).setup();
        activity = controller.get();
        // the device's external storage: mounted, with room to spare
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are the block count, free blocks and available blocks, so the storage
        // looks far from full.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 100000, 100000, 100000);
        controller.windowFocusChanged(true);
        graphics = (AndroidGraphics) Gdx.graphics;
        // Created before changed, as a GL surface reports them. This fixes the size at 720 x 1280.
        graphics.onSurfaceCreated(ShadowAndroidGraphics.GL, null);
        graphics.onSurfaceChanged(ShadowAndroidGraphics.GL, WIDTH, HEIGHT);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            // one frame of the device's clock, which LibGDX's frame time reads
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            graphics.onDrawFrame(ShadowAndroidGraphics.GL);
        }
    }

    public BaseScreen screen() {
        return (BaseScreen) activity.game.getScreen();
    }

    /** Runs frames until the given screen shows; fails after the limit. */
    public BaseScreen until(ScreenId id, int limit) {
        for (int i = 0; i < limit; i++) {
            // Checked before each frame, so a screen already showing returns at once. No more than
            // limit frames are run.
            if (screen() != null && screen().screenId == id) {
                return screen();
            }
            frames(1);
            try {
                // Wall time for background threads, which the frame clock does not advance.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("screen " + id + " not reached; on " + (screen() == null ? null : screen().screenId));
    }

    /** Touches the screen at x, y (pixels from the top left) and lets go, a frame apart. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Two frames between down and up, so the game handles the press before it sees the
        // release.
        frames(2);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /** Taps the middle of an actor of the current screen, scrolling it into view first. */
    public void tap(Actor actor) {
        tap(actor, 0.5f, 0.5f);
    }

    /** Taps an actor at the given fractions of its width and height. */
    public void tap(Actor actor, float fx, float fy) {
        // Walks every ScrollPane the actor lies in, innermost first.
        for (Actor a = actor; a != null; a = a.getParent()) {
            if (a instanceof ScrollPane) {
                ScrollPane pane = (ScrollPane) a;
                Vector2 p = actor.localToAscendantCoordinates(pane.getActor(), new Vector2());
                pane.scrollTo(p.x, p.y, actor.getWidth(), actor.getHeight(), true, true);
                // Jumps straight to the scrolled position instead of animating, so the stage
                // coordinates read below are final.
                pane.updateVisualScroll();
                frames(2);
            }
        }
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() * fx, actor.getHeight() * fy));
        // Assumes one stage unit is one screen pixel. HEIGHT - y turns stage y (counted from the
        // bottom) into screen y (counted from the top).
        tap(p.x, HEIGHT - p.y);
    }

    /** Drags across an actor from one fraction of its width to another, then holds before letting go. */
    public void drag(Actor actor, float fromX, float toX, float fy, int steps, int holdFrames) {
        Vector2 a = actor.localToStageCoordinates(new Vector2(actor.getWidth() * fromX, actor.getHeight() * fy));
        Vector2 b = actor.localToStageCoordinates(new Vector2(actor.getWidth() * toX, actor.getHeight() * fy));
        touch(MotionEvent.ACTION_DOWN, a.x, HEIGHT - a.y);
        frames(2);
        for (int i = 1; i <= steps; i++) {
            // Step i moves i/steps of the way. With steps 4 the moves fall at 1/4, 1/2, 3/4 and
            // the end. With steps 0 no move is sent.
            touch(MotionEvent.ACTION_MOVE, a.x + (b.x - a.x) * i / steps, HEIGHT - (a.y + (b.y - a.y) * i / steps));
            frames(2);
        }
        frames(holdFrames);
        touch(MotionEvent.ACTION_UP, b.x, HEIGHT - b.y);
        frames(2);
    }

    /** Drags between two points of the screen (pixels from the top left), a step a frame. */
    public void drag(float x1, float y1, float x2, float y2, int steps) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(2);
        for (int i = 1; i <= steps; i++) {
            // One frame a step here, where the actor drag gives each step two. The points are
            // already screen pixels, so nothing is flipped.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    /** The device's back key, pressed and let go. */
    public void back() {
        graphics.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(2);
        graphics.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(2);
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, for a single pointer with no meta keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        graphics.getView().dispatchTouchEvent(event);
        // The event goes back to Android's pool and must not be touched after this.
        event.recycle();
    }

    /** The first actor of the current screen's stage, depth first, that matches. */
    public <T extends Actor> T find(Class<T> type, Predicate<T> test) {
        // Returns null when nothing matches, so a test that taps the result fails with a
        // NullPointerException.
        return find(screen().stage.getRoot(), type, test);
    }

    /** The first actor inside a group, depth first, that matches. */
    public <T extends Actor> T findIn(Group group, Class<T> type, Predicate<T> test) {
        return find(group, type, test);
    }

    private static <T extends Actor> T find(Group group, Class<T> type, Predicate<T> test) {
        for (Actor child : group.getChildren()) {
            // Checked before the children, so a matching group wins over anything inside it. A
            // hidden actor and all its children never match.
            if (type.isInstance(child) && child.isVisible() && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Group && child.isVisible()) {
                T found = find((Group) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
