/*
 * Builds a square tile for one last-played puzzle entry, showing its photo, frame images, a badge
 * with the piece count and the solved percentage. A click resumes that puzzle through the theme
 * screen. The constructor lays out the actors, then refreshLabels recomputes the text and
 * loadPreview starts an asynchronous image load. User custom photos go through
 * loadCustomPhotoAsync and loadThemeImage, and the others through loadSmallPhotoAsync and
 * setThemeImage. Both callbacks do nothing once the theme selection screen is no longer current,
 * and a missing pixmap shows the broken-photo image.
 */
package app.photo;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.core.JigsawGame;
import app.data.PuzzleState;
import app.jigsaw.screen.ThemeSelectScreen;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.model.ScreenId;
import app.util.ActorUtils;
import app.util.AdConfig;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.Texture;

public class ThemeTile extends Group {
    private final Image themeImage;
    private final Label percentLabel;
    /**
     * The entry's id, category, piece count and rotation drive the progress, the preview and the
     * resume call.
     */
    private final SaveEntry item;
    /**
     * Supplies the glyphLayout for fitting text and receives the resume call.
     */
    private final ThemeSelectScreen styleSource;
    private final Image pressHighlight;
    private final Label indexLabel;
    private final JigsawGame context;

    public ThemeTile(JigsawGame context, SaveEntry entry, float size, ThemeSelectScreen screen) {
        item = entry;
        this.context = context;
        styleSource = screen;
        Image rightFrame = new Image(context.board.photoShadow);
        rightFrame.setSize(size / ActorUtils.aspectRatio(context.board.photoShadow), size);
        rightFrame.setPosition(0.99f * size, 0.0f);
        Image leftFrame = new Image(context.board.photoInnerShadow);
        float frameHeight = 1.2f * size;
        // Uses the same inner shadow proportions and 12% offset as PuzzleTile's frame.
        leftFrame.setSize(frameHeight / ActorUtils.aspectRatio(context.board.photoInnerShadow), size);
        leftFrame.setPosition(0.12f * size, 0.0f);
        Image topFrame = new Image(context.board.photoOrangeTopBkg);
        topFrame.setSize(size, ActorUtils.aspectRatio(context.board.photoOrangeTopBkg) * size);
        topFrame.setPosition(0.0f, size - topFrame.getHeight() * 0.6f);
        pressHighlight = new Image(context.board.photoActiveEffect);
        pressHighlight.setSize(frameHeight, frameHeight);
        pressHighlight.setX(0.5f * size - pressHighlight.getWidth() / 2.0f);
        pressHighlight.setY(0.55f * size - pressHighlight.getHeight() / 2.0f);
        pressHighlight.setVisible(false);
        Image badge = new Image(context.board.lastPlayedSize);
        float badgeSize = 0.44f * size;
        badge.setSize(badgeSize, badgeSize);
        badge.setPosition(0.0f, size - badge.getHeight());
        // The badge label shows the puzzle's piece count, not an index.
        indexLabel = new Label("" + entry.pieceCount.pieceCount, new Label.LabelStyle(context.board.boldSmallFont, Color.WHITE));
        indexLabel.setSize(0.26f * size, 0.125f * size);
        indexLabel.setX(badge.getX() + badge.getWidth() * 0.36f - indexLabel.getWidth() / 2.0f);
        indexLabel.setY(badge.getY() + badge.getHeight() * 0.72f - indexLabel.getHeight() / 2.0f);
        indexLabel.setAlignment(1);
        ActorUtils.fitText(indexLabel, screen.glyphLayout);
        // This value is computed again by refreshLabels at the end of the constructor. In demo
        // mode the two results are independent random numbers.
        int progress = computeProgress(entry.photoId, entry.category, entry.pieceCount, entry.rotation);
        percentLabel = new Label(context.strings.getPercentSolvedText(progress), new Label.LabelStyle(context.board.boldSmallFont, Color.WHITE));
        percentLabel.setColor(Color.WHITE);
        percentLabel.setAlignment(1);
        percentLabel.setSize(0.9f * size, 0.14f * size);
        percentLabel.setX(size / 2.0f - percentLabel.getWidth() / 2.0f);
        percentLabel.setY(0.025f * size);
        ActorUtils.fitText(percentLabel, screen.glyphLayout);
        setSize(size, size);
        themeImage = new Image(context.board.whiteBkg);
        themeImage.setSize(size, size);
        // The tint is overwritten straight away by loadPreview, which sets the colour to white.
        themeImage.setColor(PuzzleTile.ACCENT_COLOR);
        Image bottomBar = new Image(context.board.bottomBar);
        bottomBar.setSize(size, 0.39f * size);
        // The order of addition sets the draw order: shadow, top strip, photo, inner shadow,
        // bottom bar, percent, badge, count label, with the highlight drawn over everything.
        addActor(rightFrame);
        addActor(topFrame);
        addActor(themeImage);
        addActor(leftFrame);
        addActor(bottomBar);
        addActor(percentLabel);
        addActor(badge);
        addActor(indexLabel);
        addActor(pressHighlight);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ThemeTile.this.pressHighlight.setVisible(false);
                ThemeTile.this.context.ui.playButtonPress();
                // No platform busy check runs here, so every click plays the sound and resumes.
                ThemeTile.this.styleSource.resumeLastPlayed(ThemeTile.this.item.photoId, ThemeTile.this.item.category, ThemeTile.this.item.custom, ThemeTile.this.item.pieceCount, ThemeTile.this.item.rotation);
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                ThemeTile.this.pressHighlight.setVisible(true);
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                super.touchDragged(event, x, y, pointer);
                // As in PuzzleTile, the highlight stays on only while the drag is inside the tile,
                // edges included.
                if (!(x < 0.0f) && !(x > ThemeTile.this.getWidth())) {
                    if (!(y < 0.0f) && !(y > ThemeTile.this.getHeight())) {
                        ThemeTile.this.pressHighlight.setVisible(true);
                    } else {
                        ThemeTile.this.pressHighlight.setVisible(false);
                    }
                } else {
                    ThemeTile.this.pressHighlight.setVisible(false);
                }
            }
        });
        refreshLabels();
        loadPreview();
    }

    private void loadThemeImage() {
        if (context.currentScreen != ScreenId.SELECT_THEME) return;
        // Differs from setThemeImage only in reading the pixmap from the custom photo store by the
        // entry's id.
        Pixmap boardLayout = context.board.getCustomPhotoPixmap(item.photoId, true);
        if (boardLayout != null) {
            Texture texture = new Texture(boardLayout);
            themeImage.setDrawable(new TextureRegionDrawable(texture));
        } else {
            themeImage.setDrawable(new TextureRegionDrawable(context.board.photoBroken));
        }
    }

    private void setThemeImage(Pixmap boardLayout) {
        if (context.currentScreen != ScreenId.SELECT_THEME) return;
        if (boardLayout != null) {
            Texture texture = new Texture(boardLayout);
            themeImage.setDrawable(new TextureRegionDrawable(texture));
        } else {
            themeImage.setDrawable(new TextureRegionDrawable(context.board.photoBroken));
        }
    }

    private int computeProgress(int levelNumber, PhotoCategory stage, PieceCount level, boolean locked) {
        // MathUtils.random(int, int) includes both bounds, so demo mode gives 12 to 86.
        if (AdConfig.isDemoMode()) {
            return MathUtils.random(12, 86);
        }
        PuzzleState ps = context.photoManager.getMatch(levelNumber, stage, level, locked);
        if (ps == null) return 0;
        // With no saved match this returns 0. Otherwise it truncates and clamps like PuzzleTile:
        // for example, 45 of 64 snapped pieces gives 70.31, which becomes 70.
        int percentage = (int) ((float) ps.totalSnappedPieces / level.pieceCount * 100.0f);
        if (percentage < 0) percentage = 0;
        if (percentage > 100) percentage = 100;
        return percentage;
    }

    public void loadPreview() {
        // Resets the colour to white so the loaded photo is not tinted, and shows the white
        // placeholder until the callback runs.
        themeImage.setColor(Color.WHITE);
        themeImage.setDrawable(new TextureRegionDrawable(context.board.whiteBkg));
        if (item.category == PhotoCategory.USER_CUSTOM) {
            ThemeTile thiz = this;
            context.board.loadCustomPhotoAsync(item.photoId, true, () -> thiz.loadThemeImage());
        } else {
            ThemeTile thiz = this;
            context.board.loadSmallPhotoAsync(item.category, item.photoId, (boardLayout) -> thiz.setThemeImage(boardLayout));
        }
    }

    public void refreshLabels() {
        int progress = computeProgress(item.photoId, item.category, item.pieceCount, item.rotation);
        BitmapFont pixelFont = context.board.boldSmallFont;
        // Without a font both labels are emptied and no style is applied. The progress has already
        // been computed.
        if (pixelFont == null) {
            percentLabel.setText("");
            indexLabel.setText("");
            return;
        }
        // A new style is built on each call, so the label picks up whatever font object the board
        // currently holds.
        percentLabel.setStyle(new Label.LabelStyle(pixelFont, Color.WHITE));
        percentLabel.setText(context.strings.getPercentSolvedText(progress));
        ActorUtils.fitText(percentLabel, styleSource.glyphLayout);
        indexLabel.setStyle(new Label.LabelStyle(context.board.boldSmallFont, Color.WHITE));
        indexLabel.setText("" + item.pieceCount.pieceCount);
        ActorUtils.fitText(indexLabel, styleSource.glyphLayout);
    }
}
