/*
 * Drives the app through GameRunner to check its start-up path, the back key and analytics
 * logging. The last two tests reach the theme menu through startToMenu, then tap the first visible
 * ModeRow that the depth-first search finds.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import app.model.ScreenId;
import app.photo.ModeRow;

public class AndroidStartTest extends GameTest {

    @Test
    public void theActivityStartsTheGameOnTheSplashThenTheMenu() {
        run = new GameRunner();
        run.frames(1);
        assertEquals(ScreenId.SPLASH, run.screen().screenId);
        run.until(ScreenId.SELECT_THEME, 500);
    }

    @Test
    public void backGoesToTheCurrentScreen() {
        startToMenu();
        run.tap(run.find(ModeRow.class, r -> true));
        run.until(ScreenId.SELECT_PHOTOS, 100);
        run.back();
        run.until(ScreenId.SELECT_THEME, 20);
        run.back();
        // A second back, on the theme menu, finishes the activity.
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void analyticsEventsReachFirebase() {
        startToMenu();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(run.activity);
        // Cleared so the checks below see only what the tap logs, not what start-up logged.
        analytics.events.clear();
        run.tap(run.find(ModeRow.class, r -> true));
        assertTrue(analytics.events.contains("UI_CLKTHEME"));
        assertEquals("UI_CLKTHEME", analytics.userProperties.get("LASTUIACTION"));
    }
}
