/*
 * Checks how theme photos come from the test server. Opening a theme fetches the size list, the
 * atlas and a pack image, then shows tiles 25 to 27. Download all saves every photo of the caves
 * theme. Tapping a photo that is not on disk fetches its big image before the match. With no
 * active network the photo is not requested and an error label shows.
 */
package app.jigsaw.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;


import org.junit.Test;

import app.core.GameTest;
import app.model.PhotoCategory;
import app.model.PhotoSource;
import app.model.ScreenId;
import app.photo.PuzzleTile;

public class PhotosTest extends GameTest {

    @Test
    public void aThemesPhotosShowAfterItsPacksDownload() {
        startToMenu();
        openTheme(PhotoCategory.BRIDGES_01);
        // server.requests records each request as method and path, so a contains check proves that
        // the fetch took place.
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
        startToMenu();
        openTheme(PhotoCategory.CAVES_01);
        run.tap(label(game.strings.getDownloadAllButtonText()));
        // The download screen must appear within 20 frames. It must then return to the photo list
        // within 400 frames, once the files are saved.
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
        startToMenu();
        openTheme(PhotoCategory.BRIDGES_01);
        run.tap(run.find(PuzzleTile.class, t -> t.index == 26));
        run.until(ScreenId.NEW_START_MATCH, 20);
        settle(60);
        assertTrue(server.requests.contains("GET 26.jpg"));
        assertTrue(game.storage.getPhotoFile(26, PhotoSource.STATIC_BIG).exists());
        assertNotNull(game.board.bigPhotoTexture);
    }

    @Test
    public void withoutInternetThePhotoIsNotFetched() {
        startToMenu();
        openTheme(PhotoCategory.BRIDGES_01);
        ConnectivityManager connectivity = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection, so tapping
        // tile 27 must not reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run.tap(run.find(PuzzleTile.class, t -> t.index == 27));
        settle(40);
        assertEquals(ScreenId.SELECT_PHOTOS, run.screen().screenId);
        assertTrue(!server.requests.contains("GET 27.jpg"));
        assertNotNull(label(game.strings.getNoInternetError()));
    }
}
