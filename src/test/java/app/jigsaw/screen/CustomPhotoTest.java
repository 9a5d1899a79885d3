/*
 * Drives the custom-photo flow end to end. pick opens the custom theme, taps the "+" tile, answers
 * the gallery request with a solid orange PNG of the given size, and lets frames run. The first
 * test confirms the editor and checks four things: both stored sizes are written, the new tile
 * appears, and the picked pixmap and the tile texture are disposed. The second shows that a 500 x
 * 400 image is refused with a size message. The third shows that with no free disk space the
 * editor never opens.
 */
package app.jigsaw.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import app.core.GameTest;
import app.model.PhotoCategory;
import app.model.PhotoSource;
import app.model.ScreenId;
import app.photo.PuzzleTile;

/** Native graphics: the picker reads the image twice from one file descriptor, as Android allows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomPhotoTest extends GameTest {

    /** Opens the custom photos, taps the "+" tile and answers the gallery with an image of that size. */
    private void pick(int width, int height) throws Exception {
        startToMenu();
        openTheme(PhotoCategory.USER_CUSTOM);
        // The "+" tile is found by its index, -999. The editor screen is then expected within 50
        // frames.
        run.tap(run.find(PuzzleTile.class, t -> t.index == -999));
        run.until(ScreenId.CREATE_CUSTOM_PHOTO, 50);

        // The editor asks the gallery through a start-for-result request. The test reads that
        // pending request and checks that it is a GET_CONTENT intent before answering it.
        ShadowActivity.IntentForResult request = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // A plain RGB image filled with one colour is enough here, since the checks depend only on
        // its width and height.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File file = File.createTempFile("picked", ".png");
        ImageIO.write(image, "png", file);
        // The result hands back the temp file's file URI with RESULT_OK, as the picked image.
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle(40);
    }

    @Test
    public void aPickedPhotoIsExportedAsACustomPuzzle() throws Exception {
        // 1200 x 1100 is large enough to be accepted, unlike the 500 x 400 image in the refusal
        // test.
        pick(1200, 1100);
        assertEquals(ScreenId.CREATE_CUSTOM_PHOTO, run.screen().screenId);
        Pixmap picked = game.pickedImage;
        assertNotNull(picked);
        // The confirm button is found by its up drawable, whose region must be the first region of
        // the board's customPhotoConfirmButton list.
        run.tap(run.find(Button.class, b -> b.getStyle().up instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) b.getStyle().up).getRegion() == game.board.customPhotoConfirmButton.get(0)));
        settle(60);
        // Confirming saves exactly one custom photo. Its id then locates both the big and the
        // small file in storage.
        assertEquals(1, game.photoManager.getPhotoCount(PhotoCategory.USER_CUSTOM));
        int id = game.photoManager.getPhotoList(PhotoCategory.USER_CUSTOM).get(0).photoId;
        assertTrue(game.storage.getPhotoFile(id, PhotoSource.CUSTOM_BIG).exists());
        assertTrue(game.storage.getPhotoFile(id, PhotoSource.CUSTOM_SMALL).exists());
        run.until(ScreenId.SELECT_PHOTOS, 100);
        settle(20);
        PuzzleTile tile = run.find(PuzzleTile.class, t -> t.index == id);
        assertNotNull(tile);
        // the full-size picked image was let go with the editor
        assertTrue(picked.isDisposed());
        // the tile's photo texture is let go when the list shows it again
        Texture shown = ((TextureRegionDrawable) run.findIn(tile, Image.class, i -> i.getParent() != tile).getDrawable()).getRegion().getTexture();
        run.back();
        run.until(ScreenId.SELECT_THEME, 100);
        openTheme(PhotoCategory.USER_CUSTOM);
        // A handle of 0 shows the texture was disposed when the list was built again.
        assertEquals(0, shown.getTextureObjectHandle());
    }

    @Test
    public void aPhotoTooSmallIsRefusedWithItsSize() throws Exception {
        pick(500, 400);
        run.until(ScreenId.SELECT_PHOTOS, 100);
        assertEquals(0, game.photoManager.getPhotoCount(PhotoCategory.USER_CUSTOM));
        // the message goes on to the photo list
        settle(20);
        assertNotNull(label(game.strings.getAlbumPhotoSmallError(500, 400)));
    }

    @Test
    public void withoutDiskSpaceTheEditorDoesNotOpen() {
        startToMenu();
        // Registers the external files directory with 100000 blocks in total and none free or
        // available, so any free-space check sees a full disk.
        ShadowStatFs.registerStats(run.activity.getExternalFilesDir(null), 100000, 0, 0);
        openTheme(PhotoCategory.USER_CUSTOM);
        run.tap(run.find(PuzzleTile.class, t -> t.index == -999));
        settle(10);
        // The screen stays on the photo list, and the low-space toast shows as a label instead.
        assertEquals(ScreenId.SELECT_PHOTOS, run.screen().screenId);
        assertNotNull(label(game.strings.getLowDiskSpaceToast()));
    }
}
