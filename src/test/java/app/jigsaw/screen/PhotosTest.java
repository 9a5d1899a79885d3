package app.jigsaw.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.Test;

import app.core.GameTest;
import app.model.PhotoCategory;
import app.model.PhotoSource;
import app.model.ScreenId;
import app.photo.ModeRow;
import app.photo.PuzzleTile;

public class PhotosTest extends GameTest {

    private Label label(String text) {
        return run.find(Label.class, l -> l.getText().toString().equals(text));
    }

    /** Opens the photos of a theme from the menu. */
    private void openTheme(PhotoCategory theme) {
        startToMenu();
        String name = game.strings.getThemeName(theme);
        run.tap(run.find(ModeRow.class, r -> run.findIn(r, Label.class, l -> l.getText().toString().equals(name)) != null));
        run.until(ScreenId.SELECT_PHOTOS, 100);
        settle(60);
    }

    @Test
    public void aThemesPhotosShowAfterItsPacksDownload() {
        openTheme(PhotoCategory.BRIDGES_01);
        assertTrue(server.requests.contains("GET server_filesizes.txt"));
        assertTrue(server.requests.contains("GET BRIDGES_01.atlas"));
        assertTrue(server.requests.contains("GET BRIDGES_012.png"));
        for (int id = 25; id <= 27; id++) {
            final int photo = id;
            assertNotNull(run.find(PuzzleTile.class, t -> t.index == photo));
        }
    }

    @Test
    public void downloadAllFetchesEveryPhotoOfTheTheme() {
        openTheme(PhotoCategory.CAVES_01);
        run.tap(label(game.strings.getDownloadAllButtonText()));
        run.until(ScreenId.DOWNLOAD_ALL_PHOTOS, 20);
        run.until(ScreenId.SELECT_PHOTOS, 400);
        for (int id = 43; id <= 45; id++) {
            assertTrue(server.requests.contains("GET " + id + ".jpg"));
            assertTrue(game.storage.getPhotoFile(id, PhotoSource.STATIC_BIG).exists());
        }
        assertNotNull(label(game.strings.getAllPhotosDownloadedSuccess(PhotoCategory.CAVES_01)));
    }

    @Test
    public void aPhotoMissingOnDiskIsFetchedBeforeTheMatch() {
        openTheme(PhotoCategory.BRIDGES_01);
        run.tap(run.find(PuzzleTile.class, t -> t.index == 26));
        run.until(ScreenId.NEW_START_MATCH, 20);
        settle(60);
        assertTrue(server.requests.contains("GET 26.jpg"));
        assertTrue(game.storage.getPhotoFile(26, PhotoSource.STATIC_BIG).exists());
        assertNotNull(game.board.customTextureRegion);
    }

    @Test
    public void withoutInternetThePhotoIsNotFetched() {
        openTheme(PhotoCategory.BRIDGES_01);
        ConnectivityManager connectivity = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run.tap(run.find(PuzzleTile.class, t -> t.index == 27));
        settle(40);
        assertEquals(ScreenId.SELECT_PHOTOS, run.screen().screenId);
        assertTrue(!server.requests.contains("GET 27.jpg"));
        assertNotNull(label(game.strings.getNoInternetError()));
    }
}
