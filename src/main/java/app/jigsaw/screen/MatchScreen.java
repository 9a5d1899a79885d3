/*
 * Sets up one jigsaw match for the current photo on a scene2d stage: a header with a back button,
 * a preview board with a progress tag and trophy, a panel of four option rows, and a start button
 * that moves to the loading screen. show builds everything through setupScreen, in an order where
 * each builder reads positions from the one built before it, then either loads the full photo or
 * starts a download whose callbacks are moved onto the UI thread. While active, render runs two
 * countdowns: a half-second debounce for piece-count picks arriving through setIndex, and a
 * half-second poll that shows or hides the download overlay. Option toggles and slider changes
 * write game settings and then call refreshLabels, which reads game state back into the labels,
 * the progress tag and the tile grid over the preview.
 */
package app.jigsaw.screen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.core.JigsawGame;
import app.data.PuzzleConfig;
import app.data.ToastData;
import app.api.DownloadListener;
import app.model.AnalyticsEvent;
import app.model.PhotoCategory;
import app.model.PhotoSource;
import app.model.PieceCount;
import app.model.ScreenId;
import app.photo.DownloadOverlay;
import app.photo.PuzzleTile;
import app.slider.OptionSlider;
import app.slider.ZoomControl;
import app.ui.ToggleAction;
import app.util.ActorUtils;

import java.util.Random;

/**
 * Match setup screen for a chosen photo.
 *
 * What it does:
 * - Shows photo preview, progress (trophy icon), and option rows (photo link, rotation, board size, hints).
 * - Supports resume vs new game mode via bottom start button label.
 * - Shows a waiting dialog while the photo is downloading.
 *
 * Main flow:
 * - Build header/board/panel/start controls.
 * - Create UI rows from OptionSlider + ToggleAction callbacks.
 * - Poll saved progress + photo readiness and refresh labels.
 * - The start button switches to the loading screen.
 */
public class MatchScreen extends BaseScreen implements ZoomControl {
    /**
     * Built by setupScreen; previewImage's drawable is replaced whenever a small photo, a custom
     * photo pixmap or the big photo texture finishes loading.
     */
    private Image headerImage;
    private Image panelImage;
    private Image boardFrame;
    private Image boardEdge;
    private Image previewImage;

    /**
     * titleTextShadow is a translucent black copy of headerTitle, drawn just behind it with a
     * small offset.
     */
    private Label headerTitle;
    private Label titleTextShadow;
    private Button backButton;

    private Group headerGroup;
    /**
     * The tag, trophy and text are shown or hidden by updateProgress; previewGroup has the
     * preview's bounds and holds the tile images.
     */
    private Image progressBarOverlay;
    private Image progressIcon;
    private Group previewGroup;
    private Label progressText;

    /**
     * Stacked top to bottom in this order by layoutOptionRows, at row indexes 0 to 3.
     */
    private OptionSlider photoRow;
    private OptionSlider rotateRow;
    private OptionSlider sizeRow;
    private OptionSlider hintRow;

    private Label boardSizeLabel;
    private Button playButton;
    /**
     * The new-game and resume labels share one rectangle on the start button; setModeVisibility
     * shows exactly one of them with its shadow.
     */
    private Label newGameButtonLabel;
    private Label newGameButtonTextShadow;
    private Label loadGameButtonLabel;
    private Label loadGameButtonTextShadow;

    /** Overlay group that shows "loading photo" bar while assets are downloading. */
    private DownloadOverlay waitOverlay;
    /**
     * Millisecond time of the last accepted start click; clicks within 3000 ms of it are dropped.
     * Its initial 0 lets the first click through.
     */
    protected long lastStartClick;

    /**
     * render does nothing while this is false; show keeps it false while the stage is rebuilt.
     */
    public boolean active = false;
    /**
     * Each grid is sized for the largest side, PIECES_1024.side, so every board fits; layoutTiles
     * hides cells beyond the current grid. createTiles fills the plain grids once and the two
     * selected grids only once an advanced grid is seen, and layoutTiles shows either the plain
     * pair or the selected pair.
     */
    private final Image[][] tileImages=new Image[PieceCount.PIECES_1024.side][PieceCount.PIECES_1024.side];
    private final Image[][] tileFrames=new Image[PieceCount.PIECES_1024.side][PieceCount.PIECES_1024.side];
    private final Image[][] selectedTiles=new Image[PieceCount.PIECES_1024.side][PieceCount.PIECES_1024.side];
    private final Image[][] selectedFrames=new Image[PieceCount.PIECES_1024.side][PieceCount.PIECES_1024.side];

    /**
     * Copied from the PuzzleConfig in the constructor: photoKey holds the author name, photoPath
     * the author URL, and useDefaultTitle the userCustom flag, which hides the link button and
     * swaps in the own-photo title.
     */
    private String photoTitle="";
    private String photoKey="";
    private String photoPath="";
    private boolean useDefaultTitle=false;
    /**
     * Set when no PuzzleConfig exists for the photo; resume then shows an error toast and sends
     * the player to the theme screen.
     */
    private boolean needsFirstTheme =false;
    /**
     * Piece count used by the last refreshLabels; the initial null makes the first refresh lay out
     * the tiles.
     */
    private PieceCount lastPieceSize=null;
    /**
     * Debounce state for setIndex; -1 in both means no pick is pending.
     */
    private int pendingPieceIndex =-1;
    private float pendingTimer =-1f;
    /**
     * Stays -1 until updateGridSize first runs.
     */
    private int gridSize=-1;
    /**
     * Seconds left until updateHintTimer next checks the download state.
     */
    private float hintTimer =0f;

    public MatchScreen(JigsawGame game) {
        super(game, ScreenId.NEW_START_MATCH);
        // Resetting the shared touch time lets updateOptionRows animate the knobs during the first
        // second.
        OptionSlider.lastTouchTime = System.currentTimeMillis();
        PuzzleConfig st = game.matchController.getPuzzleForId(game.photoCount);
        // A null config leaves the photo fields empty and flags needsFirstTheme for resume to
        // handle.
        if (st != null) {
            photoTitle = st.title;
            photoKey = st.authorName;
            photoPath = st.authorUrl;
            useDefaultTitle = st.userCustom;
            needsFirstTheme =false;
        } else {
            needsFirstTheme =true;
        }

    }

    /**
     * Each row gets this screen as its ZoomControl, so the row can call back into the ZoomControl
     * methods this class implements.
     */
    private OptionSlider createOptionRow(TextureAtlas.AtlasRegion iconRegion, Actor widget, boolean showToggle, boolean iconOnly, ToggleAction callback) {
        return new OptionSlider(game, this, iconRegion, widget, showToggle, iconOnly, callback);
    }

    private OptionSlider createHintRow() {
        // Toggle bound to game.hintsEnabled and stored through setHighQualityPiecesMode.
        hintRow = createOptionRow(game.board.smallIconQuality, null, true, false, new ToggleAction() {
            @Override
            public boolean isActive() {
                return game.hintsEnabled;
            }

            @Override
            public void setActive(boolean isOn) {
                // Tapping the state already set does nothing, so no sound plays and nothing is
                // refreshed.
                if (game.hintsEnabled == isOn) return;
                game.ui.playButtonPress();
                game.settingsStore.setHighQualityPiecesMode(isOn);
                // With 800 or more pieces and game.hintsEnabled still false after the store call,
                // the board falls back to PIECES_0625; show and onChanged push the other way by
                // switching the mode on for such boards.
                if (game.pictureSize.pieceCount >= 800 && !game.hintsEnabled)
                    game.pictureSize = PieceCount.PIECES_0625;
                // Updates the subtitles and size value, and the tile grid too when the size fell
                // back.
                refreshLabels();
            }
        });
        hintRow.icon.setSize(hintRow.icon.getWidth() * 1.2f, hintRow.icon.getHeight() * 1.2f);
        return hintRow;
    }

    private OptionSlider createPhotoRow() {
        TextureAtlas.AtlasRegion iconRegion = game.board.smallIconPhoto;
        // Reads panelImage's width, so this runs only after buildOptionPanel has placed the panel.
        float iconSize = panelImage.getWidth() * 0.09f;
        Button linkButton = new Button(
                new TextureRegionDrawable(game.board.linkButton.get(0)),
                new TextureRegionDrawable(game.board.linkButton.get(1))
        );
        linkButton.setSize(iconSize, iconSize);
        // Hidden when useDefaultTitle is set, the same case in which buildOptionPanel drops the
        // author subtitle.
        linkButton.setVisible(!useDefaultTitle);
        linkButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.recordAction(AnalyticsEvent.UI_SMCLKLINK);
                game.ui.playButtonPress();
                openPhotoFile();
            }
        });
        photoRow = createOptionRow(iconRegion, linkButton, false, false, null);
        photoRow.interactive = false;
        return photoRow;
    }

    private OptionSlider createSizeRow() {
        TextureAtlas.AtlasRegion iconRegion = game.board.smallIconSize;
        float valueSize = panelImage.getWidth() * 0.165f;
        boardSizeLabel = new Label("1024", new Label.LabelStyle(game.board.regularBigFont, Color.WHITE));
        boardSizeLabel.setSize(valueSize, valueSize * 0.34f);
        // 16 is Align.right in libGDX.
        boardSizeLabel.setAlignment(16);
        // Fitted while the label reads 1024, so the font scale suits a four-digit count; the text
        // is then cleared until refreshLabels writes the real size.
        ActorUtils.fitText(boardSizeLabel, glyphLayout);
        boardSizeLabel.setText("");
        sizeRow = createOptionRow(iconRegion, boardSizeLabel, false, true, null);
        sizeRow.icon.setSize(sizeRow.icon.getWidth() * 0.9f, sizeRow.icon.getHeight() * 0.9f);
        return sizeRow;
    }

    private OptionSlider createRotateRow() {
        // Toggle bound to game.rotated.
        rotateRow = createOptionRow(game.board.smallIconRotate, null, true, false, new ToggleAction() {
            @Override
            public boolean isActive() {
                return game.rotated;
            }

            @Override
            public void setActive(boolean isOn) {
                if (game.rotated == isOn) return;
                game.ui.playButtonPress();
                // After the guard isOn differs from game.rotated, so storing !game.rotated stores
                // isOn. Nothing here rewrites the subtitle; it changes the next time refreshLabels
                // runs.
                game.settingsStore.setPieceRotation(!game.rotated);
            }
        });
        rotateRow.icon.setSize(rotateRow.icon.getWidth() * 1.2f, rotateRow.icon.getHeight() * 1.2f);
        return rotateRow;
    }

    private void buildHeader() {
        headerGroup = new Group();
        // Full screen width; the height is 80 percent of the screen width times the flag's aspect
        // ratio from ActorUtils.
        headerGroup.setSize(screenWidth() * 1f, screenWidth() * 0.8f * ActorUtils.aspectRatio(game.board.topTitleFlag));
        // The top edge sits one tenth of the header height below the screen top: y = screenHeight
        // - 1.1h, so top = screenHeight - 0.1h.
        headerGroup.setPosition(0, screenHeight() - headerGroup.getHeight() * 1.1f);
        // Only children take touches, so the flag image never swallows input.
        headerGroup.setTouchable(Touchable.childrenOnly);
        stage.addActor(headerGroup);

        headerImage = new Image(game.board.topTitleFlag);
        headerImage.setSize(headerGroup.getWidth(), headerGroup.getHeight());
        headerImage.setTouchable(Touchable.disabled);
        headerGroup.addActor(headerImage);

        backButton = new Button(
                new TextureRegionDrawable(game.board.backButton.get(0)),
                new TextureRegionDrawable(game.board.backButton.get(1))
        );
        backButton.setSize(headerImage.getHeight() * 0.7f, headerImage.getHeight() * 0.7f * ActorUtils.aspectRatio(game.board.backButton.get(0)));
        // Centres the button vertically at 51 percent of the header image, which starts at y 0
        // inside the group.
        backButton.setPosition(screenWidth() * 0.04f, headerImage.getY() + headerImage.getHeight() * 0.51f - backButton.getHeight() / 2f);
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.recordAction(AnalyticsEvent.UI_SMCLKBACK);
                // The click is recorded before the busy check, so ignored clicks are counted as
                // well.
                if(game.platform.isBusy()) return;
                game.ui.playButtonPress();
                goToPhotoPicker();
            }
        });
        headerGroup.addActor(backButton);

        headerTitle = new Label(game.strings.getStartPuzzleTitle(), new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        headerTitle.setSize(headerGroup.getWidth() * 0.65f, headerImage.getHeight() * 0.47f);
        headerTitle.setX(screenWidth() * 0.5f - headerTitle.getWidth() / 2f);
        headerTitle.setY(headerImage.getY() + headerImage.getHeight() * 0.55f - headerTitle.getHeight() / 2f);
        headerTitle.setAlignment(1);
        headerTitle.setTouchable(Touchable.disabled);
        // fitText sets a font scale that fits the box; the shadow copies that scale below, so this
        // call has to come first.
        ActorUtils.fitText(headerTitle, glyphLayout);

        // Offsets of 3 percent right and 7 percent down, relative to the title height.
        float shadowOffsetX = headerTitle.getHeight() * 0.03f;
        float shadowOffsetY = -headerTitle.getHeight() * 0.07f;
        titleTextShadow = new Label(headerTitle.getText(), new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        titleTextShadow.setSize(headerTitle.getWidth(), headerTitle.getHeight());
        titleTextShadow.setPosition(headerTitle.getX() + shadowOffsetX, headerTitle.getY() + shadowOffsetY);
        titleTextShadow.setAlignment(1);
        titleTextShadow.setFontScale(headerTitle.getFontScaleX());
        titleTextShadow.setColor(Color.BLACK);
        titleTextShadow.getColor().a = 0.6f;
        titleTextShadow.setTouchable(Touchable.disabled);
        // Added before the title so the shadow draws underneath it.
        headerGroup.addActor(titleTextShadow);
        headerGroup.addActor(headerTitle);
    }

    private void buildBoard() {
        // Needs headerGroup placed. Example: screen 1080 by 1920 with the header at y 1600 gives
        // 864 against (1600 - 806.4) * 0.95 = 753.92, so the frame side becomes 753.92.
        float frameSide = screenWidth() * 0.8f;
        float maxFrameSide = (headerGroup.getY() - screenHeight() * 0.42f) * 0.95f;
        if (frameSide > maxFrameSide) frameSide = maxFrameSide;

        boardFrame = new Image(game.board.whiteBkg);
        boardFrame.setSize(frameSide, frameSide);
        boardFrame.setX(screenWidth() / 2f - frameSide / 2f);
        // Centred halfway between the header bottom and 45 percent of the screen height; with the
        // numbers above the centre is (1600 + 864) / 2 = 1232, so y = 855.04.
        boardFrame.setY((headerGroup.getY() + screenHeight() * 0.45f) / 2f - frameSide / 2f);
        stage.addActor(boardFrame);

        boardEdge = new Image(game.board.photoShadow);
        // A shadow strip as tall as the frame, attached to its right edge.
        boardEdge.setSize(frameSide * 0.5f / ActorUtils.aspectRatio(game.board.photoShadow), frameSide);
        boardEdge.setX(boardFrame.getRight());
        boardEdge.setY(boardFrame.getY());
        stage.addActor(boardEdge);

        // The photo is 2 percent smaller than the frame, leaving a thin white border.
        float pictureSide = frameSide * 0.98f;
        previewImage = new Image(game.board.whiteBkg);
        previewImage.setSize(pictureSide, pictureSide);
        previewImage.setPosition(boardFrame.getX() + frameSide / 2f - pictureSide / 2f, boardFrame.getY() + frameSide / 2f - pictureSide / 2f);
        stage.addActor(previewImage);

        // A small photo region already in memory is shown at once; otherwise the tinted
        // placeholder below stays until an async load finishes.
        TextureAtlas.AtlasRegion smallPhoto = game.board.getSmallPhotoRegion(game.photoCount, game.theme);
        if (smallPhoto != null) {
            previewImage.setDrawable(new TextureRegionDrawable(smallPhoto));
            previewImage.setColor(Color.WHITE);
        } else {
            previewImage.setDrawable(new TextureRegionDrawable(game.board.whiteBkg));
            previewImage.setColor(PuzzleTile.ACCENT_COLOR);

            if (game.theme == PhotoCategory.USER_CUSTOM) {
                // The callback checks that this screen is still current before touching its
                // actors.
                game.board.loadCustomPhotoAsync(game.photoCount, true, new Runnable() {
                    @Override
                    public void run() {
                        if (game.currentScreen != ScreenId.NEW_START_MATCH) {
                            return;
                        }
                        Pixmap pixmap = game.board.getCustomPhotoPixmap(game.photoCount, true);
                        if (pixmap == null) {
                            // Shows the broken-photo image, keeping the accent tint set above.
                            previewImage.setDrawable(new TextureRegionDrawable(game.board.photoBroken));
                            return;
                        }

                        previewImage.setDrawable(new TextureRegionDrawable(new Texture(pixmap)));
                        previewImage.setColor(Color.WHITE);
                    }
                });
            } else {
                // refreshPreview then shows the loaded region, or the broken image if it is still
                // missing.
                game.board.loadSmallPhotoPack(game.theme, () -> refreshPreview());
            }
        }

        // Matches the preview bounds, so the tile coordinates computed in layoutTiles are local to
        // the photo.
        previewGroup = new Group();
        previewGroup.setSize(pictureSide, pictureSide);
        previewGroup.setPosition(previewImage.getX(), previewImage.getY());
        stage.addActor(previewGroup);

        progressIcon = new Image(game.board.trophySmall);
        progressIcon.setSize(frameSide * 0.4f, frameSide * 0.4f * ActorUtils.aspectRatio(game.board.trophySmall));
        // Placed so 20 percent of the trophy's width sticks out past the frame's right edge, 15
        // percent of the frame side above the frame bottom.
        progressIcon.setPosition(boardFrame.getX() + frameSide - progressIcon.getWidth() * 0.8f, boardFrame.getY() + frameSide * 0.15f);
        stage.addActor(progressIcon);

        progressBarOverlay = new Image(game.board.bigOrangeTag);
        progressBarOverlay.setSize(pictureSide * 1.004f, pictureSide * 0.4f);
        progressBarOverlay.setPosition(previewImage.getX() + previewImage.getWidth() / 2f - progressBarOverlay.getWidth() / 2f, previewImage.getY() * 0.9995f);
        stage.addActor(progressBarOverlay);

        progressText = new Label("", new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        progressText.setColor(Color.WHITE);
        progressText.setAlignment(1);
        // 80 percent of the tag's width and 30 percent of its height, low over the preview.
        progressText.setSize(progressBarOverlay.getWidth() * 0.8f, progressBarOverlay.getHeight() * 0.3f);
        progressText.setPosition(previewImage.getX() + previewImage.getWidth() * 0.50f - progressText.getWidth() / 2f, previewImage.getY() + progressText.getHeight() * 0.13f);
        stage.addActor(progressText);

    }

    private void buildOptionPanel() {
        Image panelShadow = new Image(game.board.shelfWithShadow);
        panelShadow.setSize(screenWidth() * 0.9f, screenWidth() * 0.9f * ActorUtils.aspectRatio(game.board.shelfWithShadow));
        panelShadow.setX(screenWidth() / 2f - panelShadow.getWidth() / 2f);
        // Needs boardFrame, because the shelf hangs right below it.
        panelShadow.setY(boardFrame.getY() - panelShadow.getHeight());
        stage.addActor(panelShadow);

        // The panel is 97 percent of the shelf's top y tall and top-aligned with the shelf, so it
        // reaches down to 3 percent of that value. Example: a shelf top at 855 gives a panel
        // 829.35 tall starting at y 25.65.
        float panelHeight = panelShadow.getTop() * 0.97f;
        float panelWidth = panelShadow.getWidth() * 0.94f;

        panelImage = new Image(game.board.flagStartMatch);
        panelImage.setSize(panelWidth, panelHeight);
        panelImage.setX(panelShadow.getX() + panelShadow.getWidth() * 0.517f - panelImage.getWidth() / 2f);
        panelImage.setY(panelShadow.getTop() - panelImage.getHeight());
        stage.addActor(panelImage);

        // shrink the shelf to a footer strip, keeping its top edge in place
        float footerHeight = panelHeight * 0.2f;
        // Example with a panel 829.35 tall: the footer is 165.87, so a shelf 500 tall at y 355
        // loses 334.13 and moves to y 689.13, top still at 855.
        float heightCut = panelShadow.getHeight() - footerHeight;
        panelShadow.setHeight(footerHeight);
        panelShadow.setY(panelShadow.getY() + heightCut);

        // Rows come after panelImage because createPhotoRow and createSizeRow size their widgets
        // from its width; each create method also stores its field, so these assignments repeat
        // that.
        photoRow = createPhotoRow();
        stage.addActor(photoRow);

        rotateRow = createRotateRow();
        stage.addActor(rotateRow);

        sizeRow = createSizeRow();
        stage.addActor(sizeRow);

        hintRow = createHintRow();
        stage.addActor(hintRow);

        layoutOptionRows();

        String customTitle = ActorUtils.formatTitle(photoTitle);
        String shortName = game.strings.getPhotoAuthorWithBy(formatPhotoName(photoKey));
        // For an own photo the title is replaced and the author subtitle is dropped.
        if (useDefaultTitle) {
            customTitle = game.strings.getPhotoByYou();
            shortName = null;
        }
        rotateRow.resizeTextArea();
        sizeRow.resizeTextArea();
        hintRow.resizeTextArea();
        photoRow.setLabelTexts(customTitle, shortName);
        // Off and On are placeholders; refreshLabels, which setupScreen calls after all builders,
        // writes the real states.
        rotateRow.setLabelTexts(game.strings.getStartPuzzleRotationTitle(), "Off");
        sizeRow.setLabelTexts(game.strings.getStartPuzzlePiecesTitle(), null);
        hintRow.setLabelTexts(game.strings.getHighQualityPiecesConfig(), "On");

        // Unifies title scales: the smaller of the size and rotate scales goes to those two rows
        // and the hint row, with subtitles at 85 percent of it. Example: size 0.8, rotate 0.9 and
        // photo 0.7 give 0.8 for three rows and 0.7 for the photo row only, since the later
        // minimum is applied to the photo row alone.
        float scale1 = Math.min(sizeRow.titleLabel.getFontScaleX(), rotateRow.titleLabel.getFontScaleX());
        rotateRow.titleLabel.setFontScale(scale1);
        sizeRow.titleLabel.setFontScale(scale1);
        hintRow.titleLabel.setFontScale(scale1);
        if (rotateRow.subtitleLabel != null) {
            rotateRow.subtitleLabel.setFontScale(scale1 * 0.85f);
        }
        if (hintRow.subtitleLabel != null) {
            hintRow.subtitleLabel.setFontScale(scale1 * 0.85f);
        }
        scale1 = Math.min(photoRow.titleLabel.getFontScaleX(), scale1);
        photoRow.titleLabel.setFontScale(scale1);
        if (photoRow.subtitleLabel != null) {
            photoRow.subtitleLabel.setFontScale(scale1 * 0.85f);
        }
    }

    private void buildStartButton() {
        playButton = new Button(
                new TextureRegionDrawable(game.board.dialogYesBigButton.get(0)),
                new TextureRegionDrawable(game.board.dialogYesBigButton.get(1))
        );
        // 45 percent of the panel width, placed at 14 percent of the panel height, so panelImage
        // must exist.
        playButton.setSize(panelImage.getWidth() * 0.45f, panelImage.getWidth() * 0.45f * ActorUtils.aspectRatio(game.board.dialogYesBigButton.get(0)));
        playButton.setX(panelImage.getX() + panelImage.getWidth() * 0.5f - playButton.getWidth() / 2f);
        playButton.setY(panelImage.getY() + panelImage.getHeight() * 0.14f);
        playButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.recordAction(AnalyticsEvent.UI_SMCLKSTART);
                // A busy platform blocks the start; the click is still recorded above.
                if (game.platform.isBusy()) {
                    return;
                }
                if ((lastStartClick + 3000) > System.currentTimeMillis())
                    return;
                // The time is stored before the texture check, so a click that only shows the
                // broken-photo toast also blocks clicks for 3 seconds.
                lastStartClick = System.currentTimeMillis();
                game.ui.playButtonPress();

                // The loading screen opens only once the big texture loaded by requestPreview
                // exists.
                if (game.board.bigPhotoTexture == null) {
                    game.showToast(game.strings.getPhotoBrokenToast());

                } else
                    game.setScreen(ScreenId.NEW_LOADING_MATCH);
            }
        });
        stage.addActor(playButton);

        // Both labels get the same box centred at 57 percent of the button height.
        newGameButtonLabel = new Label(game.strings.getStartMatchButton(), new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        newGameButtonLabel.setSize(playButton.getWidth() * 0.8f, playButton.getHeight() * 0.5f);
        newGameButtonLabel.setX(playButton.getX() + playButton.getWidth() * 0.5f - newGameButtonLabel.getWidth() / 2f);
        newGameButtonLabel.setY(playButton.getY() + playButton.getHeight() * 0.57f - newGameButtonLabel.getHeight() / 2f);
        newGameButtonLabel.setAlignment(1);
        newGameButtonLabel.setTouchable(Touchable.disabled);
        ActorUtils.fitText(newGameButtonLabel, glyphLayout);

        float shadowOffsetX = newGameButtonLabel.getHeight() * 0.04f;
        float shadowOffsetY = -newGameButtonLabel.getHeight() * 0.08f;
        newGameButtonTextShadow = new Label(newGameButtonLabel.getText(), new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        newGameButtonTextShadow.setSize(newGameButtonLabel.getWidth(), newGameButtonLabel.getHeight());
        newGameButtonTextShadow.setPosition(newGameButtonLabel.getX() + shadowOffsetX, newGameButtonLabel.getY() + shadowOffsetY);
        newGameButtonTextShadow.setAlignment(1);
        newGameButtonTextShadow.setFontScale(newGameButtonLabel.getFontScaleX());
        newGameButtonTextShadow.setColor(Color.BLACK);
        newGameButtonTextShadow.getColor().a = 0.6f;
        newGameButtonTextShadow.setTouchable(Touchable.disabled);
        stage.addActor(newGameButtonTextShadow);
        stage.addActor(newGameButtonLabel);

        loadGameButtonLabel = new Label(game.strings.getMatchPausedResumeMatch(), new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        loadGameButtonLabel.setSize(playButton.getWidth() * 0.8f, playButton.getHeight() * 0.5f);
        loadGameButtonLabel.setX(playButton.getX() + playButton.getWidth() * 0.5f - loadGameButtonLabel.getWidth() / 2f);
        loadGameButtonLabel.setY(playButton.getY() + playButton.getHeight() * 0.57f - loadGameButtonLabel.getHeight() / 2f);
        loadGameButtonLabel.setAlignment(1);
        loadGameButtonLabel.setTouchable(Touchable.disabled);
        // Starts hidden; setModeVisibility, called from refreshLabels, sets the real state of both
        // labels and both shadows.
        loadGameButtonLabel.setVisible(false);
        ActorUtils.fitText(loadGameButtonLabel, glyphLayout);

        loadGameButtonTextShadow = new Label(loadGameButtonLabel.getText(), new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        loadGameButtonTextShadow.setSize(loadGameButtonLabel.getWidth(), loadGameButtonLabel.getHeight());
        // Reuses the new-game shadow offsets; both labels have the same height, so the offsets
        // match.
        loadGameButtonTextShadow.setPosition(loadGameButtonLabel.getX() + shadowOffsetX, loadGameButtonLabel.getY() + shadowOffsetY);
        loadGameButtonTextShadow.setAlignment(1);
        loadGameButtonTextShadow.setFontScale(loadGameButtonLabel.getFontScaleX());
        loadGameButtonTextShadow.setColor(Color.BLACK);
        loadGameButtonTextShadow.getColor().a = 0.6f;
        loadGameButtonTextShadow.setTouchable(Touchable.disabled);
        stage.addActor(loadGameButtonTextShadow);
        stage.addActor(loadGameButtonLabel);
    }

    @Override
    public void pause() {

    }

    /**
     * Float division truncated and clamped to 0 to 100. Example: 37 of 64 gives 57.8, returned as
     * 57. A max of 0 gives NaN or infinity in float; the int cast turns NaN into 0 and infinity
     * into Integer.MAX_VALUE, which the clamp lowers to 100.
     */
    private int percent(int value, int max) {
        int percent = (int) (((float) value / (float) max) * 100);
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        return percent;
    }

    /**
     * True once gridSize squared reaches PIECES_0289's count; with the initial -1 the square is 1.
     */
    private boolean isAdvancedGrid() {
        return PieceCount.PIECES_0289.pieceCount <= (gridSize * gridSize);
    }

    /**
     * Decides whether the photo can be used without a download: custom photos always pass,
     * unavailable ones fail, a local file passes, and the big static file passes only if its
     * length matches the server size list or the name is not listed.
     */
    private boolean isPhotoLoaded() {

        // No theme or a photoCount of 0 or less means no photo.
        if (game.theme != null && game.photoCount > 0) {
            if (game.theme == PhotoCategory.USER_CUSTOM) {
                return true;
            }
            if (!game.storage.isAvailable(game.photoCount)) return false;
            if (game.storage.localFile(game.photoCount).exists())
                return true;

            FileHandle photoFileHandle=game.storage.getPhotoFile(game.photoCount, PhotoSource.STATIC_BIG);
            if(photoFileHandle.exists()) {

                String testImageFNMatch = photoFileHandle.name();
                long bytesActual = photoFileHandle.length();
                int iOnServerExpectLC = game.findServerFileSize(testImageFNMatch);
                // A negative size means the name is not in the list; the .jgsaw name is then
                // retried with .jpg, and String.replace swaps every occurrence.
                if(iOnServerExpectLC<0&&testImageFNMatch.endsWith(".jgsaw")) {
                    // if not found, try the .jpg name instead
                    testImageFNMatch = testImageFNMatch.replace(".jgsaw", ".jpg");
                    iOnServerExpectLC = game.findServerFileSize(testImageFNMatch);
                }
                // An unlisted file cannot be checked, so it is accepted.
                if(iOnServerExpectLC<0)
                    return true;
                if(iOnServerExpectLC==bytesActual) {
                    return true;
                } else {
                    Gdx.app.log(getClass().getSimpleName(), String.format(
                            "ERROR - downloaded photo file wrong size from sizes TXT: " +
                                    " actualSize[%d] expSize[%d]", bytesActual, iOnServerExpectLC));
                    // game.messages remembers names that already failed the size check once.
                    boolean isInErrorList = false;
                    for (int i=0;i<game.messages.size(); ++i){
                        if (game.messages.get(i).equals(testImageFNMatch)) {
                            isInErrorList = true;
                        }
                    }
                    if (isInErrorList) {
                        // size already mismatched once: hand the name to the image loader and accept the file
                        game.server.reportWrongFileSize(testImageFNMatch);
                        return true;
                    } else {
                        // First mismatch: the file is deleted, the name remembered, and control
                        // falls through to false, so setupScreen starts a new download.
                        photoFileHandle.delete();
                        game.messages.add(testImageFNMatch);
                    }
                }

            }
        }
        return false;
    }

    private void refreshPreview() {
        TextureAtlas.AtlasRegion photoRegion = game.board.getSmallPhotoRegion(game.photoCount, game.theme);
        // White clears the accent tint set while the placeholder was shown.
        previewImage.setColor(Color.WHITE);

        if (photoRegion != null) {
            previewImage.setDrawable(new TextureRegionDrawable(photoRegion));
        } else {
            previewImage.setDrawable(new TextureRegionDrawable(game.board.photoBroken));
        }
    }

    private void onPhotoMissing() {
        // Late callbacks after leaving this screen do nothing.
        if (game.currentScreen != ScreenId.NEW_START_MATCH) {
            return;
        }
        goToPhotoPicker();
        game.showToast(game.strings.getNoInternetError());
    }

    private void resumeSavedGame() {
        // Runs after a successful download; with no game.settings nothing happens.
        if (game.settings == null) {
            return;
        }
        game.photoManager.refreshDownloads();
        // Zero makes the next updateHintTimer call check download state right away.
        hintTimer = 0;
        requestPreview();
    }

    private void refreshPreviewTexture() {
        // Callback of requestPreview; ignored once this screen is no longer current.
        if (game.currentScreen != ScreenId.NEW_START_MATCH) {
            return;
        }
        previewImage.setColor(Color.WHITE);
        Texture texture = game.board.bigPhotoTexture;
        if (texture != null) {
            previewImage.setDrawable(new TextureRegionDrawable(texture));
        } else {
            previewImage.setDrawable(new TextureRegionDrawable(game.board.photoBroken));
        }
    }

    private void openPhotoFile() {
        // Only a path longer than five characters is opened; null and shorter values are ignored.
        if (photoPath != null && photoPath.length() > 5) {
            game.openUrl(photoPath);
        }
    }

    private void setupScreen() {
        // Releases the big photo, small photo pixmaps and renderer, and hides ads, before the
        // stage is rebuilt from scratch.
        game.selectionState = 0;
        game.board.unloadBigPhoto();
        game.board.disposeSmallPhotoPixmaps();
        game.renderer.dispose();
        game.ads.hide();
        if (game.photoManager.needsReload) {
            game.photoManager.refreshDownloads();
        }

        // show can run again on a screen that already has actors, so the old ones are dropped
        // first.
        stage.clear();

        InputMultiplexer multiplexer = new InputMultiplexer();
        // game.inputHandler is added first, so it sees each event before the stage.
        multiplexer.addProcessor(game.inputHandler);
        multiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(multiplexer);

        Image background = new Image(game.board.staticBkg);
        // Slightly larger than the screen and centred, so no edge shows around it.
        background.setSize(screenWidth() * 1.006f, screenHeight() * 1.006f);
        background.setPosition(screenWidth() / 2f - background.getWidth() / 2f, screenHeight() / 2f - background.getHeight() / 2f);
        stage.addActor(background);

        // The order matters: the board reads the header position, the panel reads the board frame,
        // the rows and start button read the panel, and createTiles adds to the previewGroup built
        // with the board.
        buildHeader();
        buildBoard();
        buildOptionPanel();
        buildStartButton();
        createTiles();
        // The header is raised above the board and panel, and the download dialog sits above the
        // header.
        headerGroup.setZIndex(20);

        waitOverlay = new DownloadOverlay(game, this);
        waitOverlay.setZIndex(21);
        // addActor appends the overlay as the last child, which draws it above everything else.
        stage.addActor(waitOverlay);

        refreshLabels();
        updateHintTimer(99f);

        // A usable photo is loaded at once; otherwise the download callbacks route through
        // onPhotoFailed, onPhotoReady and onPhotoMissingCallback, and the downloaded bytes
        // themselves are not read here.
        if (isPhotoLoaded()) {
            requestPreview();
        } else {
            game.server.downloadPhoto(game.photoCount, new DownloadListener() {
                @Override
                public void onError(Throwable t) {
                    onPhotoFailed(t);
                }

                @Override
                public void onSuccess(String s, byte[] bytes) {
                    onPhotoReady();
                }

                @Override
                public void onNoInternet() {
                    onPhotoMissingCallback();
                }
            });
        }
    }

    private void updateGridSize() {
        // Example: below side 8 the side is used as is; the constant right after PIECES_0064 gives
        // 9, whatever its side field holds.
        gridSize = game.pictureSize.side;
        // from side 8 upwards the grid grows by one per enum step
        if (gridSize >= 8) {
            gridSize = game.pictureSize.ordinal() - PieceCount.PIECES_0064.ordinal() + 8;
        }
    }

    private void updateHintTimer(float delta) {
        // The timer runs in steps of 0.5 seconds, so dialog and download checks run at most twice
        // a second. setupScreen passes 99 to force a check right away.
        hintTimer -= delta;
        if (hintTimer > 0f) {
            return;
        }
        hintTimer = 0.5f;

        // Pending download list refreshes also happen from this poll.
        if (game.photoManager.needsReload) {
            game.photoManager.refreshDownloads();
        }

        // Custom photos are never downloaded, so the dialog is not shown for them.
        if (game.theme == PhotoCategory.USER_CUSTOM) {
            waitOverlay.setVisible(false);
            return;
        }

        // The dialog stays up while the photo is unavailable. When it becomes available the
        // dialog is hidden once and the preview is requested; the isVisible test keeps that
        // request from repeating every tick.
        if (!game.storage.isAvailable(game.photoCount)) {
            waitOverlay.setVisible(true);
        } else if (waitOverlay.isVisible()) {
            waitOverlay.setVisible(false);
            requestPreview();
        }
    }

    private void layoutTiles() {
        // Called before updateGridSize, so createTiles decides about the selected grids with the
        // previous gridSize; the selectedTiles check below covers grids not yet built.
        createTiles();
        // Seeded with the time, so each layout flips tiles differently.
        Random random = new Random(System.currentTimeMillis());
        float tileSize = previewImage.getWidth();
        updateGridSize();
        boolean advanced = isAdvancedGrid();
        // Cell size. Example: a preview 740 wide with gridSize 10 gives cells of 74.
        float center = tileSize / gridSize;

        for (int row = 0; row < tileImages.length; ++row) {
            // Only gridSize - 1 rows are shown, one per interior line; row r sits on the line at
            // (r + 1) cells.
            boolean rowInside = row < gridSize - 1;
            float lineY = center * (row + 1);
            for (int col = 0; col < tileImages[row].length; ++col) {
                boolean colInside = col < gridSize;

                tileImages[row][col].setVisible(rowInside && colInside && !advanced);
                tileFrames[row][col].setVisible(rowInside && colInside && !advanced);
                tileImages[row][col].setSize(center, center);
                tileFrames[row][col].setSize(center, center);
                tileImages[row][col].setOrigin(center / 2f, center / 2f);
                tileFrames[row][col].setOrigin(center / 2f, center / 2f);
                // A scale of -1 mirrors around the cell centre set by setOrigin, so shapes vary
                // without moving.
                tileImages[row][col].setScale(random.nextBoolean() ? 1f : -1f, random.nextBoolean() ? 1f : -1f);
                tileFrames[row][col].setScale(random.nextBoolean() ? 1f : -1f, random.nextBoolean() ? 1f : -1f);

                // Horizontal pieces sit at (col cells, half a cell below the line) and vertical
                // pieces use the same numbers with x and y swapped, mirroring them across the
                // diagonal. Example with cells of 74: row 0, col 2 puts the horizontal piece at
                // (148, 37) and the vertical one at (37, 148).
                float y2 = center * col;
                float pivotX = lineY - center / 2f;
                tileImages[row][col].setX(y2);
                tileImages[row][col].setY(pivotX);
                tileFrames[row][col].setX(pivotX);
                tileFrames[row][col].setY(y2);

                // The selected pair exists only after createTiles has seen an advanced grid.
                if (selectedTiles[0][0] != null) {
                    selectedTiles[row][col].setVisible(rowInside && colInside && advanced);
                    selectedFrames[row][col].setVisible(rowInside && colInside && advanced);
                    selectedTiles[row][col].setSize(center, center);
                    selectedFrames[row][col].setSize(center, center);
                    selectedTiles[row][col].setOrigin(center / 2f, center / 2f);
                    selectedFrames[row][col].setOrigin(center / 2f, center / 2f);
                    selectedTiles[row][col].setScale(random.nextBoolean() ? 1f : -1f, random.nextBoolean() ? 1f : -1f);
                    selectedFrames[row][col].setScale(random.nextBoolean() ? 1f : -1f, random.nextBoolean() ? 1f : -1f);
                    selectedTiles[row][col].setX(y2);
                    selectedTiles[row][col].setY(pivotX);
                    selectedFrames[row][col].setX(pivotX);
                    selectedFrames[row][col].setY(y2);
                }
            }
        }
    }

    private void layoutOptionRows() {
        // Example: a panel 800 tall at y 0 gives a first row at 773.57 and a band bottom at 300.3,
        // so each row step is 118.32.
        float firstRowY = panelImage.getY() + panelImage.getHeight() * 0.966967f;
        // The four rows fill evenly the band from about 97 percent to about 38 percent of the
        // panel height. getSliderHeight repeats this formula, so both must change together.
        float rowStep = (firstRowY - (panelImage.getY() + panelImage.getHeight() * (0.3753754f))) / 4f;
        photoRow.layoutRow(rowStep, firstRowY, 0);
        rotateRow.layoutRow(rowStep, firstRowY, 1);
        sizeRow.layoutRow(rowStep, firstRowY, 2);
        hintRow.layoutRow(rowStep, firstRowY, 3);
    }

    private void updateProgress(ToastData info) {
        // The bar shows either the saved progress or the best time. Saved progress wins when both
        // apply. The trophy shows only with a best time.
        boolean show = info.hasSavedGame || info.elapsedTime > 0;
        progressBarOverlay.setVisible(show);
        progressText.setVisible(show);
        progressIcon.setVisible(info.elapsedTime > 0);
        if (!show) {
            return;
        }

        if (info.hasSavedGame) {
            // Percent of the current board's pieces already placed in the saved game.
            int pieces = percent(info.placedPieces, game.pictureSize.pieceCount);
            progressText.setText(game.strings.getPercentSolvedText(pieces));
        } else if (info.elapsedTime > 0) {
            progressText.setText(game.strings.getBestTimeText(ActorUtils.formatTime(info.elapsedTime)));
        }
        ActorUtils.fitText(progressText, glyphLayout);
    }

    private void requestPreview() {
        // refreshPreviewTexture runs when loading ends; the start button depends on the texture
        // this creates.
        game.board.loadBigPhoto(game.theme, game.photoCount, () -> refreshPreviewTexture());
    }

    private String formatPhotoName(String rawName) {
        // Null gets a fixed placeholder; names under 15 characters pass unchanged. Longer names
        // are cut to 15 characters plus three dots, so a 20-character name becomes 18 characters;
        // the padding never matters because the name is already at least 15 long.
        if (rawName == null) {
            return "john d.";
        }
        if (rawName.length() < 15) {
            return rawName;
        }
        return (rawName + "     ").substring(0, 15) + "...";
    }

    private void refreshLabels() {
        // Any pending slider pick is dropped; callers that want it applied, such as updateTimers,
        // set game.pictureSize first.
        pendingTimer = -1f;
        pendingPieceIndex = -1;
        ToastData info = game.photoManager.getOrCreatePhotoInfo(game.photoCount, game.pictureSize, game.rotated);
        boolean hasSaved = info.hasSavedGame;

        // Tiles are relaid only when the piece count changed since the last refresh.
        if (lastPieceSize != game.pictureSize) {
            layoutTiles();
        }

        setModeVisibility(hasSaved);
        updateSizeLabel(-1);
        updateProgress(info);
        rotateRow.subtitleLabel.setText(game.strings.getRotationOnOff(game.rotated));
        boardSizeLabel.setText("" + game.pictureSize.pieceCount);
        // The hint row reuses the rotation on/off wording.
        hintRow.subtitleLabel.setText(game.strings.getRotationOnOff(game.hintsEnabled));
        lastPieceSize = game.pictureSize;
    }

    private void updateSizeLabel(int pieceCount) {
        if (boardSizeLabel == null) {
            return;
        }
        // A positive count shows that pick at once; anything else shows the current board size.
        int value = pieceCount > 0 ? pieceCount : game.pictureSize.pieceCount;
        boardSizeLabel.setText("" + value);
    }

    /**
     * Runs the size change picked with setIndex only after 0.5 seconds with no new pick.
     * This keeps a moving slider from rebuilding the labels and the tile grid on every step. A
     * value of -1 means nothing is pending.
     */
    private void updateTimers(float delta) {
        // Both -1 and 0 mean idle. Example: a pick at 0.5 seconds with frames of 0.016 fires after
        // about 32 frames; a different pick in between restarts the wait.
        if (pendingTimer <= 0f) {
            return;
        }
        pendingTimer -= delta;
        if (pendingTimer > 0f) {
            return;
        }
        // pendingPieceIndex holds the piece count that setIndex received, not an array
        // index.
        game.pictureSize = PieceCount.fromPieceCount(pendingPieceIndex);
        refreshLabels();
        pendingTimer = -1f;
        pendingPieceIndex = -1;
    }

    private void setModeVisibility(boolean hasSaved) {
        newGameButtonLabel.setVisible(!hasSaved);
        newGameButtonTextShadow.setVisible(!hasSaved);
        loadGameButtonLabel.setVisible(hasSaved);
        loadGameButtonTextShadow.setVisible(hasSaved);
    }

    private void createTiles() {
        // The plain grids are built once, tested through the first cell; images start hidden and
        // layoutTiles sizes and places them.
        if (tileImages[0][0] == null) {
            for (int row = 0; row < tileImages.length; ++row) {
                for (int col = 0; col < tileImages[row].length; ++col) {
                    tileImages[row][col] = new Image(game.board.interlockHorizX);
                    tileImages[row][col].setSize(11 * scale, 11 * scale);
                    tileImages[row][col].setPosition(0f, 0f);
                    tileImages[row][col].setVisible(false);
                    previewGroup.addActor(tileImages[row][col]);

                    tileFrames[row][col] = new Image(game.board.interlockVertX);
                    tileFrames[row][col].setSize(11 * scale, 11 * scale);
                    tileFrames[row][col].setPosition(0f, 0f);
                    tileFrames[row][col].setVisible(false);
                    previewGroup.addActor(tileFrames[row][col]);
                }
            }
        }
        // The selected grids are built at most once, and only when isAdvancedGrid holds at the
        // time of the call.
        if (!isAdvancedGrid()) {
            return;
        }
        if (selectedTiles[0][0] != null) {
            return;
        }
        for (int row = 0; row < tileImages.length; ++row) {
            for (int col = 0; col < tileImages[row].length; ++col) {
                selectedTiles[row][col] = new Image(game.board.interlockHorizSmallX);
                selectedTiles[row][col].setSize(11 * scale, 11 * scale);
                selectedTiles[row][col].setPosition(0f, 0f);
                selectedTiles[row][col].setVisible(false);
                previewGroup.addActor(selectedTiles[row][col]);

                selectedFrames[row][col] = new Image(game.board.interlockVertSmallX);
                selectedFrames[row][col].setSize(11 * scale, 11 * scale);
                selectedFrames[row][col].setPosition(0f, 0f);
                selectedFrames[row][col].setVisible(false);
                previewGroup.addActor(selectedFrames[row][col]);
            }
        }
    }

    private void updateOptionRows() {
        // Knobs animate only within 1000 ms of the last touch; the hint row is not animated.
        if (OptionSlider.lastTouchTime + 1000L < System.currentTimeMillis()) {
            return;
        }
        photoRow.animateKnob();
        rotateRow.animateKnob();
        sizeRow.animateKnob();
    }

    @Override
    public void show() {
        // Kept false while building, so render never draws a half-built stage.
        active = false;
        setupScreen();
        active = true;
        // Boards of 800 or more pieces force high-quality mode on.
        if (game.pictureSize.pieceCount >= 800 && !game.hintsEnabled) {
            game.settingsStore.setHighQualityPiecesMode(true);
        }
        OptionSlider.lastTouchTime = System.currentTimeMillis();
    }

    public void goToPhotoPicker() {
        // Defaults to the photo list, returns to the previous screen if it was one of the two
        // pickers, and a null theme overrides both with the theme picker.
        ScreenId target = ScreenId.SELECT_PHOTOS;
        if (game.previousScreen == ScreenId.SELECT_PHOTOS || game.previousScreen == ScreenId.SELECT_THEME) {
            target = game.previousScreen;
        }
        if (game.theme == null) {
            target = ScreenId.SELECT_THEME;
        }
        game.setScreen(target);
    }

    protected void onPhotoFailed(Throwable t) {
        // Callbacks may arrive off the render thread, so the work is posted to the UI thread and
        // skipped if this screen is no longer current.
        game.platform.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (game.currentScreen != ScreenId.NEW_START_MATCH) {
                    return;
                }
                goToPhotoPicker();
                game.showToast(game.strings.getNoInternetErrorMessage());
                // The throwable is logged when present, otherwise only a plain message.
                if (t != null) {
                    Gdx.app.error(getClass().getSimpleName(), "onCommException: Failed to download photo " + game.photoCount + ": ", t);
                } else {
                    Gdx.app.log(getClass().getSimpleName(), "onCommException: Failed to download photo " + game.photoCount);
                }
            }
        });
    }

    protected void onPhotoMissingCallback() {
        game.platform.runOnUiThread(() -> onPhotoMissing());
    }

    protected void onPhotoReady() {
        game.platform.runOnUiThread(() -> resumeSavedGame());
    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onLeave() {

    }

    @Override
    public void resize(int width, int height) {
        // true centres the camera on the new viewport.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void dispose() {
        stage.dispose();
    }

    @Override
    public float getSliderX() {
        // Centres a slider 90 percent as wide as the panel.
        return panelImage.getX() + panelImage.getWidth() / 2f - getSliderWidth() / 2f;
    }

    public void onLayout() {
    }

    @Override
    public float getSliderWidth() {
        return panelImage.getWidth() * 0.9f;
    }

    @Override
    protected float getHeaderHeight() {
        return 0f;
    }

    @Override
    public void setIndex(int index) {
        // The label shows the pick at once, while the heavier refresh waits for updateTimers;
        // repeating the pending value does not restart the wait.
        updateSizeLabel(index);
        if (pendingPieceIndex == index) {
            return;
        }
        pendingPieceIndex = index;
        pendingTimer = 0.5f;
    }

    @Override
    public void hide() {
    }

    @Override
    public boolean onBackPressed() {
        // The event is recorded before a dialog is closed as well, and the press is always
        // reported as handled.
        game.recordAction(AnalyticsEvent.UI_SMONBACK);
        // An open dialog is closed first; the back press leaves the screen only when there is
        // none.
        if (dialog != null && dialog.isVisible()) {
            dialog.hide();
            dialog.setVisible(false);
            dialog.remove();
            dialog = null;
            return true;
        }
        goToPhotoPicker();
        return true;
    }

    @Override
    public void onChanged() {
        game.recordAction(AnalyticsEvent.UI_SMROTCHANGED);
        OptionSlider.lastTouchTime = System.currentTimeMillis();
        // gridSize is updated before refreshLabels, so the createTiles call inside layoutTiles
        // sees the new size.
        updateGridSize();
        if (game.pictureSize.pieceCount >= 800 && !game.hintsEnabled) {
            game.settingsStore.setHighQualityPiecesMode(true);
        }
        refreshLabels();
    }

    @Override
    public void onSettingsChanged() {
        onChanged();
    }

    @Override
    public float getSliderHeight() {
        // Same value as rowStep in layoutOptionRows; panelImage's y cancels out, leaving (0.966967
        // - 0.3753754) of the height divided by 4.
        return (panelImage.getY() + panelImage.getHeight() * 0.966967f - (panelImage.getY() + panelImage.getHeight() * 0.3753754f)) / 4f;
    }

    @Override
    public void resume() {
        stage.setDebugAll(false);
        OptionSlider.lastTouchTime = System.currentTimeMillis();
        // With no config for the photo, an error toast shows and the theme screen opens.
        if (needsFirstTheme) {
            showToast(game.strings.getGenericErrorPhrase(152));
            game.setScreen(ScreenId.SELECT_THEME);
        }
    }

    @Override
    public void render(float delta) {
        if (!active) {
            return;
        }
        // Debounce first, then the download poll and knob animation, then the stage acts and
        // draws.
        updateTimers(delta);
        updateHintTimer(delta);
        updateOptionRows();
        stage.act(delta);
        Gdx.gl.glClearColor(0.33f, 0.11f, 0.04f, 1f);
        // clear the color buffer
        Gdx.gl.glClear(16384);
        stage.draw();
    }

}
