/*
 * Builds the full-screen end-of-match panel and lets the player share a screenshot of it. The
 * constructor lays out every actor as a fraction of the dialog size: a congratulation frame with a
 * button to the photo selection screen, a trophy area above the panel with time and piece-count
 * stats, and one share button for each target the platform enables. Timed actions add a delayed
 * hint toggle and a hand icon that blinks every half second. Sharing forces the stats to full
 * opacity, waits briefly, then captures the whole screen to a PNG and passes it to the platform,
 * while the sharing and closing flags keep the timers from interfering.
 */
package app.slider;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.files.FileHandle;
import app.core.JigsawGame;
import app.jigsaw.screen.MatchScreen2;
import app.model.AnalyticsEvent;
import app.model.ScreenId;
import app.model.ShareTarget;
import app.util.ActorUtils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.utils.ScreenUtils;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * Share dialog with game stats and social share buttons.
 */
public class ShareDialog extends Group {
    
    private final JigsawGame game;
    private final MatchScreen2 board;
    
    // UI Elements
    private Image frame;
    private final Label titleLabel;
    private final Button photosButton;
    private Image closeButton;
    private final Image emblem;
    private Image shadow;
    private final Image shareHint;
    private final Image pulseIcon;
    private Image leftIcon;
    private final Label leftLabel;
    private Image rightIcon;
    private final Label rightLabel;
    private Label titleLabel2;
    
    /**
     * Tick counter for the hand icon, kept in 0..3 so the up and down images alternate in a fixed
     * 3:1 pattern.
     */
    private int frameCount = 0;
    /**
     * True from a share request until its screenshot attempt finishes; it pauses the hand-icon
     * blinking so the capture is not disturbed.
     */
    private boolean sharing = false;
    /**
     * Set by the first hint toggle, whether from a tap on the trophy or from the timeout; once
     * set, the delayed timeout no longer toggles anything.
     */
    private boolean closing = false;
    
    public ShareDialog(final JigsawGame gameInstance, final MatchScreen2 app) {
        super();
        this.game = gameInstance;
        this.board = app;
        setVisible(false);
        setSize(app.screenWidth(), app.screenHeight());
        
        // Returning true from touchDown marks every touch that reaches the dialog as handled, so
        // taps on its background go nowhere.
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }
        });
        
        // Fullscreen overlay background
        float heightOffset = app.getHeaderHeight();
        Image overlay = new Image(gameInstance.board.staticBkg);
        // Scaling the background to 100.6% of the dialog and centring it leaves no gap at the
        // screen edges.
        overlay.setSize(getWidth() * 1.006f, getHeight() * 1.006f);
        overlay.setPosition(getWidth() / 2 - overlay.getWidth() / 2, getHeight() / 2 - overlay.getHeight() / 2);
        addActor(overlay);
        
        // Panel background
        heightOffset += getHeight() * 0.40625f;
        // heightOffset now marks the panel's top edge: header height plus 40.625% of the dialog
        // height; the frame hangs below it and the trophy area sits above it.
        Image panel = new Image(gameInstance.board.shelfWithShadow);
        panel.setSize(getWidth() * 0.95f, getWidth() * 0.95f * ActorUtils.aspectRatio(gameInstance.board.shelfWithShadow));
        panel.setX(getWidth() / 2 - panel.getWidth() / 2);
        panel.setY(heightOffset - panel.getHeight());
        addActor(panel);
        
        // Image frame
        float frameHeight = (panel.getTop() - app.getHeaderHeight()) * 0.96f;
        // The frame shares the panel's top edge and its height is 96% of the distance from that
        // edge down to the header height, so it stays inside the panel's upper part.
        float frameWidth = panel.getWidth() * 0.75f;
        frame = new Image(gameInstance.board.matchEndFlagBkg);
        frame.setSize(frameWidth, frameHeight);
        frame.setX(panel.getX() + panel.getWidth() * 0.5f - frame.getWidth() / 2);
        frame.setY(panel.getTop() - frame.getHeight());
        addActor(frame);
        
        // Title label (top of frame)
        titleLabel = new Label(gameInstance.strings.getMatchEndCongratsTitle(),
                new Label.LabelStyle(gameInstance.board.boldBigFont, Color.WHITE));
        titleLabel.setSize(frame.getWidth() * 0.8f, frame.getHeight() * 0.115384616f);
        titleLabel.setPosition(frame.getX() + frame.getWidth() / 2 - titleLabel.getWidth() / 2,
                frame.getTop() - titleLabel.getHeight() * 1.2f);
        // Alignment 1 is libGDX Align.center.
        titleLabel.setAlignment(1);
        ActorUtils.fitText(titleLabel, app.glyphLayout);
        addActor(titleLabel);
        
        // Photos button
        float btnWidth = frame.getWidth() * 0.65f;
        float btnHeight = frame.getHeight() * 0.14521453f;
        btnWidth *= 0.9f;
        float btnHeightTest = btnWidth * 0.9f * ActorUtils.aspectRatio(gameInstance.board.dialogYesBigButton.get(0));
        // With a frame of 400 x 500 the start size is 234 x 72.6; a region aspect of 0.25 gives a
        // test height of 52.65, which fits, so the height shrinks to it; an aspect of 0.5 gives
        // 105.3, too tall, so the width is recomputed as 1.3 * 72.6 / 0.5 = 188.76.
        if (btnHeightTest > btnHeight) {
            btnWidth = 1.3f * btnHeight / ActorUtils.aspectRatio(gameInstance.board.dialogYesBigButton.get(0));
        } else {
            btnHeight = btnHeightTest;
        }
        
        photosButton = new Button(
                new TextureRegionDrawable(gameInstance.board.dialogYesBigButton.get(0)),
                new TextureRegionDrawable(gameInstance.board.dialogYesBigButton.get(1)));
        photosButton.setSize(btnWidth, btnHeight);
        photosButton.setX(frame.getX() + frame.getWidth() * 0.5f - photosButton.getWidth() / 2);
        photosButton.setY(frame.getY() + frame.getHeight() * 0.19f);
        // Plays the press sound, then switches the game to the photo selection screen.
        photosButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ShareDialog.this.game.ui.playButtonPress();
                ShareDialog.this.game.setScreen(ScreenId.SELECT_PHOTOS);
            }
        });
        addActor(photosButton);
        
        // Photos text
        Label photosLabel = new Label(gameInstance.strings.getMatchEndFinishButton(),
                new Label.LabelStyle(gameInstance.board.boldBigFont, Color.WHITE));
        photosLabel.setSize(photosButton.getWidth() * 0.7f, photosButton.getHeight() * 0.5f);
        photosLabel.setPosition(photosButton.getWidth() / 2 - photosLabel.getWidth() / 2,
                photosButton.getHeight() * 0.6f - photosLabel.getHeight() / 2);
        photosLabel.setAlignment(1);
        ActorUtils.fitText(photosLabel, app.glyphLayout);
        
        // Shadow for photos text
        float shadowOffsetX = photosLabel.getHeight() * 0.05f;
        float shadowOffsetY = -photosLabel.getHeight() * 0.1f;
        Label shadowLabel = new Label(photosLabel.getText(),
                new Label.LabelStyle(gameInstance.board.boldBigFont, Color.WHITE));
        shadowLabel.setSize(photosLabel.getWidth(), photosLabel.getHeight());
        shadowLabel.setPosition(photosLabel.getX() + shadowOffsetX, photosLabel.getY() + shadowOffsetY);
        shadowLabel.setAlignment(1);
        // The shadow copies the font scale only after fitText has sized the real label, so both
        // texts render at the same size.
        shadowLabel.setFontScale(photosLabel.getFontScaleX());
        shadowLabel.setColor(Color.BLACK);
        shadowLabel.getColor().a = 0.6f;
        shadowLabel.setTouchable(Touchable.disabled);
        // The shadow is added to the button first so the white text is drawn over it; both are
        // children of the button and positioned in its local coordinates.
        photosButton.addActor(shadowLabel);
        photosButton.addActor(photosLabel);
        
        // Close button
        float closeSize = getHeight() - heightOffset;
        // The square fills 99% of the space between the panel top and the dialog top, capped at
        // 95% of the dialog width, and sits with its bottom on the panel top.
        closeSize *= 0.99f;
        float closeSizeTest = getWidth() * 0.95f;
        closeSize = closeSizeTest > closeSize ? closeSize : closeSizeTest;
        closeButton = new Image(gameInstance.board.innerSquare);
        closeButton.setSize(closeSize, closeSize);
        closeButton.setPosition(getWidth() / 2 - closeSize / 2, heightOffset);
        // A tap fades the hints in or out, hides the hand icon and stores the toggled flag, which
        // stops showPulseUnlessBusy from showing the hand again.
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ShareDialog.this.toggleHints();
                ShareDialog.this.pulseIcon.getColor().a = 0;
                ShareDialog.this.game.settingsStore.setMatchEndTrophyToggled();
            }
        });
        addActor(closeButton);
        
        // Emblem image
        emblem = new Image(gameInstance.board.trophySmall);
        float emblemSize = closeSize * 0.96f;
        emblem.setSize(emblemSize, emblemSize);
        emblem.setPosition(closeButton.getX() + closeButton.getWidth() / 2 - emblemSize / 2,
                closeButton.getY() + closeButton.getHeight() / 2 - emblemSize / 2);
        // The emblem and the overlays drawn on it ignore touches so taps reach the close button
        // underneath.
        emblem.setTouchable(Touchable.disabled);
        addActor(emblem);
        
        // Shadow under emblem
        shadow = new Image(gameInstance.board.bigOrangeTag);
        shadow.setSize(emblem.getWidth() * 1.004f, emblem.getHeight() * 0.35f);
        // The tag sits just under the emblem's bottom edge, 35% of its height tall, as a backdrop
        // for the stat row.
        shadow.setPosition(emblem.getX() + emblem.getWidth() / 2 - shadow.getWidth() / 2, emblem.getY() * 0.9995f);
        shadow.setTouchable(Touchable.disabled);
        addActor(shadow);
        
        // Share hint image
        float hintHeight = emblem.getHeight() * 0.6f;
        // Height is 60% of the emblem and width follows from the region's aspect ratio, since
        // aspectRatio is used here as height over width.
        float hintWidth = hintHeight / ActorUtils.aspectRatio(gameInstance.board.trophyBig);
        shareHint = new Image(gameInstance.board.trophyBig);
        shareHint.getColor().a = 0;
        shareHint.setSize(hintWidth, hintHeight);
        shareHint.setPosition(getWidth() - shareHint.getWidth(), heightOffset - shareHint.getHeight() * 0.02f);
        shareHint.setTouchable(Touchable.disabled);
        // The hint starts invisible; after 4 seconds of the actor's actions running, onHintTimeout
        // toggles the hints and may show the hand icon.
        shareHint.addAction(Actions.delay(4, Actions.run(() -> onHintTimeout())));
        addActor(shareHint);
        
        // Pulse icon
        pulseIcon = new Image(gameInstance.board.matchEndHandUp);
        pulseIcon.getColor().a = 0;
        float pulseSize = hintWidth * 0.5f;
        pulseIcon.setSize(pulseSize, pulseSize);
        pulseIcon.setPosition(shareHint.getX(), shareHint.getY());
        pulseIcon.setTouchable(Touchable.disabled);
        // Repeats forever: every half second the hand image may change, but the icon stays
        // invisible until something raises its alpha.
        pulseIcon.addAction(Actions.forever(Actions.delay(0.5f, Actions.run(() -> blinkPulseIcon()))));
        addActor(pulseIcon);
        
        // Left stats icon and label
        float statHeight = emblem.getHeight() * 0.072222225f;
        // Stat icons are square, each 7.2% of the emblem height.
        float statWidth = statHeight;
        leftIcon = new Image(gameInstance.board.matchEndIconTime);
        leftIcon.setSize(statWidth, statHeight);
        leftIcon.setPosition(emblem.getX() + emblem.getWidth() * 0.05f, emblem.getY() + emblem.getHeight() * 0.03f);
        leftIcon.setTouchable(Touchable.disabled);
        addActor(leftIcon);
        
        leftLabel = new Label(ActorUtils.formatTime(gameInstance.settings.elapsedSeconds),
                new Label.LabelStyle(gameInstance.board.boldBigFont, Color.WHITE));
        leftLabel.setSize(emblem.getWidth() * 0.2777778f, statWidth);
        leftLabel.setPosition(leftIcon.getRight() + emblem.getWidth() * 0.03f, leftIcon.getY());
        // Alignment 8 is libGDX Align.left, so the stat text starts right after its icon.
        leftLabel.setAlignment(8);
        leftLabel.setTouchable(Touchable.disabled);
        ActorUtils.fitText(leftLabel, app.glyphLayout);
        addActor(leftLabel);
        
        // Right stats icon and label
        rightIcon = new Image(gameInstance.board.matchEndIconPieces);
        rightIcon.setSize(statWidth, statHeight);
        rightIcon.setPosition(leftLabel.getRight() + emblem.getWidth() * 0.05f, emblem.getY() + emblem.getHeight() * 0.03f);
        rightIcon.setTouchable(Touchable.disabled);
        addActor(rightIcon);
        
        rightLabel = new Label("" + gameInstance.settings.board.texture.pieceCount,
                new Label.LabelStyle(gameInstance.board.boldBigFont, Color.WHITE));
        rightLabel.setSize(emblem.getWidth() * 0.16666667f, statWidth);
        rightLabel.setPosition(rightIcon.getRight() + emblem.getWidth() * 0.03f, rightIcon.getY());
        rightLabel.setAlignment(8);
        rightLabel.setTouchable(Touchable.disabled);
        ActorUtils.fitText(rightLabel, app.glyphLayout);
        // The count label never uses a larger font scale than the time label, so the two stats
        // look the same size.
        if (rightLabel.getFontScaleX() > leftLabel.getFontScaleX()) {
            rightLabel.setFontScale(leftLabel.getFontScaleX());
        }
        addActor(rightLabel);
        
        // Social share targets
        final List<ShareTarget> targets = new ArrayList<>();
        // Only the targets the platform reports as enabled get a button, in enum order.
        for (int i = 0; i < ShareTarget.values().length; i++) {
            final ShareTarget target = ShareTarget.values()[i];
            if (gameInstance.platform.isShareEnabled(target)) {
                targets.add(target);
            }
        }
        
        // With no enabled target neither the message label nor any share button is created, and
        // titleLabel2 stays null.
        if (targets.size() > 0) {
            float shareWidth = frame.getWidth() * 0.9f;
            float shareAreaHeight = frame.getHeight() * 0.19f;
            
            titleLabel2 = new Label(gameInstance.strings.getMatchEndMessage(),
                    new Label.LabelStyle(gameInstance.board.regularSmallFont, Color.WHITE));
            titleLabel2.setSize(shareWidth, shareAreaHeight);
            titleLabel2.setPosition(frame.getX() + frame.getWidth() / 2 - titleLabel2.getWidth() / 2,
                    titleLabel.getY() - app.scale * 10 - titleLabel2.getHeight());
            titleLabel2.setAlignment(1);
            ActorUtils.fitText(titleLabel2, app.glyphLayout);
            addActor(titleLabel2);
            
            float shareIconSize = frame.getWidth() * 0.17f;
            // Icons are 17% of the frame width but never taller than the 19%-of-height share area.
            shareIconSize = Math.min(shareIconSize, shareAreaHeight);
            float shareIconY = titleLabel2.getY() - app.scale * 5 - shareIconSize;
            // The share row is split into equal slots and each icon is centred in its slot: with a
            // 360-wide row and three targets each slot is 120 wide and icon centres fall at 60,
            // 180 and 300 from the row's left edge.
            float iconSpacing = shareWidth / targets.size();
            
            for (int i = 0; i < targets.size(); i++) {
                final ShareTarget target = targets.get(i);
                Array<TextureAtlas.AtlasRegion> regions = gameInstance.board.getShareIcon(target);
                float iconX = frame.getX() + frame.getWidth() / 2 - shareWidth / 2 + 
                              i * iconSpacing + iconSpacing / 2 - shareIconSize / 2;
                
                // Region 0 is the button's up image and region 1 its pressed image, so
                // getShareIcon must supply at least two.
                Button shareButton = new Button(
                        new TextureRegionDrawable(regions.get(0)),
                        new TextureRegionDrawable(regions.get(1)));
                shareButton.setSize(shareIconSize, shareIconSize);
                shareButton.setPosition(iconX, shareIconY);
                shareButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        ShareDialog.this.share(target);
                    }
                });
                addActor(shareButton);
            }
        }
    }
    
    /**
     * Reads a rectangle of the framebuffer into a pixmap and, when asked, reverses its row order
     * in place, because OpenGL reads pixels bottom row first; the copy assumes 4 bytes per pixel.
     */
    private static Pixmap createFlippedPixmap(int x, int y, int w, int h, boolean isFlipY) {
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(x, y, w, h);
        if (isFlipY) {
            ByteBuffer pixels = pixmap.getPixels();
            byte[] lines = new byte[w * h * 4];
            final int numBytes = w * 4;
            for (int i = 0; i < h; i++) {
                // Row i of the result is taken from row h - i - 1 of the read pixels; with h = 3,
                // source row 2 becomes row 0 and row 0 becomes row 2.
                pixels.position((h - i - 1) * numBytes);
                pixels.get(lines, i * numBytes, numBytes);
            }
            // The first clear moves the position back to the start so put overwrites the whole
            // buffer; the second resets it again so the PNG writer reads from the first byte.
            pixels.clear();
            pixels.put(lines);
            pixels.clear();
        }
        return pixmap;
    }
    
    /**
     * Runs once from the delayed hint action; if the player has already toggled the hints it does
     * nothing.
     */
    private void onHintTimeout() {
        if (closing) return;
        toggleHints();
        showPulseUnlessBusy();
    }
    
    private void blinkPulseIcon() {
        if (sharing) return;
        frameCount++;
        frameCount %= 4;
        // frameCount cycles 1, 2, 3, 0, so the hand shows up for three ticks (1.5 seconds) and
        // down for one (0.5 seconds).
        if (frameCount <= 2) {
            pulseIcon.setDrawable(new SpriteDrawable(new Sprite(game.board.matchEndHandUp)));
        } else {
            pulseIcon.setDrawable(new SpriteDrawable(new Sprite(game.board.matchEndHandDown)));
        }
    }
    
    /**
     * Captures the whole screen, flipped upright, into a PNG file and returns its handle, or null
     * when any step throws.
     */
    private static FileHandle saveScreenshot(String suffix) {
        try {
            if (suffix == null) suffix = "png";
            // MathUtils.random(1, 5) includes both ends, so only five file names are ever used and
            // later shares overwrite earlier files; the extension is the caller's suffix, or png
            // when it is null.
            FileHandle result = ActorUtils.createFile("", String.format("jigsaw_saved_%d.%s", MathUtils.random(1, 5), suffix));
            int x = 0;
            int y = 0;
            int width = Gdx.graphics.getWidth();
            int height = Gdx.graphics.getHeight();
            Pixmap pixmap = createFlippedPixmap(x, y, width, height, true);
            try {
                PixmapIO.writePNG(result, pixmap);
            } finally {
                pixmap.dispose();
            }
            return result;
        } catch (final Exception ex) {
            return null;
        }
    }
    
    private void showPulseIcon() {
        pulseIcon.getColor().a = 1;
    }
    
    /**
     * Shows the hand icon only while the player has never toggled the trophy hints.
     */
    protected void showPulseUnlessBusy() {
        if (game.settingsStore.isMatchEndTrophyToggled()) return;
        showPulseIcon();
    }
    
    /**
     * Forces the hint, stats and shadow to full opacity and hides the hand so the screenshot shows
     * the stats without the prompt, then captures and shares after a short delay.
     */
    protected void share(final ShareTarget target) {
        sharing = true;
        shareHint.getColor().a = 1;
        pulseIcon.getColor().a = 0;
        rightLabel.getColor().a = 1;
        leftLabel.getColor().a = 1;
        shadow.getColor().a = 1;
        leftIcon.getColor().a = 1;
        rightIcon.getColor().a = 1;
        
        // The 0.1-second delay lets the new opacities be drawn before the framebuffer is read.
        shareHint.addAction(Actions.delay(0.1f, Actions.run(new Runnable() {
            @Override
            public void run() {
                FileHandle saved = saveScreenshot(game.platform.getShareText(target));
                // Blinking resumes whether or not the capture succeeded.
                sharing = false;
                if (saved == null) {
                    Gdx.app.log(getClass().getSimpleName(), "Error saving SShot");
                } else {
                    Gdx.app.log(getClass().getSimpleName(), "Saved SShot: " + saved.path());
                    game.platform.shareImage(target, saved);
                    // Only the four listed targets log an analytics event; any other enabled
                    // target is shared without one.
                    switch(target) {
                        case FACEBOOK:
                            game.platform.logAction(AnalyticsEvent.SHARE_FACEBOOK);
                            break;
                        case TWITTER:
                            game.platform.logAction(AnalyticsEvent.SHARE_TWITTER);
                            break;
                        case WHATSAPP:
                            game.platform.logAction(AnalyticsEvent.SHARE_WHATSAPP);
                            break;
                        case EMAIL:
                            game.platform.logAction(AnalyticsEvent.SHARE_EMAIL);
                            break;
                        default:
                            break;
                    }
                }
            }
        })));
    }
    
    /**
     * Makes the dialog visible and fades the hint in over 1.5 seconds from fully transparent.
     */
    public void show() {
        setVisible(true);
        shareHint.getColor().a = 0;
        shareHint.addAction(Actions.alpha(1, 1.5f));
    }
    
    /**
     * Uses the hint's opacity as its state: fully shown (at least 0.9) fades the hint, stats and
     * shadow out over half a second, fully hidden (at most 0.1) fades them in, and a value
     * mid-fade changes nothing.
     */
    protected void toggleHints() {
        closing = true;
        if (shareHint.getColor().a >= 0.9f) {
            shareHint.addAction(Actions.alpha(0, 0.5f));
            rightLabel.addAction(Actions.alpha(0, 0.5f));
            leftLabel.addAction(Actions.alpha(0, 0.5f));
            shadow.addAction(Actions.alpha(0, 0.5f));
            leftIcon.addAction(Actions.alpha(0, 0.5f));
            rightIcon.addAction(Actions.alpha(0, 0.5f));
        }
        // The actions added above only change alpha when the actors next act, so this check still
        // sees the same opacity and the two branches never both run in one call.
        if (shareHint.getColor().a <= 0.1f) {
            shareHint.addAction(Actions.alpha(1, 0.5f));
            rightLabel.addAction(Actions.alpha(1, 0.5f));
            leftLabel.addAction(Actions.alpha(1, 0.5f));
            shadow.addAction(Actions.alpha(1, 0.5f));
            leftIcon.addAction(Actions.alpha(1, 0.5f));
            rightIcon.addAction(Actions.alpha(1, 0.5f));
        }
    }
}
