/*
 * Loads a user-picked photo and saves the game's custom puzzle images. showCustomPhotoPicker
 * launches a system picker, and the activity's result reaches handlePhotoPicked. That method
 * decodes the URI into photoData at reduced size, rotates it by its EXIF orientation, re-encodes
 * it as JPEG and hands the bytes to the game, falling back to the photo selection screen on any
 * failure. savePhoto checks storage, then writes the big and small RGBA pixmaps as JPEG files on a
 * background thread and reports progress through the inherited state field.
 */
package app.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.util.Log;

import app.core.JigsawAndroidActivity;

import app.util.AdConfig;
import app.core.AndroidPlatform;
import app.core.PickedPhoto;
import app.jigsaw.Logger;
import app.model.PhotoSource;
import app.services.Exporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Pixmap;

public class PhotoPicker extends Exporter {

    private final JigsawAndroidActivity activity;
    private final AndroidPlatform appState;
    /**
     * Shared holder for the picked URI, its original size, the applied rotation and the decoded
     * bitmap; it is reset before each pick and after each failed load.
     */
    public final PickedPhoto photoData;


    public PhotoPicker(JigsawAndroidActivity activity, AndroidPlatform appState) {
        this.activity = activity;
        this.appState = appState;
        photoData = new PickedPhoto();
    }

    /**
     * Returns a rotated copy, or null if creating it fails; the input bitmap is recycled in both
     * cases, so callers must not use it afterwards.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        Bitmap result = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            Logger.error("PHOTO_MGR_ROTATE_BITMAP_EXCEPT", e);
        }
        bitmap.recycle();
        return result;
    }

    /**
     * The caller sets state to EXECUTING_THREAD before this starts, and the thread later replaces
     * it with a finished value.
     */
    private void savePhotoToDisk(final Pixmap bigBoard, final Pixmap smallBoard, final FileHandle outputFileBig, final FileHandle outputFileSmall, final int compressQuality) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Bitmap bitmap = toBitmap(bigBoard);
                    // The big image is written before the small one; an exception in either stops
                    // the rest and marks the export as failed, even if the first file was already
                    // written.
                    FileOutputStream fos = new FileOutputStream(outputFileBig.file());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
                    fos.flush();
                    fos.close();
                    Bitmap smallBitmap = toBitmap(smallBoard);
                    fos = new FileOutputStream(outputFileSmall.file());
                    smallBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
                    fos.flush();
                    fos.close();
                    // In debug mode, thirty extra copies of the big image are written beside it,
                    // named with the suffixes _0 to _29.
                    if (AdConfig.isDebugMode()) {
                        int index = 0;
                        while (true) {
                            if (index >= 30) {
                                break;
                            }
                            fos = new FileOutputStream(outputFileBig.file().getPath() + "_" + index);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
                            fos.flush();
                            fos.close();
                            index++;
                        }
                    }
                    state = ExportState.FINISHED_SUCCESS;
                } catch (Exception e) {
                    Logger.error("SAVE_PHOTO_EXCEPT", e);
                    Log.d(getClass().getName(), "savePhotoToDisk - Except: ", e);
                    state = ExportState.FINISHED_FAILED_EXCEPTION;
                }
            }

            /**
             * Generates an android bitmap for the given pixmap, converting its RGBA pixels to ARGB.
             */
            private Bitmap toBitmap(Pixmap board) {
                final int w = board.getWidth();
                final int h = board.getHeight();
                final int[] pixels = new int[w * h];
                int color;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        color = board.getPixel(x, y);
                        // Pixmap pixels are RGBA8888 while Android wants ARGB, so the alpha byte
                        // moves to the top: 0x11223344 (R 11, G 22, B 33, A 44) becomes
                        // 0x44112233.
                        pixels[y * w + x] = (color & 0x000000FF) << 24 | (color & 0xFF000000) >>> 24 << 16 | (color & 0x00FF0000) >>> 16 << 8 | (color & 0x0000FF00) >>> 8;
                    }
                }
                return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            }
        }, "SavePhoto").start();
    }

    /**
     * Copies until read returns zero or the end of the stream; the source stream is left open for
     * the caller, and errors are logged, which can leave a partial file.
     */
    public static void copyStream(InputStream srcStream, File outputFile) {
        try (OutputStream output = new FileOutputStream(outputFile)) {
            final byte[] buffer = new byte[4 * 1024];//4kb buffer
            int read;
            while ((read = srcStream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the three pure rotations map to degrees; normal, flipped, transposed or unknown values
     * give 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static File copyUriToTempFile(Context context, Uri uri) {
        // Uses one fixed file in app-private storage, overwritten on each call; the file is
        // returned even when the copy failed, so it may be empty or hold an earlier copy.
        final File outputFile = new File(context.getFilesDir().getPath() + File.separatorChar + "phototemp.jgsaw");
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            copyStream(inputStream, outputFile);
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
        return outputFile;
    }

    /**
     * Free space on the app's external files directory in whole megabytes, rounded down; -1 means
     * it could not be measured.
     */
    private int getFreeDiskSpaceMb() {
        try {
            File path = activity.getExternalFilesDir(null);
            if (path == null) {
                return -1;
            }
            String pathStr = path.getPath();
            StatFs stat = new StatFs(pathStr);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Multiplying as longs keeps the product from overflowing before the division:
            // 1,000,000 blocks of 4096 bytes give 4,096,000,000 / 1,048,576 = 3906 MB.
            return (int) (availableBlocks * blockSize / (1024 * 1024));
        } catch (Exception e) {
            Logger.error("GET_FREE_DISK_SPACE_EXCEPT", e);
            return -1;
        }
    }

    /**
     * Copies the content URI to a temporary file and returns that file's path.
     */
    private String getPathFromUri(Uri contentUri) {
        return copyUriToTempFile(activity, contentUri).getPath();
    }

    /**
     * Finds the largest power of two that keeps both decoded sides at least 800 pixels, halving
     * width and then height each round. For 4000 by 3000, the sides 2000 and 1500 pass, so the
     * size becomes 2; then 1000 passes but 750 fails, so 2 is returned. A width below 1600, or 0
     * after a failed bounds read, gives 1.
     */
    private int computeSampleSize() {
        int w = photoData.width;
        int h = photoData.height;
        int sampleSize = 1;
        for (int i = 0; i < 100; i++) {
            w /= 2;
            if (w < 800) {
                return sampleSize;
            }
            h /= 2;
            if (h < 800) {
                return sampleSize;
            }
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * True only if external storage is mounted and the app's external files directory exists and
     * is both readable and writable.
     */
    private boolean hasExternalStorage() {
        if (!isExternalStorageMounted()) {
            return false;
        }
        File path = activity.getExternalFilesDir(null);
        if (path != null) {
            if (path.canRead() && path.canWrite()) {
                return true;
            }
        } else {
            return false;
        }
        Log.d(getClass().getName(), "hasExternalStorage - Read and/or Write is FALSE");
        return false;
    }

    // ------ PUBLIC ------

    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Decodes in two passes: the first reads only the size into photoData, and the second decodes
     * with the sample size derived from it. photoData.uri must be set first. If decoding or
     * rotation yields no bitmap, or anything throws, it resets photoData and returns false.
     */
    public boolean loadCustomPhotoFromUri() {
        try {
            photoData.width = 0;
            photoData.height = 0;
            photoData.orientation = 0;
            photoData.bitmap = null;
            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(photoData.uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
            photoData.width = opts.outWidth;
            photoData.height = opts.outHeight;
            final BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inSampleSize = computeSampleSize();
            decodeOpts.inJustDecodeBounds = false;
            photoData.bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, decodeOpts);
            parcelFileDescriptor.close();
            if (photoData.bitmap == null) {
                photoData.reset();
                Logger.info("LOAD_CUSTOM_FAILED_DECODE_BITMAP");
                return false;
            }
            // The EXIF tag is read from a temporary copy of the URI's content, because
            // ExifInterface is given a file path here.
            final int degrees = getExifRotation();
            if (degrees != 0) {
                final Bitmap rotatedBitmap = rotateBitmap(photoData.bitmap, degrees);
                if (rotatedBitmap == null) {
                    photoData.reset();
                    Logger.info("LOAD_CUSTOM_FAILED_DECODE_BITMAP");
                    return false;
                }
                photoData.bitmap = rotatedBitmap;
                // orientation records the degrees applied, so it stays 0 for an unrotated image.
                photoData.orientation = degrees;
            }
            return true;
        } catch (Exception e) {
            Logger.error("LOAD_CUSTOM_PHOTO_FROM_URI_EXCEPT_MAIN", e);
            photoData.reset();
            return false;
        }
    }

    // ------ INHERITANCE ------

    /**
     * Encodes the two given pixmaps as jpg files and saves them in a background thread.
     *
     * @param photoSize       the puzzle size
     * @param bigTiledPhoto   the big pixmap, in RGBA format
     * @param smallTiledPhoto the small pixmap, in RGBA format
     */
    @Override
    public void savePhoto(int photoSize, final Pixmap bigTiledPhoto, final Pixmap smallTiledPhoto) {
        // Both target files come from the game's storage for this puzzle size; the directory is
        // created first, and a mkdirs failure is only printed.
        final FileHandle wantedPhotoBig = game.storage.getPhotoFile(photoSize, PhotoSource.CUSTOM_BIG);
        final FileHandle wantedPhotoSmall = game.storage.getPhotoFile(photoSize, PhotoSource.CUSTOM_SMALL);
        try {
            wantedPhotoBig.parent().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the storage or space check fails, a finished state is set and the method returns
        // without starting the thread.
        if (!hasExternalStorage()) {
            state = ExportState.FINISHED_FAILED_NO_EXTERNAL_STORAGE;
            Log.d(getClass().getName(), "savePhotoToDisk - Has external storage: FALSE!");
            return;
        }
        if (!hasEnoughSpace()) {
            state = ExportState.FINISHED_FAILED_NO_SPACE;
            Log.d(getClass().getName(), "savePhotoToDisk - Has enough space: FALSE!");
            return;
        }
        // Old files are removed before the background thread writes new ones.
        if (wantedPhotoBig.exists()) {
            wantedPhotoBig.delete();
        }
        if (wantedPhotoSmall.exists()) {
            wantedPhotoSmall.delete();
        }
        // Debug builds save at full JPEG quality, others at 80.
        final int compressQuality = AdConfig.isDebugMode() ? 100 : 80;//compression value
        //background
        state = ExportState.EXECUTING_THREAD;
        savePhotoToDisk(bigTiledPhoto, smallTiledPhoto, wantedPhotoBig, wantedPhotoSmall, compressQuality);
    }

    @Override
    public List<String> listDrawingAssets() {
        List<String> assetsList = new ArrayList<>();
        String[] list;
        try {
            // Returns the asset file names under this folder, or an empty list if listing fails.
            list = activity.getAssets().list("gfx/drawings_big");
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    assetsList.add(list[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assetsList;
    }

    @Override
    public boolean hasEnoughSpace() {
        if (!hasExternalStorage()) {
            return false;
        }
        File path = activity.getExternalFilesDir(null);
        if (path == null) {
            return false;
        }
        int freeSpace = getFreeDiskSpaceMb();
        // at least 4 mb
        return (freeSpace < 0 || freeSpace >= 4);
    }

    // ------ PICKER ------

    /**
     * Builds the picker intent, according to the PickerMode enum value.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void showCustomPhotoPicker() {
        photoData.reset();
        Intent intent = null;
        // Only PICK and GET_CONTENT build an intent; any other mode reaches the exception below.
        switch (pickerMode) {
            case PICK:
                intent = new Intent("android.intent.action.PICK");
                break;
            case GET_CONTENT:
                intent = new Intent("android.intent.action.GET_CONTENT");
                break;
        }

        if (intent == null) {
            throw new RuntimeException("showCustomPhotoPicker - unimplemented picker mode! " + pickerMode);
        }

        intent.setType("image/*");
        // Asks the picker to offer only images already on the device.
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);

        // The result arrives in the activity under this request code.
        activity.startActivityForResult(intent, JigsawAndroidActivity.PICK_PHOTO_REQUEST);
    }

    public int getExifRotation() {
        try {
            // Any failure, including an unreadable URI, is logged and treated as no rotation.
            final ExifInterface exif = new ExifInterface(getPathFromUri(photoData.uri));
            return (int) exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            try {
                Log.d(getClass().getName(), "rotationForImage - Error EXIF: ", e);
            } catch (Exception e2) {
                Log.d(getClass().getName(), "getExifRotationFromCurrentPhoto - Except: ", e2);
            }
        }
        return 0;
    }

    /**
     * When the image is picked, the game either starts a puzzle with the custom photo, or schedules back the photo picker modal window.
     *
     * @param pickedPhotoUri image picked uri
     */
    public void handlePhotoPicked(final Uri pickedPhotoUri) {
        // Stays false unless the game accepted the photo, so every failure path reopens photo
        // selection.
        boolean startedPuzzle = false;
        try {
            photoData.uri = pickedPhotoUri;
            if (pickedPhotoUri != null && loadCustomPhotoFromUri()) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The decoded, scaled and rotated bitmap is re-encoded as JPEG at quality 80, and
                // these bytes are what the game receives.
                photoData.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                final byte[] byteArray = baos.toByteArray();
                startedPuzzle = game.loadPickedPhoto(byteArray);
                baos.close();
            }
        } catch (Exception e) {
            Logger.error("HANDLE_PHOTO_PICKED_EXCEPT", e);
        }
        if (!startedPuzzle) {
            game.scheduleSelectPhotos();
        }
    }
}
