package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.model.ScreenId;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAndroidGraphics.class, ShadowGLES20Buffers.class}, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class StartTest {

    @Test
    public void splashRunsTheStartAndOpensTheThemeMenu() {
        GameRunner run = new GameRunner();
        run.frames(1);
        assertEquals(ScreenId.SPLASH, run.screen().screenId);
        run.until(ScreenId.SELECT_THEME, 200);
    }
}
