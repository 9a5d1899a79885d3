/*
 * Lets the player turn a picked photo into a custom puzzle image: the picked Pixmap is downscaled
 * into a preview, a square crop overlay is moved by holding then dragging and resized by the
 * slider or a pinch, and the confirm button crops and saves it. The crop geometry lives in scale,
 * offsetX and offsetY as fractions of the work area, and every input path goes through
 * updateCropOverlay, which clamps it between minScale and maxScale. show builds the stage and only
 * then sets ready. From then on render polls for a newly picked image, promotes held touches to
 * panning and watches the storage export state each frame before drawing. Rotation replaces
 * game.pickedImage and rebuilds the preview from it.
 */
package app.jigsaw.screen;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.core.JigsawGame;
import app.model.AnalyticsEvent;
import app.model.ScreenId;
import app.photo.ProgressSlider;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import app.services.Exporter;
import app.util.ActorUtils;
import com.badlogic.gdx.graphics.Pixmap;

public class CustomPhotoScreen extends BaseScreen {

    private GestureDetector gestureDetector;
    /**
     * Slider fraction captured when the current pinch began; zoom multiplies it by the ratio of
     * finger distances.
     */
    protected float startZoom;
    /**
     * Initial finger distance of the pinch being tracked; a different initialDistance marks a new
     * gesture and re-captures startZoom.
     */
    protected float lastZoomDistance;

    public Image previewImage, cropArea;
    private Texture previewTexture;
    public Image cropOverlay;
    private Button rotateLeftButton, rotateRightButton;
    private ProgressSlider slider;

    /**
     * pickedTime of the image last loaded into the preview; checkPickedUpdate reloads only when
     * game.pickedTime is newer.
     */
    private long lastLoadedTime;

    private Group panel;
    private Button exportButton, cancelButton;
    private Image panelBackground;
    private Label titleLabel, titleShadow;

    /**
     * Preview size in stage units and the preview texture's width/height ratio, set by
     * updatePreview and read by updateCropOverlay.
     */
    private float previewWidth, previewHeight, aspect;

    /**
     * Crop square side and centre as fractions of the work area; exportPhoto passes them straight
     * to cropImage.
     */
    private float scale, offsetX, offsetY;
    /**
     * Bounds for scale: minScale keeps at least 1024 source pixels in the crop, maxScale keeps the
     * square inside the preview.
     */
    private float minScale, maxScale;
    public boolean ready = false;
    /**
     * One timestamp debounces cancel, export and back, so any of them blocks all three for 5
     * seconds.
     */
    private long lastBackTime;
    /**
     * Only used for the 400 ms polling interval in checkPickedUpdate.
     */
    private long lastRotateTime;

    /**
     * Id reserved for the running export, -1 while none; handleExportState hands it to
     * createCustomPhoto on success.
     */
    private int exportId = -1;
    /**
     * Stays -1 in this class, so a successful export always leads back to the photo list.
     */
    private int pendingCount = -1;


    public CustomPhotoScreen(JigsawGame g) {
        super(g, ScreenId.CREATE_CUSTOM_PHOTO);
    }


    /**
     * The picked Pixmap is disposed before its reference is dropped so its native memory is
     * released, then the preview texture goes too.
     */
    private void  cancelEdit(){
        if (game.pickedImage != null) game.pickedImage.dispose();
        game.pickedImage = null;
        game.pickedTime = 0;
        releasePreview();
        game.setScreen(ScreenId.SELECT_PHOTOS);
    }


    private void  buildControls () {
        panel = new Group();
        // Width overshoots the screen by 20%; height follows the title flag's aspect ratio so the
        // artwork keeps its proportions.
        panel.setSize(screenWidth() * 1.2f, screenWidth() * 0.99f * ActorUtils.aspectRatio(game.board.topTitleFlag));
        // Places the panel's top a fifth of its height below the screen top.
        panel.setPosition(0, screenHeight() - panel.getHeight() * 1.2f);
        // childrenOnly lets the buttons take touches while the panel's empty area does not claim
        // them.
        panel.setTouchable(Touchable. childrenOnly);
        stage.addActor(panel);

        panelBackground = new Image(game.board.topTitleFlag);
        panelBackground.setSize(panel.getWidth(), panel.getHeight());
        panelBackground.setPosition(0, panel.getHeight() / 2f - panelBackground.getHeight() / 2);
        panelBackground.setTouchable(Touchable. disabled);
        panel.addActor(panelBackground);

        cancelButton = new Button(new TextureRegionDrawable(game.board.backButton.get(0)),
                new TextureRegionDrawable(game.board.backButton.get(1)));
        cancelButton.setSize(panelBackground.getHeight() * 0.7f,
                panelBackground.getHeight() * 0.7f * ActorUtils.aspectRatio(game.board.backButton.get(0)));
        cancelButton.setPosition(screenWidth() * 0.03f,  panelBackground.getY() + panelBackground.getHeight() * 0.51f - cancelButton.getHeight() / 2);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void  clicked (InputEvent e, float x, float y) {
                // Ignored while the platform reports busy and within 5 s of the last cancel,
                // export or back press.
                if (game.platform.isBusy())
                    return;
                if (lastBackTime + 5000 >= System.currentTimeMillis())
                    return;
                lastBackTime = System.currentTimeMillis();
                game.ui.playButtonPress();
                cancelEdit();
            }
        });
        panel.addActor(cancelButton);

        exportButton = new Button(new TextureRegionDrawable(game.board.customPhotoConfirmButton.get(0)),
                new TextureRegionDrawable(game.board.customPhotoConfirmButton.get(1)));

        exportButton.setSize(panelBackground.getHeight() * 0.7f, panelBackground.getHeight() * 0.7f);
        // Right-aligned with a 3% screen margin, mirroring the cancel button on the left.
        exportButton.setPosition(screenWidth() * 0.97f - exportButton.getWidth(), panelBackground.getY() + panelBackground.getHeight() * 0.51f - cancelButton.getHeight() / 2);
        exportButton.addListener(new ClickListener() {
            private void  runExport () {
                exportPhoto();
            }

            @Override
            public void  clicked (InputEvent e, float x, float y) {
                if (game.platform.isBusy())
                    return;
                if (lastBackTime + 5000 >= System.currentTimeMillis())
                    return;
                lastBackTime = System.currentTimeMillis();
                game.ui.playButtonPress();

                // Nothing to export until updatePreview has built a preview.
                if (previewImage == null || !previewImage.isVisible()) return;
                // export runs on the next frame of the render thread
                Gdx.app.postRunnable(this:: runExport);
            }
        });
        panel.addActor(exportButton);

        titleLabel = new Label(game.strings.getCustomPhotoScreenTitle(),
                new Label.LabelStyle(game.board.boldBigFont, Color. WHITE));
        titleLabel.setSize(screenWidth() * 0.75f, panelBackground.getHeight() * 0.45f);
        titleLabel.setX(screenWidth() * 0.5f - titleLabel.getWidth() / 2f);
        titleLabel.setY(panelBackground.getY() + panelBackground.getHeight() * 0.57f - titleLabel.getHeight() / 2);
        titleLabel.setAlignment(1);
        titleLabel.setTouchable(Touchable. disabled);
        ActorUtils.fitText(titleLabel, glyphLayout);

        // Shadow offset is slightly right and down, proportional to the label height.
        float ox = titleLabel.getHeight() * 0.03f, oy = -titleLabel.getHeight() * 0.07f;
        titleShadow = new Label(titleLabel.getText(), new Label.LabelStyle(game.board.boldBigFont, Color. WHITE));
        titleShadow.setSize(titleLabel.getWidth(), titleLabel.getHeight());
        titleShadow.setPosition(titleLabel.getX() + ox, titleLabel.getY() + oy);
        titleShadow.setAlignment(1);
        // Read after fitText so the shadow uses the same font scale as the fitted label.
        titleShadow.setFontScale(titleLabel.getFontScaleX());
        titleShadow.setColor(Color. BLACK);
        titleShadow.getColor().a = 0.6f;
        titleShadow.setTouchable(Touchable. disabled);
        // The shadow is added first so the label draws on top of it.
        panel.addActor(titleShadow);
        panel.addActor(titleLabel);
    }

    private void buildCropArea(){
        // Square work area of 80% screen width, centred; its local touch coordinates are what
        // moveCrop turns into fractions.
        cropArea = new Image(game.board.customPhotoWorkArea);
        cropArea.setSize(screenWidth() * 0.8f, screenWidth() * 0.8f);
        cropArea.setPosition(screenWidth() / 2f - cropArea.getWidth() / 2, screenHeight() * 0.5f - cropArea.getHeight() / 2);
        cropArea.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) {
                panning = false;
                lastTouchTime = System.currentTimeMillis();
                dragging = true;
                touchX = x;
                touchY = y;
                // Returning true claims the touch so the following drag events reach this
                // listener.
                return true;
            }

            @Override
            public void  touchDragged (InputEvent e, float x, float y, int p) {
                // Once panning, drags move the crop centre; before that they only update the
                // remembered point, restarting the hold timer if a pinch had cleared dragging.
                if(panning)
                    moveCrop(x, y);
                else {
                    if(!dragging)
                        lastTouchTime = System.currentTimeMillis();
                    dragging = true;
                    touchX = x;
                    touchY = y;
                }
            }
        });
        stage.addActor(cropArea);

        rotateLeftButton = new Button(new TextureRegionDrawable(game.board.rotateCcwButton));
        rotateLeftButton.setSize(cropArea.getWidth() * 0.1f, cropArea.getWidth() * 0.1f);
        // The rotate buttons sit just outside the top corners of the work area, overlapping its
        // top edge by 30% of their height.
        rotateLeftButton.setPosition(cropArea.getX() - rotateLeftButton.getWidth() * 1.2f,
                cropArea.getTop() - rotateLeftButton.getHeight() * 0.3f);
        rotateLeftButton.addListener(new ClickListener() {
            @Override
            public void  clicked (InputEvent e, float x, float y) {
                if (game.platform.isBusy())
                    return;
                rotate(false);
            }
        });
        stage.addActor(rotateLeftButton);

        rotateRightButton = new Button(new TextureRegionDrawable(game.board.rotateCwButton));
        rotateRightButton.setSize(cropArea.getWidth() * 0.1f, cropArea.getWidth() * 0.1f);
        rotateRightButton.setPosition(cropArea.getRight() + rotateRightButton.getWidth() * 0.2f,
                cropArea.getTop() - rotateRightButton.getHeight() * 0.3f);
        rotateRightButton.addListener(new ClickListener() {
            @Override
            public void  clicked (InputEvent e, float x, float y) {
                if (game.platform.isBusy())
                    return;
                rotate(true);
            }
        });
        stage.addActor(rotateRightButton);

        cropOverlay = new Image(game.board.customPhotoSelectedArea);
        cropOverlay.setTouchable(Touchable. disabled);
        stage.addActor(cropOverlay);
        // The overlay sits above the preview (10) and below the panel and slider (20).
        cropOverlay.setZIndex(15);
        // Starts hidden; updatePreview shows it once an image is loaded.
        updateCropOverlay(false, 0f, 0f, 0f);
    }

    private GestureDetector createGestureDetector() {
        return new GestureDetector(new GestureDetector.GestureListener() {

            @Override public void pinchStop() {
            }

            // touchDown and the other unused gestures return false so those events pass on to the
            // stage, where the crop area listener needs them.
            @Override public boolean touchDown(float x, float y, int pointer, int button) {
                return false;
            }

            @Override public boolean longPress(float x, float y) {
                return false;
            }

            @Override public boolean tap(float x, float y, int count, int button) {
                return false;
            }

            @Override public boolean pan(float x, float y, float deltaX, float deltaY) {
                return false;
            }

            @Override public boolean panStop(float x, float y, int pointer, int button) {
                return false;
            }

            // two-finger zoom drives the slider fraction
            @Override public boolean zoom(float initialDistance, float distance) {
                // A zero initial distance would divide by zero below.
                if (initialDistance == 0) return false;
                // Pinching is ignored once a pan has started; otherwise it clears dragging so the
                // hold never becomes a pan.
                if (panning) return false;
                dragging = false;
                if(lastZoomDistance != initialDistance){
                    startZoom =  slider.getFraction();
                    lastZoomDistance = initialDistance;
                }
                // Floors the base at 0.15 while spreading so a tiny fraction can still grow;
                // startZoom 0.05 with fingers twice as far apart gives 0.3 instead of 0.1.
                float minValue = startZoom < 0.15f && distance > lastZoomDistance ? 0.15f : startZoom;
                // Example: startZoom 0.4 at 1.5 times the initial distance gives 0.6; at three
                // times it gives 1.2, clamped to 1 below.
                float value = minValue * (distance / lastZoomDistance);
                if(value < 0.01f)
                    value = 0.01f;
                if(value > 1f)
                    value = 1f;
                slider.setFraction(value);
                return true;
            }

            @Override public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
                return false;
            }

            @Override public boolean fling(float velocityX, float velocityY, int button) {
                return false;
            }
        });
    }

    /**
     * Copies a square centred on (posX, posY) whose side is zoom times the longer source side, but
     * at least 1024. Example: a 2048x2048 source at zoom 0.5 and centre 0.5 gives size 1024 and
     * corner (512, 512), copying pixels 512 to 1535 on both axes.
     */
    private Pixmap  cropImage (Pixmap src, float zoom, float posX, float posY) {

        int size = Math.max((int)(src.getWidth() * zoom), (int)(src.getHeight() * zoom));
        if (size < 1024)
            size = 1024;

        // posY is flipped because the overlay's y grows upward while Pixmap rows grow downward.
        int x1 = (int)(posX * src.getWidth() - size / 2f), y1 = (int)((1f - posY) * src.getHeight() - size / 2f);
        // Clamping shifts the square back inside the source rather than shrinking it.
        x1 = MathUtils.clamp(x1, 0, src.getWidth() - size);
        y1 = MathUtils.clamp(y1, 0, src.getHeight() - size);
        int x2 = x1 + size - 1, y2 = y1 + size - 1;
        Pixmap res = new Pixmap(size, size, src.getFormat());

        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                res.drawPixel(x - x1, y - y1, src. getPixel(x, y));
            }
        }
        return res;
    }

    /**
     * Nearest-neighbour resize so the longer side becomes maxSize and the aspect ratio is kept;
     * smaller sources are enlarged. Example: 4000x3000 at 512 gives 512x384, sampling every
     * 7.8125th source pixel.
     */
    private Pixmap  scaleImage (Pixmap src, int maxSize) {
        int sx = maxSize, sy = maxSize;
        // Square sources keep both sides at maxSize.
        if (src.getWidth() > src.getHeight())
            sy = (int)((float) src.getHeight() / src.getWidth() * maxSize);
        else if (src.getWidth() < src.getHeight())
            sx = (int)((float) src.getWidth() / src.getHeight() * maxSize);

        Pixmap  res = new Pixmap(sx, sy, src.getFormat());
        float bx = (float) src.getWidth() / sx, by = (float) src.getHeight() / sy;
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                res.drawPixel(x, y, src. getPixel((int)(x * bx), (int)(y * by)));
            }
        }
        return  res;
    }

    /**
     * Rebuilds the preview from game.pickedImage, or rejects the image and returns to the photo
     * list.
     */
    private void  reloadPreview () {
        releasePreview();
        if (!isValidImage(game.pickedImage)) {
            if (game.pickedImage != null){
                int w = game.pickedImage.getWidth(), h = game.pickedImage.getHeight();
                // The toast, sound and analytics event fire only for a too-small image; a null
                // image goes back silently.
                if (w < 1024 || h < 1024) {
                    String error = game.strings.getAlbumPhotoSmallError(w, h);
                    showToast(error);
                    game.ui.playButtonPress();
                    game.platform.logAction(AnalyticsEvent.ANDROID_BUG_PHOTO_TOO_SMALL);
                }
                game.pickedImage.dispose();
            }
            game.pickedImage = null;
            game.setScreen(ScreenId.SELECT_PHOTOS);
            return;
        }

        // The preview needs only 512 pixels on its longer side; the scaled Pixmap is freed once
        // uploaded into the texture.
        Pixmap scaled = scaleImage(game.pickedImage, 512);
        previewTexture = new Texture(scaled);
        scaled.dispose();

        updatePreview();
    }

    /**
     * Accepts only non-null images with both sides at least 1024 pixels, the minimum crop size.
     */
    private boolean isValidImage(Pixmap a) {
        if(a == null)
            return false;
        if(a.getWidth() < 1024 || a.getHeight() < 1024)
            return false;
        return true;
    }

    private void buildScreen() {
        game.renderer.dispose();
        game.ads.hide();
        stage.clear();
        gestureDetector = createGestureDetector();

        // Processors are tried in order: game handler, gestures, stage; a zoom the detector
        // handles is marked handled and never reaches the stage.
        InputMultiplexer input = new InputMultiplexer();
        input.addProcessor(game.inputHandler);
        input.addProcessor(gestureDetector);
        input.addProcessor(stage);
        Gdx.input.setInputProcessor(input);

        Image bg = new Image(game.board.staticBkg);
        bg.setSize(screenWidth() * 1.006f, screenHeight() * 1.006f);
        bg.setPosition(screenWidth() / 2f - bg.getWidth() / 2, screenHeight() / 2f - bg.getHeight() / 2);
        stage.addActor(bg);

        slider = new ProgressSlider(game, this);
        stage.addActor(slider);

        buildControls();
        buildCropArea();
        // Raised after buildCropArea so the header panel and slider draw above the overlay.
        panel.setZIndex(20);
        slider.setZIndex(20);
    }

    /**
     * Replaces the preview Image with one fitted to the work area and derives the scale bounds
     * from the source size.
     */
    private void  updatePreview () {
        if (previewImage != null) {
            previewImage.clear();
            previewImage.remove();
            previewImage = null;
        }
        if (previewTexture == null)
            return;

        previewWidth = previewHeight = cropArea.getWidth();
        float sx = 1, sy = 1;

        // Fraction of each source side that 1024 pixels make up.
        float scaleX = 1024f / game.pickedImage.getWidth(), scaleY = 1024f / game.pickedImage.getHeight();

        aspect = (float)previewTexture.getWidth() / previewTexture.getHeight();
        if (aspect > 1) {
            sx = (previewWidth = cropArea.getWidth()/aspect) / cropArea.getWidth();
        }
        else if (aspect < 1) {
            sy = (previewHeight = cropArea.getWidth()*aspect) / cropArea.getWidth();
        }
        // the crop may not shrink below 1024 source pixels
        maxScale = Math.min(sx, sy);
        // Example: a 2048x2048 source gives sx = sy = 1, so maxScale is 1 and minScale 0.5; the
        // crop ranges from half the preview to all of it.
        minScale = Math.max(scaleX * sx, scaleY * sy);

        previewImage = new Image(previewTexture);
        previewImage.setSize(previewWidth, previewHeight);
        previewImage.setPosition(cropArea.getX() + cropArea.getWidth() / 2 - previewWidth / 2,
                cropArea.getY() + cropArea.getHeight() / 2 - previewHeight / 2);
        previewImage.setTouchable(Touchable. disabled);
        stage.addActor(previewImage);
        previewImage.setZIndex(10);
        cropOverlay.setZIndex(15);
        // The overlay starts centred at the shorter preview side; updateCropOverlay clamps that to
        // the bounds and stores it in scale.
        updateCropOverlay(true, Math.min(previewWidth, previewHeight) / cropArea.getWidth(), 0.5f, 0.5f);
        // The current scale is mapped back into a 0..1 slider position. minScale and maxScale come
        // from the new image; when they are equal the slider has no range and stays at 0.
        float val = maxScale == minScale ? 0 : (scale - minScale) / (maxScale - minScale);
        slider.setFraction(val);
    }

    /**
     * cw asks for 270, which rotateImage turns clockwise, otherwise 90 turns it counter-clockwise;
     * the old Pixmap is disposed inside rotateImage.
     */
    private void  rotate (boolean cw) {
        if(game.pickedImage == null)
            return;
        // Drops clicks that arrive after the game has switched screens.
        if(game.currentScreen != ScreenId.CREATE_CUSTOM_PHOTO)
            return;
        game.pickedImage = rotateImage(game.pickedImage, cw ? 270 : 90);
        reloadPreview();
    }
    /**
     * Returns a new Pixmap with width and height swapped and disposes the source; other angles
     * return the source unchanged.
     */
    private Pixmap  rotateImage (Pixmap src, int angle) {
        if (angle == 0)
            return src;
        if (angle == 90 || angle == 270) {
            int sx = src.getWidth(), sy = src.getHeight();
            int size = sx * sy;
            Pixmap res = new Pixmap(sy, sx, src.getFormat());
            int x, y;
            for (y = 0; y < sy; y++) {
                for (x = 0; x < sx; x++) {
                    // Destination linear index in the sy-wide result, meaning row x, column
                    // sy-1-y.
                    int x2 = (x + 1) * sy - y - 1;
                    // For 270 the source pixel is (x, y), giving a clockwise turn; for 90 the
                    // reversed index reads (sx-1-x, sy-1-y), giving the counter-clockwise turn.
                    int i = angle == 90 ? size - 1 - (y * sx + x) : y * sx + x;
                    int x1 = i % src.getWidth(), y1 = i / src.getWidth();
                    // Rebuilds the destination index from res's width; it equals x2.
                    i = x2 % res.getWidth() + (x2 / res.getWidth()) * res.getWidth();
                    res.drawPixel(i % res.getWidth(), i / res.getWidth(), src. getPixel(x1, y1));
                }
            }
            src.dispose();
            return res;
        }
        return src;
    }

    private void  exportPhoto () {
        // Uses the last clamped geometry stored by updateCropOverlay, then saves 1024 and 200
        // pixel versions.
        Pixmap cropped = cropImage(game.pickedImage, scale, offsetX, offsetY);
        Pixmap large = scaleImage(cropped, 1024);
        Pixmap preview = scaleImage(cropped, 200);
        cropped.dispose();

        exportId = game.settingsStore.nextCustomPhotoId();
        // State is set before savePhoto so handleExportState, polled from render, treats the
        // export as running; the two Pixmaps are not disposed here.
        game.storage.state = Exporter.ExportState.EXECUTING_THREAD;
        game.storage.savePhoto(exportId, large, preview);
    }


    /**
     * Clamps size and centre, stores them in scale, offsetX and offsetY, and places the overlay;
     * hiding returns first and leaves the stored geometry unchanged.
     */
    private void updateCropOverlay(boolean visible, float val, float x, float y) {
        cropOverlay.setVisible(visible);
        if(!visible)
            return;
        if(val < minScale)
            val = minScale;
        if(val > maxScale)
            val = maxScale;

        // Half the side is the smallest distance the centre may keep from an edge; val 0.5 in a
        // square preview keeps x and y between 0.25 and 0.75.
        float minValX = val / 2, minValY = val/ 2;
        if (aspect > 1) {
            // When aspect > 1 the preview is narrower than the work area along x by 1 - maxScale,
            // half on each side, so that margin is added.
            minValX = (1 - maxScale) / 2 + val/ 2;
        }
        else if (aspect < 1) {
            minValY = (1 - maxScale) / 2 + val/ 2;
        }
        float maxValX = 1 - minValX, maxValY = 1 - minValY;
        if (x < minValX)
            x = minValX;    else if (x > maxValX)
            x = maxValX;    if (y < minValY)
            y = minValY;    else if (y > maxValY)
            y = maxValY;        scale = val;    offsetX = x;    offsetY = y;
        // Fractions become the stage position of the square's centre; the overlay is then placed
        // by its lower-left corner.
        float ox = cropArea.getX() + x * cropArea.getWidth();
        float oy = cropArea.getY() + y * cropArea.getHeight();
        float w = val * cropArea.getWidth();
        cropOverlay.setSize(w, w);
        cropOverlay.setPosition(ox - w / 2, oy - w / 2);
    }

    private void  releasePreview () {
        // The null check makes a second call do nothing.
        if (previewTexture != null) previewTexture.dispose();
        previewTexture = null;
    }


    // polls at most every 400 ms for a newly picked image
    private void checkPickedUpdate(){
        if (lastRotateTime + 400 > System.currentTimeMillis())
            return;
        lastRotateTime = System.currentTimeMillis();
        // Acts only on a newer pick; hide resets lastLoadedTime to 0 so any later pick with a
        // nonzero time loads.
        if(lastLoadedTime >= game.pickedTime || game.pickedImage == null)
            return;
        lastLoadedTime = game.pickedTime;
        reloadPreview();
    }

    private void  handleExportState () {
        // Polled each frame; finished states are set back to NOT_RUNNING so each result is handled
        // once.
        switch (game.storage.state) {
            case FINISHED_SUCCESS:
                game.storage.state = Exporter.ExportState.NOT_RUNNING;
                game.matchController.createCustomPhoto(exportId);
                game.ui.playSaveSound();
                showToast(game.strings.getCustomPhotoCreatedToast());
                game.board.unloadCustomPhotos();
                game.board.unloadSmallPhotos();
                if(pendingCount <= 0)
                    game.setScreen(ScreenId.SELECT_PHOTOS);
                exportId = -1;
                break;
            case FINISHED_FAILED_NO_SPACE:
            case FINISHED_FAILED_NO_EXTERNAL_STORAGE:
            case FINISHED_FAILED_EXCEPTION:
                // The error text is chosen by a number derived from the failed state's ordinal.
                showToast(game.strings.getGenericErrorPhrase(game.storage.state.ordinal() + 103));
                game.storage.state = Exporter.ExportState.NOT_RUNNING;
                game.setScreen(ScreenId.SELECT_PHOTOS);
                exportId = -1;
                break;
            default:
                break;
        }
    }

    private void updateFrame(){
    }


    /**
     * Touch state shared by the crop area listener, zoom and commitPan: dragging means a touch is
     * waiting to become a pan, panning means drags move the crop.
     */
    protected boolean dragging;
    protected float touchX, touchY;
    protected long lastTouchTime;
    protected boolean panning;

    // a touch held for 220 ms switches to panning the crop square
    private void commitPan(){
        if(!dragging)
            return;
        if(lastTouchTime + 220 > System.currentTimeMillis())
            return;
        // Clearing dragging makes this run once per touch; the remembered point moves the crop
        // immediately.
        dragging = false;
        panning = true;
        lastTouchTime = 0;
        moveCrop(touchX, touchY);
    }
    private void moveCrop(float x, float y) {
        // Local work-area coordinates become fractions; x 300 in a 600-wide area puts the centre
        // at 0.5.
        float rx = x / cropArea.getWidth(), ry = y/ cropArea.getHeight();
        updateCropOverlay(true, scale, rx, ry);
    }

    @Override public void show() {
        stage.clear();
        // ready stays false while building so render skips those frames.
        ready = false;
        buildScreen();
        ready = true;
    }

    @Override public void pause() {
    }

    @Override public void resume() {
    }

    /**
     * Maps the slider's 0..1 linearly onto minScale..maxScale; bounds 0.5 and 1 with p 0.5 give
     * 0.75. The centre is kept and then re-clamped for the new size.
     */
    public void onSliderChanged(float p){
        // Returns early while the overlay has not been built.
        if(cropOverlay == null)
            return;

        float val = minScale + p * (maxScale - minScale);
        updateCropOverlay(true, val, offsetX, offsetY);
    }

    @Override public void resize(int w, int h) {
        stage.getViewport().update(w, h, true);
    }

    @Override public void onLeave() {
    }

    @Override protected float getHeaderHeight() {
        return slider.background.getHeight();
    }

    @Override public void dispose() {
        stage.dispose();
    }

    @Override public boolean onBackPressed() {
        game.recordAction(AnalyticsEvent. UI_CUONBACK);
        // A visible dialog is closed first and consumes the back press without leaving the screen.
        if (dialog != null && dialog.isVisible()) {
            dialog.hide();
            dialog.setVisible(false);
            dialog.remove();
            dialog = null;
            return true;
        }
        // Within 5 s of the last cancel, export or back, the press is still consumed but does
        // nothing.
        if (lastBackTime + 5000 >= System.currentTimeMillis())
            return true;
        lastBackTime = System.currentTimeMillis();
        cancelEdit();
        return true;
    }

    @Override public void hide() {
        stage.setDebugAll(false);
        // Leaving the screen releases the picked image and resets the storage state, so returning
        // later starts clean.
        if (game.pickedImage != null) game.pickedImage.dispose();
        game.pickedImage = null;
        game.pickedTime = 0;
        lastLoadedTime = 0;
        game.storage.reset();
    }

    @Override public void  render (float a) {
        if(!ready)
            return;
        // Each frame first loads a newly picked image, turns a long enough hold into a pan and
        // reacts to a finished export, then lets the stage act and draw.
        updateFrame();
        checkPickedUpdate();
        commitPan();
        handleExportState();
        // update ui
        stage.act(a);

        // render: clear the colour buffer, then draw the stage
        Gdx.gl.glClearColor(0.33f, 0.11f, 0.04f, 1f);
        Gdx.gl.glClear(16384);
        stage.draw();
    }
}
