/*
 * Runs the theme menu: it builds a stage with a background, logo, top bar, an "unfinished puzzles"
 * shelf of resumable sessions and a scrollable table of theme rows, followed by an optional
 * privacy row and a language row. show() builds everything while ready is false, and render()
 * draws nothing until ready is true; after that it moves the custom scroll thumb, animates the top
 * bar, polls atlas downloads and draws the stage. selectTheme, resumeLastPlayed and changeLanguage
 * all check one 100 ms time stamp and wait until internal assets have finished loading, then
 * either store choices in game state and switch screens, or switch language and relabel every row.
 * Atlas downloads are driven by the public fields pendingTheme and remainingAtlases, which this
 * class only counts down and clears; each frame sends at most one request, and only after the
 * count has changed.
 */
package app.jigsaw.screen;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.core.JigsawGame;
import app.model.AnalyticsEvent;
import app.model.Language;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.model.ScreenId;
import app.photo.ItemTile;
import app.photo.LanguageSelector;
import app.photo.LevelSelector;
import app.photo.ModeRow;
import app.photo.SaveEntry;
import app.photo.ThemeTile;
import app.slider.OptionSlider;


import app.api.DownloadListener;


import java.util.ArrayList;
import java.util.List;

import app.util.ActorUtils;
import app.util.AdConfig;

public class ThemeSelectScreen extends BaseScreen {
    private Image logoImage;
    private LevelSelector topBar;
    private LanguageSelector languageRow;
    private ItemTile privacyRow;
    private Image lastPlayedBg;
    private Image badgeImage;
    private Label badgeLabel;

    private Image scrollTrack;
    private Image scrollThumb;
    public ScrollPane scrollPane;
    public Table themeTable;
    private Group scrollArea;

    /**
     * Guards render(): it is false while buildScreen() runs, so a frame never touches widgets that
     * are not yet created.
     */
    public boolean ready = false;
    public PhotoCategory pendingTheme = null;
    /**
     * Counted down once per successful atlas download; -99 is the idle value restored once every
     * atlas for pendingTheme has arrived.
     */
    public int remainingAtlases = -99;
    /**
     * The remainingAtlases value of the last request, so a new request goes out only after a
     * success changes the count; -1 is the reset value.
     */
    private int requestedCount = -1;
    private long lastDownloadTime;

    private final List<ModeRow> themeRows = new ArrayList<>();
    private final List<ThemeTile> lastPlayedRows = new ArrayList<>();

    /**
     * Time stamps in milliseconds; the negative start values make the first throttle check pass.
     */
    private long lastRefreshTime = -9999;
    private long lastActionTime = -99999;

    public ThemeSelectScreen(JigsawGame game) {
        super(game, ScreenId.SELECT_THEME);
    }

    @Override
    public void show() {
        ready = false;
        buildScreen();
        ready = true;
    }

    @Override
    public void render(float delta) {
        if (!ready) return;  // nothing to draw until the screen is built

        // The thumb is placed from the pane's current scroll percent before the stage acts on this
        // frame.
        updateScrollThumb();
        topBar.animateValue();
        topBar.animateToggle();
        downloadNextAtlas();

        stage.act(delta);
        Gdx.gl.glClearColor(0.33f, 0.11f, 0.04f, 1f);
        Gdx.gl.glClear(16384);
        stage.draw();
    }

    @Override
    public void onSettingsChanged() {
        game.recordAction(AnalyticsEvent.UI_STROTCHANGED);

        OptionSlider.lastTouchTime = System.currentTimeMillis();

        topBar.updateLabel(false);
        // Each theme row re-reads its count after a settings change.
        for (Group row : themeRows) {
            if (!(row instanceof ModeRow)) continue;
            ModeRow r = (ModeRow) row;
            r.refreshCount();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open dialog and consumes the event; with no visible dialog it quits the
        // application.
        game.recordAction(AnalyticsEvent.UI_STONBACK);
        // If a dialog is open, close it
        if (dialog != null && dialog.isVisible())
        {
            dialog.hide();
            dialog.setVisible(false);
            dialog.remove();
            dialog = null;
            return true;
        }
        Gdx.app.exit();
        return true;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void hide() {
    }

    @Override
    public void onEnter() {
        stage.setDebugAll(false);
        game.theme = null;
        if (AdConfig.isTestMode()) {
            if (!game.isTablet()) {
                showToast("Testing toast small with only a few chars");
            } else {
                showToast("Testing toast BIG with many chars. Testing toast BIG with many chars. Testing toast BIG with many chars.");
            }
        }
        checkSessionExpiry();
        // A review is requested at most once per hour: the check time is stored before the
        // request, so entering again 10 minutes later finds last check + 3,600,000 ms still in the
        // future and skips it.
        if (game.settingsStore.getLastAppUpdateCheck() + 3600000L < System.currentTimeMillis()) {
            game.settingsStore.recordAppUpdateCheck();
            game.platform.requestReview();
        }
    }

    @Override
    public void dispose() {
        stage.dispose();
        game.board.disposeSmallPhotoPixmaps();
    }

    @Override
    protected float getHeaderHeight() {
        // Depends on topBar, so it is only valid after buildScreen() has run.
        return topBar.background.getHeight();
    }

    private void onFontsLoaded() {
        // Content is refreshed only once all four fonts exist; if any is still missing, the
        // callback does nothing.
        if (game.board.boldBigFont == null ||
            game.board.regularSmallFont == null ||
            game.board.regularBigFont == null ||
            game.board.boldSmallFont == null)
        {
            return;
        }

        refreshContent();
    }

    private void buildScreen() {
        // Releases photos, the renderer and ads from earlier screens before the stage is cleared
        // and rebuilt.
        game.selectionState = 0;
        game.board.unloadSmallPhotos();
        game.board.unloadCustomPhotos();
        game.board.unloadBigPhoto();
        game.renderer.dispose();
        game.ads.hide();
        if (game.photoManager.needsReload) game.photoManager.refreshDownloads();
        stage.clear();
        // The game's input handler is added before the stage, so it sees every event first; the
        // stage gets an event only if the handler does not consume it.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(game.inputHandler);
        multiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(multiplexer);

        // Background
        Actor bg = new Image(game.board.staticBkg);
        // Scaled 0.6% larger and centered so it overlaps each edge slightly: on a 1000-pixel-wide
        // screen it is 1006 wide at x = -3.
        bg.setSize(screenWidth()*1.006f, screenHeight()*1.006f);
        bg.setPosition(screenWidth()/2-bg.getWidth()/2, screenHeight()/2-bg.getHeight()/2);
        stage.addActor(bg);
        // Logo
        logoImage = new Image(game.board.logo);
        // The logo is 44% of the screen width with its height kept to the texture's aspect ratio,
        // and it sits flush with the top edge.
        logoImage.setSize(screenWidth()*0.44f, screenWidth()*0.44f* ActorUtils.aspectRatio(game.board.logo));
        logoImage.setPosition(screenWidth()/2-logoImage.getWidth()/2, screenHeight()-logoImage.getHeight());
        logoImage.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent e, float x, float y) {
                game.recordAction(AnalyticsEvent.UI_CLKLOGO);
                if (game.platform.isBusy()) return;
                game.ui.playButtonPress();
                // Brings the 1×1 rectangle at y = table height − 1 into view, the same target
                // buildScreen() and buildThemeRows() use.
                scrollPane.scrollTo(0, themeTable.getHeight()-1, 1, 1);
            }
        });
        stage.addActor(logoImage);
        // Top bar / level selector
        topBar = new LevelSelector(game, this);
        stage.addActor(topBar);
        // Order matters: the shelf is placed from logoImage, and buildThemeList() sizes the scroll
        // pane from both the shelf and topBar, so all three must exist first.
        buildLastPlayedSection();

        // Scroll container for theme rows
        buildThemeList();

        // Explicit paint order: top bar above the shelf, badge above the shelf
        topBar.setZIndex(20);
        // Z-indices are set after every actor is on the stage, since later additions would be
        // drawn on top; badgeImage is null when there are no saved sessions.
        lastPlayedBg.setZIndex(10);
        if (badgeImage != null) {
            badgeImage.setZIndex(11);
            badgeLabel.setZIndex(12);
        }

        scrollPane.scrollTo(0, themeTable.getHeight()-1, 1, 1); // scroll to bottom
    }

    private float getRowHeight() {
        // Row height is 22% of the shelf width: with a 1000-pixel screen the shelf is 920 wide and
        // rows are 202.4 high.
        return lastPlayedBg.getWidth()*0.22f;
    }

    private void buildLastPlayedSection() {
        List<SaveEntry> sessions = game.settingsStore.getLastPlayedPuzzles();

        // Background image
        lastPlayedBg = new Image(game.board.shelfWithShadow);
        lastPlayedBg.setSize(screenWidth()*0.92f, screenWidth()*0.92f* ActorUtils.aspectRatio(game.board.shelfWithShadow));
        lastPlayedBg.setX(screenWidth()/2f - lastPlayedBg.getWidth()/2f);
        lastPlayedBg.setTouchable(Touchable.disabled);  // Background decoration — don't intercept touches

        // With saved sessions the shelf hangs one row height plus 10% below the logo's bottom;
        // without them it sits just under the logo's lower 5%.
        float tapToStartY = logoImage.getY() - getRowHeight()*1.1f;
        float tapToPlayY = logoImage.getY() - logoImage.getHeight() * 0.05f;
        boolean hasSessions = sessions.size() > 0;
        lastPlayedBg.setY(hasSessions ? (tapToStartY - lastPlayedBg.getHeight()) : (tapToPlayY - lastPlayedBg.getHeight()));
        stage.addActor(lastPlayedBg);

        // Without sessions badgeImage and badgeLabel stay null; buildScreen(), buildThemeRows()
        // and refreshContent() all check for this.
        if (!hasSessions) {
            return;
        }

        // Badge at the top of the background box
        badgeImage = new Image(game.board.shelfFlagUnfinished);
        // The badge width is a fixed fraction of the screen width, with its height kept to the
        // texture's aspect ratio, and its top is aligned with the shelf's top.
        badgeImage.setSize(screenWidth()*0.4266666666666667f, screenWidth()*0.4266666666666667f* ActorUtils.aspectRatio(game.board.shelfFlagUnfinished));
        badgeImage.setX(screenWidth()/2f - badgeImage.getWidth()/2f);
        badgeImage.setY(lastPlayedBg.getTop() - badgeImage.getHeight());
        badgeImage.setTouchable(Touchable.disabled);  // Decoration — don't intercept touches
        stage.addActor(badgeImage);
        // Badge label, placed over the badge image
        badgeLabel = new Label(game.strings.getUnfinishedPuzzles(),
                new Label.LabelStyle(game.board.regularBigFont, Color.WHITE));
        badgeLabel.setSize(badgeImage.getWidth()*0.7f, badgeImage.getHeight()*0.4f);
        badgeLabel.setFontScale(scale*0.9f);
        badgeLabel.setAlignment(1);
        badgeLabel.setX(badgeImage.getX() + badgeImage.getWidth()/2f - badgeLabel.getWidth()/2f);
        // The label is centered horizontally, and its vertical center sits 68% of the way up the
        // badge.
        badgeLabel.setY(badgeImage.getY() + badgeImage.getHeight()*0.68f -badgeLabel.getHeight()/2f);
        badgeLabel.setTouchable(Touchable.disabled);  // Decoration — don't intercept touches
        stage.addActor(badgeLabel);
        ActorUtils.fitText(badgeLabel, glyphLayout);
        // The shelf is shrunk to 90% of the badge height while its top edge stays put: top 800 and
        // badge height 200 give height 180 at y 620.
        float top = lastPlayedBg.getTop();
        float height = badgeImage.getHeight()*0.9f;
        lastPlayedBg.setHeight(height);
        lastPlayedBg.setY(top-height);

        for (int k = 0; k < sessions.size(); k++) {
            // Add row images as overlay to background
            ThemeTile lastPlayedRow = createLastPlayedRow(sessions.get(k));
            // The shelf width is split into equal slots with each tile centered in its own slot:
            // three sessions on a 920-wide shelf put the second tile's center 460 from the shelf's
            // left edge. Tiles start at the shelf's top edge and extend upward.
            float slot = lastPlayedBg.getWidth() / sessions.size();
            lastPlayedRow.setY(lastPlayedBg.getTop());
            lastPlayedRow.setX(lastPlayedBg.getX() + slot*(k+0.5f) - lastPlayedRow.getWidth()/2f);
            stage.addActor(lastPlayedRow);
            lastPlayedRows.add(lastPlayedRow);
        }
    }

    private ThemeTile createLastPlayedRow(SaveEntry entry) {
        return new ThemeTile(game, entry, getRowHeight(), this);
    }

    public float getContentWidth() {
        return screenWidth() * 0.86f;
    }

    private void buildThemeList() {
        // Create inner table that holds all theme rows.
        themeTable = new Table();
        themeTable.setWidth(getContentWidth());

        // The pane runs from the top of the top-bar background up to 80% of the shelf's height:
        // shelf y 620 and height 180 give a top of 764, and a bar top of 150 gives a height of
        // 614.
        float height = lastPlayedBg.getY() + lastPlayedBg.getHeight()*(1-0.20f) - topBar.background.getTop();
        // Create a scroll pane that contains the theme table and allows scrolling.
        scrollPane = new ScrollPane(themeTable);
        scrollPane.setSize(getContentWidth(), height);
        scrollPane.setPosition(screenWidth()/2f - scrollPane.getWidth()/2f, topBar.background.getTop());
        // Keep scroll bars always visible
        scrollPane.setFadeScrollBars(false);
        // Add the scroll pane to the stage
        stage.addActor(scrollPane);

        // Create a custom scrolling 'bar'
        scrollTrack = new Image(game.board.scrollHole);
        // The track is 87% of the pane height and centered horizontally in the gap between the
        // pane's right edge and the screen edge.
        scrollTrack.setSize(screenWidth()*0.0133333333333f, height*0.87f);
        scrollTrack.setX((scrollPane.getRight() + screenWidth())/2f - scrollTrack.getWidth()/2f);
        scrollTrack.setY(topBar.startButton.getTop() + topBar.startButton.getHeight() * 0.25f);
        scrollTrack.setTouchable(Touchable.disabled);
        stage.addActor(scrollTrack);

        scrollArea = new Group();
        // The touch area fills that whole gap and is 10% taller than the track, centered on it, so
        // taps beside the thin track still count.
        scrollArea.setSize(screenWidth() - scrollPane.getRight(), scrollTrack.getHeight()*1.1f);
        scrollArea.setX(scrollPane.getRight());
        scrollArea.setY(scrollTrack.getY()+scrollTrack.getHeight()/2-scrollArea.getHeight()/2);
        scrollArea.addListener(new ClickListener() {

            private void scrollToTouch(float y) {
                // Touches within 15% of either end snap to the extreme: y = 10 in a 200-high area
                // gives 0.05, which becomes 0.0001. The result is scrolled to with vertical
                // centering.
                float percent = y / scrollArea.getHeight();
                float factor = 15f;

                if (percent < 0f + factor / 100f) // Near the lower end
                    percent = 0f + 1f / 10000f;
                if (percent > 1f - factor / 100f) // Near the upper end
                    percent = 1f - 1f / 10000f;

                scrollPane.scrollTo(0, percent*themeTable.getHeight(),  50, 50, false, true);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.recordAction(AnalyticsEvent.UI_CLKTHSCRL);
                game.ui.playButtonPress();
                scrollToTouch(y);
            }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Calling super keeps ClickListener's press and drag state current, so clicked()
                // still fires correctly after a drag.
                super.touchDragged(event, x, y, pointer);
                scrollToTouch(y);
            }
        });
        stage.addActor(scrollArea);

        // Scroll thumb
        scrollThumb = new Image(game.board.scrollKnob);
        // The thumb is 20% of the track height and starts at the top-bar's top;
        // updateScrollThumb() moves it on every frame.
        scrollThumb.setSize(scrollTrack.getWidth(), scrollTrack.getHeight()* 0.20f);
        scrollThumb.setX(scrollTrack.getX());
        scrollThumb.setY(topBar.background.getTop());
        scrollThumb.setTouchable(Touchable.disabled);
        stage.addActor(scrollThumb);

        buildThemeRows();
    }

    private void checkSessionExpiry() {
        // The stored value is treated as a millisecond time; it counts as expired if it is unset,
        // more than 5 hours old (18,000,000 ms), or more than 1 hour in the future, and only then
        // are file sizes downloaded again.
        long lastSession = game.settingsStore.getLastDownloadedFileSizes();
        boolean expired = lastSession <= 0  // init
                || lastSession < (System.currentTimeMillis() - 5*60*60*1000) // 5 hours ago
                || lastSession > (System.currentTimeMillis() + 60*60*1000); // future date
        if (expired) {
            game.server.downloadFileSizes();
        }
    }

    private void buildThemeRows() {
        themeTable.clear();

        List<PhotoCategory> themes = game.matchController.getThemeList();

        themeRows.clear();
        // One ModeRow per theme, in the order the match controller returns them; an empty list
        // leaves only the privacy and language rows.
        for (PhotoCategory theme : themes) {
            themeRows.add(new ModeRow(game, this, theme));
        }
        float extra = 5;
        boolean isFirst = true;
        boolean isLast;
        for (int k = 0; k < themeRows.size(); k++) {
            Group row = themeRows.get(k);
            float pt = scale*5f;
            float pb = scale*5f;
            if (isFirst) {
                // The first row's top padding is 45 × scale, or 60 × scale when the badge exists;
                // with a single theme that row also gets the last row's bottom padding.
                pt = scale*(badgeImage != null ? 45f+extra*3f : 45f);
            }
            isLast = (k == themeRows.size()-1);
            if (isLast) {
                // The last theme row gets extra bottom space before the privacy and language
                // rows.
                pb = scale*30f;
            }
            themeTable.row();
            themeTable.add(row).pad(scale*4).padTop(pt).padBottom(pb).expandX().fillX();
            isFirst = false;
        }
        privacyRow = null;
        // The privacy row exists only after consent; otherwise privacyRow stays null and
        // refreshContent() skips it.
        if (game.privacy.isConsentGiven()) {
            privacyRow = new ItemTile(game, this);
            themeTable.row();
            themeTable.add(privacyRow).pad(scale*4).padTop(scale*5).padBottom(scale*5).expandX().fillX();
        }
        // The language row is always the last row of the table.
        languageRow = new LanguageSelector(game, this);
        themeTable.row();
        themeTable.add(languageRow).pad(scale*4).padTop(scale*10).padBottom(scale*(2*10)).expandX().fillX();

        scrollPane.scrollTo(0, themeTable.getHeight()-1, 1, 1); // scroll to bottom
    }

    private void refreshContent() {
        // Calls within 10 ms of the previous refresh are dropped.
        if (lastRefreshTime + 10 > System.currentTimeMillis()) return; // throttle
        lastRefreshTime = System.currentTimeMillis();

        game.trackEvent("LANG", game.language.name());
        for (int k = 0; k < themeRows.size(); k++) {
            // Null rows are reported and skipped, so one bad entry does not stop the remaining
            // labels from refreshing.
            if (themeRows.get(k) == null) {
                game.recordError("SELTHEME_REFRESH_CURRTHEME_NULL", true);
                continue;
            }
            themeRows.get(k).refreshLabel();
        }
        if (badgeLabel != null) {
            BitmapFont bf = game.board.regularBigFont;
            // Without the font the badge shows empty text instead of using a style with no font.
            if (bf == null) {
                badgeLabel.setText("");
            } else {
                badgeLabel.setStyle(new Label.LabelStyle(bf, Color.WHITE));
                badgeLabel.setText(game.strings.getUnfinishedPuzzles());
                ActorUtils.fitText(badgeLabel, glyphLayout);
            }
        }

        for (int k = 0; k < lastPlayedRows.size(); k++) {
            if (lastPlayedRows.get(k) == null) {
                game.recordError("SELTHEME_REFRESH_LASTPLAYED_NULL", true);
                continue;
            }
            lastPlayedRows.get(k).refreshLabels();
        }
        topBar.updateLabel(false);
        languageRow.refreshLabel();
        if (privacyRow != null) {
            privacyRow.refreshLabel();
        }
    }

    private void updateScrollThumb () {
        // Show the scroll thumb only if the theme table is scrollable
        scrollThumb.setVisible(themeTable.getHeight() > scrollPane.getHeight());
        if (!scrollThumb.isVisible()) return;

        // getScrollPercentY() is 0 at the top of the content, so it is inverted before mapping:
        // 0.25 becomes 0.75, putting the thumb three quarters of the way up the track. The range
        // is shrunk by half the thumb height plus a 1 × scale margin at each end, so the thumb
        // stays inside the track.
        float percent = 1 - scrollPane.getScrollPercentY();
        float margin = 1*scale;
        float trackStart = scrollTrack.getY() + scrollThumb.getHeight()/2f + margin;
        float top = scrollTrack.getTop() - scrollThumb.getHeight()/2f - margin;
        float thumbY = trackStart + percent*(top - trackStart);
        scrollThumb.setY(thumbY-scrollThumb.getHeight()/2f);
    }

    private void downloadNextAtlas() {
        if (pendingTheme == null) return;
        // Requests are at least 100 ms apart, and a request is sent only once the count differs
        // from the one last requested.
        if (lastDownloadTime + 100 > System.currentTimeMillis()) return; // throttle
        if (requestedCount == remainingAtlases) return;

        lastDownloadTime = System.currentTimeMillis();
        requestedCount = remainingAtlases;
        // Starting from 2, requests go out for 2, 1 and 0, and the success that drops the count to
        // -1 resets all state. An error or a missing connection leaves the count unchanged, so no
        // new request follows.
        game.server.downloadThemeAtlas(pendingTheme, requestedCount, new DownloadListener() {
            @Override
            public void onSuccess(String url, byte[] bytes) {
                if (pendingTheme == null) {
                    System.out.println("Downloaded theme atlas but theme is null");
                    return;
                }
                System.out.println("Downloaded theme atlas: " + pendingTheme.name() + " - " + remainingAtlases);
                remainingAtlases--;

                if (remainingAtlases < 0) {
                    System.out.println("Downloaded all theme atlases for: " + pendingTheme.name());
                    pendingTheme = null;
                    remainingAtlases = -99;
                    requestedCount = -1;
                    // Rebuilds the shelf now that every atlas for the theme has been downloaded.
                    buildLastPlayedSection();
                }
            }

            @Override
            public void onError(Throwable t /*null ok*/)
            {
            }

            @Override
            public void onNoInternet() {
            }
        });
    }

    public void changeLanguage(boolean forward) {
        // Throttle
        if (lastActionTime + 100 > System.currentTimeMillis()) return;
        if (!game.board.internalAssets.isFinished()) return;
        lastActionTime = System.currentTimeMillis();

        game.recordAction(AnalyticsEvent.UI_CHGLANG);

        if (game.language == null) {
            game.language = Language.EN;
            Gdx.app.error(this.getClass().getSimpleName(), "changeLang: error selLang was null");
        }
        // The language cycles through enum order in both directions: going back from index 0 with
        // 5 languages gives 0 + 5 − 1 = 4, and 4 % 5 = 4.
        int target = game.language.ordinal()+1;
        if (!forward) target = game.language.ordinal() + Language.values().length -1;
        Language langOld = game.language;
        int langIdx = target % Language.values().length;

        game.language = Language.values()[langIdx];
        game.settingsStore.setLastSelectedLanguage(game.language);
        game.strings.ensureTranslations();
        // Reload fonts for the new language; onFontsLoaded() refreshes the content
        game.board.loadFontsForLanguage(this::onFontsLoaded);
        PhotoSelectScreen.clearPhotoPool();

        refreshContent();
    }

    public void resumeLastPlayed(int photoId, PhotoCategory theme,
                                 boolean custom, PieceCount pieceCount, boolean rotation) {
        // Throttle
        if (lastActionTime + 100 > System.currentTimeMillis()) return;
        if (!game.board.internalAssets.isFinished()) return;

        game.recordAction(AnalyticsEvent.UI_CLKLASTPL);

        if (game.platform.isBusy()) return;

        // The piece count and the rotation flag are stored before the screen changes, so
        // the next screen reads them from settings.
        game.settingsStore.setNumberOfPieces(pieceCount);
        game.settingsStore.setPieceRotation(rotation);

        // The next screen receives the theme and photo id through these game fields.
        game.theme = theme;
        game.photoCount = photoId;
        game.setScreen(ScreenId.NEW_START_MATCH);
    }

    public void selectTheme(PhotoCategory theme) {
        // Throttle
        if (lastActionTime + 100 > System.currentTimeMillis()) return;
        if (!game.board.internalAssets.isFinished()) return;

        game.recordAction(AnalyticsEvent.UI_CLKTHEME);

        if (game.platform.isBusy()) return;

        PhotoCategory customTheme = PhotoCategory.USER_CUSTOM;
        // A theme picked from the list starts with photo count 0 before the photo selection screen
        // opens.
        game.photoCount = 0;
        game.theme = theme;
        game.setScreen(ScreenId.SELECT_PHOTOS);
    }
}
