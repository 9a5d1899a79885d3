/*
 * Shows a waiting screen while a batch of photos downloads. The screen is a static backdrop, a
 * header panel with a back button and a shadowed theme title, a message and count label, and a
 * cancel button with an icon and text. On each render frame, at most once every 150 ms, it passes
 * itself to the match controller's updateDownloadBatch. The header back button, the cancel button
 * and the device back key all leave through openSelectPhotos, which resets the download and
 * switches to SELECT_PHOTOS. show builds the layout between setting ready to false and to true,
 * and render does nothing while ready is false.
 */
package app.jigsaw.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.core.JigsawGame;
import app.model.AnalyticsEvent;
import app.model.ScreenId;
import app.util.ActorUtils;

/**
 * Screen shown while all photos are downloaded, with a count label and a cancel button.
 */
public class DownloadAllPhotosScreen extends BaseScreen {

    private Label titleLabel;
    private Label messageLabel;
    /**
     * Public, unlike the other labels, so code outside this class can reach it; it starts with the
     * status text for 1 of 100.
     */
    public Label countLabel;
    private Image background;
    private Group panel;
    private Label shadowLabel;
    private Button backButton;
    /**
     * Set to false while show builds the stage and to true afterwards; render returns at once
     * while it is false.
     */
    public boolean ready = false;

    public DownloadAllPhotosScreen(JigsawGame game) {
        super(game, ScreenId.DOWNLOAD_ALL_PHOTOS);
    }

    /**
     * The download state is reset before the screen changes, so SELECT_PHOTOS opens with no batch
     * in progress.
     */
    private void openSelectPhotos() {
        game.matchController.resetDownload();
    game.setScreen(ScreenId.SELECT_PHOTOS);
    }

    /**
     * Static bridge that lets the anonymous click listeners reach the private openSelectPhotos.
     */
    static void goBack(DownloadAllPhotosScreen dl) {
        dl.openSelectPhotos();
    }

    private void buildPanel() {
        panel = new Group();
        // aspectRatio is used as height over width. For example, with a width of 1000 and a ratio
        // of 0.3, the panel is 990 by 297.
        panel.setSize(screenWidth() * 0.99f, screenWidth() * 0.99f * ActorUtils.aspectRatio(game.board.topTitleFlag));
        // The panel's bottom sits 1.2 panel heights below the screen top, which leaves a gap of
        // 0.2 heights above it. For example, a 300-high panel on a 1920-high screen gets y 1560
        // and its top is at 1860.
        panel.setPosition(0, screenHeight() - panel.getHeight() * 1.2f);
        // childrenOnly lets the back button receive touches while the panel group itself ignores
        // them.
        panel.setTouchable(Touchable.childrenOnly);
        stage.addActor(panel);

        background = new Image(game.board.topTitleFlag);
        background.setSize(panel.getWidth(), panel.getHeight());
        background.setPosition(0, panel.getHeight() / 2 - background.getHeight() / 2);
        background.setTouchable(Touchable.disabled);
        panel.addActor(background);

        backButton = new Button(new TextureRegionDrawable(game.board.backButton.get(0)),
                new TextureRegionDrawable(game.board.backButton.get(1)));
        // The button is 70% of the header height, and its other side comes from the pressed-up
        // texture's ratio.
        backButton.setSize(background.getHeight() * 0.7f, background.getHeight() * 0.7f * ActorUtils.aspectRatio(game.board.backButton.get(0)));
        backButton.setPosition(screenWidth() * 0.04f,
                               background.getY() + background.getHeight() * 0.51f - backButton.getHeight() / 2);
        backButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                game.recordAction(AnalyticsEvent.UI_DLCLKBACK);
                // The tap is recorded before these checks, so ignored taps are still counted. A
                // tap is dropped while the platform is busy, or within 5000 ms of the last
                // accepted back, which onBackPressed also uses.
                if (game.platform.isBusy()) return;
                if (DownloadAllPhotosScreen.this.lastBackTime + 5000 >= System.currentTimeMillis()) return;
                DownloadAllPhotosScreen.this.lastBackTime = System.currentTimeMillis();
                game.ui.playButtonPress();
                goBack(DownloadAllPhotosScreen.this);
            }
        });
        panel.addActor(backButton);

        titleLabel = new Label(game.strings.getThemeName(game.theme),
                new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        titleLabel.setSize(background.getWidth() * 0.65f, background.getHeight() * 0.45f);
        titleLabel.setPosition(screenWidth() / 2 - titleLabel.getWidth() / 2,
                               background.getY() + background.getHeight() * 0.57f - titleLabel.getHeight() / 2);
        titleLabel.setAlignment(Align.center);
        titleLabel.setTouchable(Touchable.disabled);
        // The shadow copies the font scale that fitText leaves on titleLabel.
        ActorUtils.fitText(titleLabel, glyphLayout);
        // The shadow offset scales with the label height. A 100-high title gives dx 3 and dy -7,
        // so the shadow sits right of and below the title.
        float dx = titleLabel.getHeight() * 0.03f;
        float dy = -titleLabel.getHeight() * 0.07f;
        shadowLabel = new Label(titleLabel.getText(), new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        shadowLabel.setSize(titleLabel.getWidth(), titleLabel.getHeight());
        shadowLabel.setPosition(titleLabel.getX() + dx, titleLabel.getY() + dy);
        shadowLabel.setAlignment(Align.center);
        shadowLabel.setFontScale(titleLabel.getFontScaleX());
        shadowLabel.setColor(Color.BLACK);
        // Alpha is set after setColor, on the label's own colour, so the shared BLACK constant is
        // not changed.
        shadowLabel.getColor().a = 0.6f;
        shadowLabel.setTouchable(Touchable.disabled);
        // The shadow is added first so that the title draws on top of it.
        panel.addActor(shadowLabel);
        panel.addActor(titleLabel);
    }

    private void buildLayout() {
        // stage.clear drops any actors from an earlier show, so showing the screen again does not
        // stack a second layout.
        game.renderer.dispose();
        game.ads.hide();
        stage.clear();

        // game.inputHandler is listed first, so it sees each event before the stage does.
        InputMultiplexer mux = new InputMultiplexer();
        mux.addProcessor(game.inputHandler);
        mux.addProcessor(stage);
        Gdx.input.setInputProcessor(mux);

        Actor bg = new Image(game.board.staticBkg);
        // The backdrop is 0.6% larger than the screen and centred, so it overhangs each edge by
        // 0.3%.
        bg.setSize(screenWidth() * 1.006f, screenHeight() * 1.006f);
        bg.setPosition(screenWidth() / 2 - bg.getWidth() / 2, screenHeight() / 2 - bg.getHeight() / 2);
        stage.addActor(bg);

        buildPanel();

        messageLabel = new Label(game.strings.getDownloadingBatchTitle(),
                new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        messageLabel.setSize(screenWidth() * 0.60f, screenHeight() * 0.06f);
        messageLabel.setColor(Color.WHITE);
        messageLabel.setAlignment(Align.center);
        messageLabel.setX(screenWidth() / 2 - messageLabel.getWidth() / 2);
        messageLabel.setY(screenHeight() * 0.7f - messageLabel.getHeight() / 2);
        ActorUtils.fitText(messageLabel, glyphLayout);
        stage.addActor(messageLabel);

        countLabel = new Label(game.strings.getDownloadingPhotoStatus(1, 100),
                new Label.LabelStyle(game.board.regularBigFont, Color.WHITE));
        countLabel.setSize(screenWidth() * 0.60f, screenHeight() * 0.06f);
        countLabel.setColor(Color.WHITE);
        countLabel.setAlignment(Align.center);
        countLabel.setX(screenWidth() / 2 - countLabel.getWidth() / 2);
        // Both labels are 0.06 screen heights tall, so this leaves a 0.3-height gap. On a
        // 1920-high screen the height is 115.2 and the count sits 149.76 below the message.
        countLabel.setY(messageLabel.getY() - countLabel.getHeight() * 1.3f);
        // countLabel gets no fitText of its own; it uses 70% of the message's fitted scale.
        countLabel.setFontScale(messageLabel.getFontScaleX() * 0.7f);
        stage.addActor(countLabel);

        Actor cancel = new Button(new TextureRegionDrawable(game.board.carvedButton.get(0)),
                new TextureRegionDrawable(game.board.carvedButton.get(1)));
        cancel.setSize(screenWidth() * 0.61333334f,
                       screenWidth() * 0.61333334f * ActorUtils.aspectRatio(game.board.carvedButton.get(0)));
        cancel.setX(screenWidth() / 2 - cancel.getWidth() / 2);
        cancel.setY(screenHeight() * 0.15f - cancel.getHeight() / 2);
        cancel.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // Unlike the header back button, this path has only the busy check and no 5000 ms
                // window.
                game.recordAction(AnalyticsEvent.UI_DLCLKCANC);
                if (game.platform.isBusy()) return;
                game.ui.playButtonPress();
                goBack(DownloadAllPhotosScreen.this);
            }
        });
        stage.addActor(cancel);

        Actor cancelIcon = new Image(game.board.photoCloudDownload);
        // The icon is half the button's height, and its width divides by the texture ratio. A
        // 100-high button and a ratio of 1 give a 50 by 50 icon.
        cancelIcon.setSize(cancel.getHeight() * 0.5f / ActorUtils.aspectRatio(game.board.photoCloudDownload),
                           cancel.getHeight() * 0.5f);
        // The same inset fraction of the button width is used to bound the text's right edge
        // below.
        cancelIcon.setX(cancel.getX() + cancel.getWidth() * 0.101123594f);
        cancelIcon.setY(cancel.getY() + cancel.getHeight() / 2 - cancelIcon.getHeight() / 2);
        cancelIcon.setTouchable(Touchable.disabled);
        stage.addActor(cancelIcon);

        Label cancelText = new Label(game.strings.getCancelLoadMatch(),
                new Label.LabelStyle(game.board.boldSmallFont, Color.WHITE));
        cancelText.setX(cancelIcon.getX() + cancelIcon.getWidth() * 1.2f);
        // The width runs from the text start, which is 1.2 icon widths past the icon's left edge,
        // to the button's right edge minus that inset.
        cancelText.setWidth(cancel.getRight() - cancel.getWidth() * 0.101123594f - cancelText.getX());
        cancelText.setHeight(cancel.getHeight() * 0.4f);
        cancelText.setY(cancel.getY() + cancel.getHeight() / 2 - cancelText.getHeight() / 2);
        cancelText.setAlignment(Align.center);
        cancelText.setTouchable(Touchable.disabled);
        ActorUtils.fitText(cancelText, glyphLayout);
        stage.addActor(cancelText);

        // The stage root holds fewer than 21 actors here, and scene2d moves an actor given a
        // higher z index to the end of its parent. The header panel therefore draws above
        // everything added after it.
        panel.setZIndex(20);
    }

    private void refreshNavigation() {
        long now = System.currentTimeMillis();
        // The timestamp is kept on the match controller, not on this screen, so the 150 ms spacing
        // is measured across every caller that updates it.
        if (game.matchController.lastBatchUpdateTime + 150 > now) return;
        game.matchController.lastBatchUpdateTime = now;
        game.matchController.updateDownloadBatch(this);
    }

    @Override
    public void show() {
        ready = false;
        buildLayout();
        ready = true;
    }
    @Override
    public void hide() {}
    @Override
    public void pause() {}
    @Override
    public void resume() {}
    @Override
    public boolean onBackPressed() {
        game.recordAction(AnalyticsEvent.UI_DLONBACK);
        if (dialog != null) {
            if (dialog.isVisible()) {
                dialog.hide();
                dialog.setVisible(false);
                dialog.remove();
                dialog = null;
                return true;
            }
        }
        if (lastBackTime + 5000 >= System.currentTimeMillis()) return true;
        lastBackTime = System.currentTimeMillis();
        openSelectPhotos();
        return true;
    }
    /**
     * Only debug outlines are turned off here; the stage is kept until dispose.
     */
    @Override public void onLeave() { stage.setDebugAll(false); }
    
    /**
     * Starts at 0, so the first back press always passes the time check.
     */
    protected long lastBackTime;

    
    @Override
    public void resize(int w, int h) {
        // The true argument recentres the camera on the new viewport size.
        stage.getViewport().update(w, h, true);
    }

    @Override
    public void render(float delta) {
        // Each frame refreshes the batch first, then advances actions, clears the frame to a fixed
        // colour and draws.
        if (!ready) return;
        refreshNavigation();
        stage.act(delta);
        Gdx.gl.glClearColor(0.33f, 0.11f, 0.04f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.draw();
    }

    @Override
    public void dispose() {
        stage.dispose();
    }
}
