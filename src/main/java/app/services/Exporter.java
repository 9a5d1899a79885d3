package app.services;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import java.util.ArrayList;
import java.util.List;

import app.core.JigsawGame;
import app.jigsaw.ImageSource;
import app.model.PhotoSource;
import app.util.ActorUtils;

/**
 * Where the game keeps its photos, and the platform's part in saving a custom photo and in
 * picking one from the gallery.
 */
public abstract class Exporter {

    /** How a custom photo export went; a failure shows as error code ordinal + 103. */
    public enum ExportState {
        NOT_RUNNING,
        EXECUTING_THREAD,
        FINISHED_SUCCESS,
        /**
         * Failure codes are 106 for this one, then 107 and 108 for the two below.
         */
        FINISHED_FAILED_NO_SPACE,
        FINISHED_FAILED_NO_EXTERNAL_STORAGE,
        FINISHED_FAILED_EXCEPTION
    }

    public JigsawGame game;

    /**
     * volatile, so a state written on one thread is seen by the others.
     */
    public volatile ExportState state = ExportState.NOT_RUNNING;

    /** The gallery intent that the picker opens. */
    public ImageSource pickerMode = ImageSource.GET_CONTENT;

    /** Saves a custom photo, big and small, under the given id; sets {@link #state} as it goes. */
    public abstract void savePhoto(int photoId, Pixmap big, Pixmap small);

    /** The big photos that ship with the game. */
    public abstract List<String> listDrawingAssets();

    public abstract boolean hasEnoughSpace();

    public abstract void showCustomPhotoPicker();

    /** A photo's file in local storage: downloaded ones in big/, custom ones in custombig/ and customsmall/. */
    public FileHandle getPhotoFile(int photoId, PhotoSource source) {
        String folder;
        switch (source) {
            case CUSTOM_BIG:
                folder = "jigsawphotos/custombig/";
                break;
            case CUSTOM_SMALL:
                folder = "jigsawphotos/customsmall/";
                break;
            // Any other source, STATIC_BIG included, is looked up in big/.
            default:
                folder = "jigsawphotos/big/";
        }
        // Photo 17 as CUSTOM_SMALL is jigsawphotos/customsmall/17.jpg in local storage.
        return ActorUtils.getFile(folder, ActorUtils.getPhotoFilename(photoId));
    }

    /** A big photo that ships with the game. */
    public FileHandle localFile(int photoId) {
        return Gdx.files.internal("gfx/drawings_big/" + ActorUtils.getPhotoFilename(photoId));
    }

    /** Whether a big photo ships with the game or has been downloaded. */
    public boolean isAvailable(int photoId) {
        // Either copy makes the photo available; the one shipped with the game is checked first.
        return localFile(photoId).exists() || getPhotoFile(photoId, PhotoSource.STATIC_BIG).exists();
    }

    /** The downloaded big photos' file names. */
    public List<String> listDownloadedFiles() {
        List<String> names = new ArrayList<>();
        // The empty name gives the big/ folder itself; every file in it is listed, and a missing
        // folder lists nothing.
        for (FileHandle file : ActorUtils.getFile("jigsawphotos/big/", "").list()) {
            names.add(file.name());
        }
        return names;
    }

    /** Deletes a custom photo's files. */
    public void deleteFile(int photoId) {
        // Only the custom files are removed; downloaded big photos stay.
        getPhotoFile(photoId, PhotoSource.CUSTOM_BIG).delete();
        getPhotoFile(photoId, PhotoSource.CUSTOM_SMALL).delete();
    }

    public void reset() {
        // Back to NOT_RUNNING, whatever the last outcome was.
        state = ExportState.NOT_RUNNING;
    }
}
