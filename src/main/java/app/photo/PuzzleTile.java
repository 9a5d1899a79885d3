/*
 * Provides a square tile for the photo picker grid, made of layered frame images, a photo slot, a
 * press highlight, a download lock icon, progress widgets and a corner action button. bind gives
 * the tile a slot, a category and progress data. It then calls updateLock to set availability and
 * updateBadges to choose which badge, time or percent widgets show. refresh replaces the
 * placeholder through an asynchronous load whose callback, loadPhoto, applies only while the photo
 * selection screen is current. A click on the tile body goes to the game's photo-select handler,
 * and a click on the visible action button goes to its touch handler instead.
 */
package app.photo;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.core.JigsawGame;
import app.data.ToastData;
import app.jigsaw.screen.PhotoSelectScreen;
import app.model.PhotoCategory;
import app.model.ScreenId;
import app.util.ActorUtils;
import app.util.AdConfig;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.Texture;

public class PuzzleTile extends Group {
    private final Image pressHighlight;
    /**
     * updateLock sets this false when the photo is not downloaded. For user custom photos it keeps
     * its previous value, which starts as true. updateBadges reads it to choose between states 3
     * and 2.
     */
    private boolean available;
    public final GlyphLayout glyphLayout;
    public PhotoCategory source;
    /**
     * Slot index passed to the game's handlers and photo lookups. An empty slot holds -999.
     */
    public int index;
    private final JigsawGame context;
    public boolean ready;
    public boolean empty;
    private final Image lockIcon;
    private final Group photoGroup;
    private Image photoImage;
    /** The texture that loadPhoto made for photoImage, disposed when the photo is replaced. */
    private Texture photoTexture;
    private final Image frameImage;
    private final Image percentBackground;
    private final Image hintBanner;
    private final Label timeLabel;
    private final Label percentLabel;
    public final Image countBadge;
    private final Button actionButton;
    private final long startTime;
    /**
     * Set by updateBadges: -1 for empty or user custom tiles, 1 when a play time exists, 4 when a
     * saved game exists, otherwise 3 if available and 2 if not.
     */
    public int badgeState;
    public int progressPercent;
    public boolean pressed;
    /**
     * Tint for the white placeholder, also used by ThemeTile.
     */
    public static final Color ACCENT_COLOR = Color.valueOf("E76E10");

    public PuzzleTile(JigsawGame context, float parentDimension) {
        glyphLayout = new GlyphLayout();
        startTime = System.currentTimeMillis();
        available = true;
        badgeState = -1;
        progressPercent = 0;
        pressed = false;
        this.context = context;
        ready = false;
        float tileSize = sizeFor(parentDimension);
        setSize(tileSize, tileSize);
        Image rightFrame = new Image(context.board.photoShadow);
        rightFrame.setSize(0.7f * tileSize / ActorUtils.aspectRatio(context.board.photoShadow), tileSize);
        // The side shadow begins at 99% of the width, just inside the right edge, so no gap shows.
        rightFrame.setPosition(0.99f * tileSize, 0.0f);
        addActor(rightFrame);
        Image topFrame = new Image(context.board.photoOrangeTopBkg);
        topFrame.setSize(tileSize, ActorUtils.aspectRatio(context.board.photoOrangeTopBkg) * tileSize);
        topFrame.setPosition(0.0f, tileSize - topFrame.getHeight() * 0.6f);
        addActor(topFrame);
        photoGroup = new Group();
        photoGroup.setSize(tileSize, tileSize);
        addActor(photoGroup);
        pressHighlight = new Image(context.board.photoActiveEffect);
        float highlightSize = 1.2f * tileSize;
        pressHighlight.setSize(highlightSize, highlightSize);
        pressHighlight.setX(0.5f * tileSize - pressHighlight.getWidth() / 2.0f);
        pressHighlight.setY(0.55f * tileSize - pressHighlight.getHeight() / 2.0f);
        pressHighlight.setVisible(false);
        // The highlight is 1.2 times the tile and centred at 55% of its height, so it spills past
        // the edges. Added after photoGroup, it draws over the photo but under the frame and
        // badges.
        addActor(pressHighlight);
        frameImage = new Image(context.board.photoInnerShadow);
        frameImage.setSize(highlightSize / ActorUtils.aspectRatio(context.board.photoInnerShadow), tileSize);
        frameImage.setPosition(0.12f * tileSize, 0.0f);
        addActor(frameImage);
        countBadge = new Image(context.board.smallPhotoOrangeTagNormal);
        float badgeSize = 0.4f * tileSize;
        countBadge.setSize(badgeSize, ActorUtils.aspectRatio(context.board.smallPhotoOrangeTagNormal) * badgeSize);
        countBadge.setPosition(tileSize - countBadge.getWidth() * 0.9f, 0.15f * tileSize);
        addActor(countBadge);
        percentBackground = new Image(context.board.bottomBar);
        float backgroundHeight = 0.39215687f * tileSize;
        percentBackground.setSize(tileSize, backgroundHeight);
        float backgroundY = -0.002f * tileSize;
        percentBackground.setY(backgroundY);
        addActor(percentBackground);
        // The hint banner shares the bottom bar's height and y. updateBadges shows at most one of
        // the two, according to whether the count badge is visible.
        hintBanner = new Image(context.board.smallPhotoOrangeTagBright);
        hintBanner.setSize(tileSize, backgroundHeight);
        hintBanner.setY(backgroundY);
        hintBanner.setVisible(false);
        addActor(hintBanner);
        Label.LabelStyle labelStyle = new Label.LabelStyle(context.board.regularSmallFont, Color.WHITE);
        percentLabel = new Label("1% SOLVED", labelStyle);
        percentLabel.setColor(Color.WHITE);
        percentLabel.setAlignment(1);
        percentLabel.setSize(percentBackground.getWidth() * 0.9f, percentBackground.getHeight() * 0.35f);
        percentLabel.setX(percentBackground.getWidth() / 2.0f - percentLabel.getWidth() / 2.0f);
        percentLabel.setY(percentLabel.getHeight() * 0.2f);
        addActor(percentLabel);
        timeLabel = new Label("00:00:00", new Label.LabelStyle(context.board.regularSmallFont, Color.WHITE));
        timeLabel.setColor(Color.WHITE);
        timeLabel.setAlignment(1);
        timeLabel.setSize(percentBackground.getWidth() * 0.85f, percentBackground.getHeight() * 0.35f);
        timeLabel.setX(percentBackground.getWidth() / 2.0f - timeLabel.getWidth() / 2.0f);
        timeLabel.setY(timeLabel.getHeight() * 0.2f);
        // The time and percent labels share one spot, and updateBadges never makes both visible.
        addActor(timeLabel);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The highlight is cleared before the busy check, so it disappears even when the
                // click is ignored.
                PuzzleTile.this.pressHighlight.setVisible(false);
                if (PuzzleTile.this.context.platform.isBusy()) {
                    return;
                }
                // Clicks on the visible action button are handled by the button itself
                if (!PuzzleTile.this.actionButton.isVisible() || x > PuzzleTile.this.actionButton.getX() + PuzzleTile.this.actionButton.getWidth() || y < PuzzleTile.this.actionButton.getY()) {
                    PuzzleTile.this.context.ui.playButtonPress();
                    Drawable photoDrawable = PuzzleTile.this.photoImage.getDrawable();
                    // loadPhoto installs the photoBroken region when no pixmap exists. Matching it
                    // by identity shows a toast instead of selecting the slot.
                    if (photoDrawable instanceof TextureRegionDrawable
                            && ((TextureRegionDrawable) photoDrawable).getRegion() == PuzzleTile.this.context.board.photoBroken) {
                        PuzzleTile.this.context.showToast(PuzzleTile.this.context.strings.getPhotoBrokenToast());
                        return;
                    }
                    PuzzleTile.this.context.handleSelectPhotoClick(PuzzleTile.this.index);
                }
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                PuzzleTile.this.pressHighlight.setVisible(true);
                // Delegating to super keeps ClickListener's press tracking, which clicked depends
                // on.
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                super.touchDragged(event, x, y, pointer);
                // Edges count as inside, so the highlight follows the pointer in and out of the
                // tile bounds during a drag.
                if (!(x < 0.0f) && !(x > PuzzleTile.this.getWidth())) {
                    if (!(y < 0.0f) && !(y > PuzzleTile.this.getHeight())) {
                        PuzzleTile.this.pressHighlight.setVisible(true);
                    } else {
                        PuzzleTile.this.pressHighlight.setVisible(false);
                    }
                } else {
                    PuzzleTile.this.pressHighlight.setVisible(false);
                }
            }
        });
        // Because the button is a child of the tile, its touches bubble up to the tile's own
        // listener. That is why the tile's clicked handler tests the button's bounds.
        actionButton = new Button(new TextureRegionDrawable(context.board.photoCustomDelete.get(0)), new TextureRegionDrawable(context.board.photoCustomDelete.get(1)));
        float buttonSize = 0.2f * tileSize;
        actionButton.setSize(buttonSize, buttonSize);
        float marginX = 0.02f * tileSize;
        float marginY = 0.98f * tileSize;
        // Places the button in the top-left corner, 2% in from the left, with its top at 98% of
        // the tile height.
        actionButton.setPosition(marginX, marginY - actionButton.getHeight());
        actionButton.setTouchable(Touchable.enabled);
        actionButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                PuzzleTile.this.pressHighlight.setVisible(false);
                PuzzleTile.this.context.handleSelectPhotoTouch(PuzzleTile.this.index);
            }
        });
        addActor(actionButton);
        // The lock icon shares the action button's corner, and isLocked reads its visibility.
        lockIcon = new Image(context.board.photoCloudDownload);
        lockIcon.setSize(buttonSize / ActorUtils.aspectRatio(context.board.photoCloudDownload), buttonSize);
        lockIcon.setPosition(marginX, marginY - lockIcon.getHeight());
        lockIcon.setVisible(false);
        addActor(lockIcon);
    }

    private void loadPhoto() {
        // This callback can arrive after the user has left the screen, and in that case it does
        // nothing.
        if (context.currentScreen != ScreenId.SELECT_PHOTOS) {
            return;
        }
        Pixmap boardLayout = context.board.getCustomPhotoPixmap(index, true);
        if (boardLayout == null) {
            setPhoto(context.board.photoBroken);
        } else {
            Texture texture = new Texture(boardLayout);
            setPhoto(new TextureRegion(texture));
            // Recorded only after setPhoto, because setPhoto disposes whatever photoTexture holds.
            // Assigning it first would dispose the new texture.
            photoTexture = texture;
        }
    }

    /**
     * Truncates toward zero and clamps to 0..100. For example, 7 of 48 pieces gives 14.58, which
     * becomes 14. With zero total pieces the float division gives infinity, which clamps to 100,
     * or NaN for 0 of 0, which casts to 0.
     */
    private int computePercent(int solvedPieces, int totalPieces) {
        int results = (int) ((float) solvedPieces / totalPieces * 100.0f);
        if (results < 0) {
            results = 0;
        }
        if (results > 100) {
            results = 100;
        }
        return results;
    }

    /**
     * For example, a 900 wide parent gives 900 * 0.86 * 0.3333, about 257.97.
     */
    public float sizeFor(float parentSize) {
        return parentSize * 0.86f * 0.3333f;
    }

    public boolean isTextureInvalid() {
        // Returns true only when the frame's region is no longer photoInnerShadow. A drawable of
        // another type throws ClassCastException, which is printed, and the method returns false.
        try {
            TextureRegionDrawable drawable = (TextureRegionDrawable) frameImage.getDrawable();
            TextureRegion region = drawable.getRegion();
            if (region != context.board.photoInnerShadow) {
                Gdx.app.log(getClass().getSimpleName(), "isTextureInvalid: Texture invalid by region");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isLocked() {
        return lockIcon.isVisible();
    }

    /**
     * Assigns a grid slot to the tile. An empty slot is given the index -999, which refresh checks
     * for. Lock state is updated before badges because updateBadges reads available. photoInfo
     * may be null, and then the saved progress is looked up.
     */
    public void bind(int imageIndex, PhotoCategory category, boolean isEmpty, ToastData photoInfo) {
        empty = isEmpty;
        index = imageIndex;
        source = category;
        if (empty) {
            index = -999;
        }
        updateLock();
        setPhoto(context.board.whiteBkg);
        // The tint applies only to this placeholder image. The photo loaded later is a new Image
        // with the default colour.
        photoImage.setColor(ACCENT_COLOR);
        updateBadges(photoInfo);
    }

    /**
     * Replaces the photo actor rather than its drawable. The old image is removed from photoGroup
     * first, so only one photo is ever a child, and the texture loadPhoto made for it is
     * disposed. A null region throws.
     */
    public void setPhoto(TextureRegion photoRegion) {
        if (photoRegion == null) {
            throw new RuntimeException("setPhotoIcon: photoRegion is null");
        }
        if (photoImage != null) {
            photoImage.remove();
            photoImage = null;
        }
        if (photoTexture != null) {
            photoTexture.dispose();
            photoTexture = null;
        }
        photoImage = new Image(photoRegion);
        photoImage.setSize(getWidth(), getHeight());
        photoGroup.addActor(photoImage);
    }

    public void updateLock() {
        // Hidden first, so user custom photos, which return early, never show the lock.
        lockIcon.setVisible(false);
        if (source == PhotoCategory.USER_CUSTOM) {
            return;
        }
        available = context.photoManager.isDownloaded(index);
        if (!available) {
            lockIcon.setVisible(true);
        }
    }

    public void updateBadges(ToastData photoInfo) {
        int totalPieces = 0;
        if (photoInfo == null) {
            // When no data is passed, it is fetched for the game's current picture size and
            // rotation.
            photoInfo = context.photoManager.getOrCreatePhotoInfo(index, context.pictureSize, context.rotated);
        }
        ToastData puzzleState = photoInfo;
        // While enabled, sometimes replaces the progress with random values, at most six times in total
        if (AdConfig.isDemoMode() && available && PhotoSelectScreen.clickCount < 6) {
            if (MathUtils.random(4) == 2) {
                totalPieces = context.pictureSize.pieceCount * 5 + MathUtils.random(11, 151);
                puzzleState = new ToastData(totalPieces, false, index, context.pictureSize, context.rotated, 0);
                PhotoSelectScreen.clickCount++;
            } else if (MathUtils.random(4) == 3) {
                // When pieceCount is small, n(3, pieceCount - 3) gets a range that may be empty or
                // inverted. Its result then depends on MathUtils.random.
                int randomPieceCount = MathUtils.random(3, context.pictureSize.pieceCount - 3) + 1;
                puzzleState = new ToastData(0, true, index, context.pictureSize, context.rotated, randomPieceCount);
                PhotoSelectScreen.clickCount++;
            }
        }
        badgeState = -1;
        boolean showTimer = false;
        boolean showPieces = false;
        boolean showBanner = false;
        boolean showPercent = false;
        if (!empty) {
            if (puzzleState.elapsedTime > 0) {
                showTimer = true;
                badgeState = 1;
                // totalPieces is reused here to hold the elapsed time given to formatTime.
                totalPieces = puzzleState.elapsedTime;
                showPieces = true;
                timeLabel.setText(ActorUtils.formatTime(totalPieces));
                ActorUtils.fitText(timeLabel, glyphLayout);
            }
            // A saved game replaces the timer with the percent label, but showPieces stays set.
            // For example, elapsed 120 with 30 of 100 pieces placed gives state 4, the count
            // badge, the hint banner and a 30 percent label.
            if (puzzleState.hasSavedGame) {
                showPercent = true;
                badgeState = 4;
                showTimer = false;
                totalPieces = puzzleState.placedPieces;
                progressPercent = computePercent(totalPieces, context.pictureSize.pieceCount);
                percentLabel.setText(context.strings.getPercentSolvedText(progressPercent));
                ActorUtils.fitText(percentLabel, glyphLayout);
            } else if (badgeState < 0) {
                if (available) {
                    badgeState = 3;
                } else {
                    badgeState = 2;
                }
            }
            // User custom tiles drop the state and show the action button, and their timer or
            // percent flags are kept.
            if (source == PhotoCategory.USER_CUSTOM) {
                badgeState = -1;
                showBanner = true;
            }
        }
        // For empty tiles every flag stays false, so all of these widgets are hidden.
        boolean hidePieces = !showPieces;
        countBadge.setVisible(showPieces);
        percentBackground.setVisible((showTimer || showPercent) && hidePieces);
        hintBanner.setVisible((showTimer || showPercent) && !hidePieces);
        timeLabel.setVisible(showTimer);
        percentLabel.setVisible(showPercent);
        actionButton.setVisible(showBanner);
    }

    public void refresh() {
        // Installing the white image first discards the previous photo and disposes its texture,
        // before either branch runs.
        setPhoto(context.board.whiteBkg);
        if (index == -999) {
            setPhoto(context.board.customPhoto);
            return;
        }
        PuzzleTile thiz = this;
        // The callback runs later and may find a different screen current. loadPhoto checks for
        // that.
        context.board.loadCustomPhotoAsync(index, true, () -> thiz.loadPhoto());
    }
}
