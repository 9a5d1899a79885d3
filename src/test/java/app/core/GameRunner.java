package app.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.jigsaw.screen.BaseScreen;
import app.model.ScreenId;

/** Starts the activity under Robolectric and plays the part of Android's GL thread: one call, one frame. */
public class GameRunner {
    public static final int WIDTH = 720, HEIGHT = 1280;

    public final ActivityController<JigsawAndroidActivity> controller;
    public final JigsawAndroidActivity activity;
    public final AndroidGraphics graphics;

    public GameRunner() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(JigsawAndroidActivity.class).setup();
        activity = controller.get();
        graphics = (AndroidGraphics) Gdx.graphics;
        graphics.onSurfaceCreated(ShadowAndroidGraphics.GL, null);
        graphics.onSurfaceChanged(ShadowAndroidGraphics.GL, WIDTH, HEIGHT);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper();
            graphics.onDrawFrame(ShadowAndroidGraphics.GL);
        }
    }

    public BaseScreen screen() {
        return (BaseScreen) activity.game.getScreen();
    }

    /** Runs frames until the given screen shows; fails after the limit. */
    public BaseScreen until(ScreenId id, int limit) {
        for (int i = 0; i < limit; i++) {
            if (screen() != null && screen().screenId == id) {
                return screen();
            }
            frames(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("screen " + id + " not reached; on " + (screen() == null ? null : screen().screenId));
    }
}
