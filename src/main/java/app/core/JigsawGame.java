/*
 * Runs the jigsaw game on libGDX. The constructor attaches itself to the platform and then builds
 * every subsystem, each given this game, and the public fields hold the session state that screens
 * and subsystems share. setScreen switches screens by ScreenId, disposing the old screen and
 * carrying over a visible toast. initialize loads the database, settles the language, queues
 * atlases, fonts and sounds, and creates the photo folders. create sets up key handling and shows
 * the splash, and render advances ads, asset loading and sounds each frame. Analytics go out
 * through the platform as events and user properties, along with a short history of recent UI
 * actions.
 */
package app.core;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import app.jigsaw.AdController;
import app.jigsaw.DatabaseManager;
import app.jigsaw.JigsawPrefs;
import app.jigsaw.Logger;
import app.jigsaw.MatchController;
import app.jigsaw.PieceRenderer;
import app.jigsaw.PieceSnapper;
import app.jigsaw.PrivacyManager;
import app.jigsaw.PuzzleAssets;
import app.jigsaw.ServerClient;
import app.jigsaw.SoundPlayer;
import app.jigsaw.TextProvider;
import app.services.Exporter;
import app.data.BoardState;
import app.model.AnalyticsEvent;
import app.model.Language;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.model.ScreenId;
import app.jigsaw.screen.BaseScreen;
import app.jigsaw.screen.CustomPhotoScreen;
import app.jigsaw.screen.DownloadAllPhotosScreen;
import app.jigsaw.screen.LoadingMatchScreen;
import app.jigsaw.screen.MatchScreen;
import app.jigsaw.screen.MatchScreen2;
import app.jigsaw.screen.PhotoSelectScreen;
import app.jigsaw.screen.SplashScreen;
import app.jigsaw.screen.ThemeSelectScreen;
import app.util.ActorUtils;
import app.util.AdConfig;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;

public class JigsawGame extends Game {
    public final TextProvider strings;
    public final Platform platform;
    public final PuzzleAssets board;
    public final MatchController matchController;
    public final AdController ads;
    public final PieceRenderer renderer;
    public final JigsawPrefs settingsStore;
    public final ServerClient server;
    public final SoundPlayer ui;
    public final DatabaseManager photoManager;
    public final PrivacyManager privacy;
    public final Exporter storage;
    public long idleTime = 0;
    public boolean zoomLocked = false;
    /**
     * Copy of the piece-rotation setting, refreshed by refreshState and reported as ROTATION.
     */
    public boolean rotated;
    public int matchesNow = 0;
    /**
     * Set by setScreen, which first moves the old value into previousScreen.
     */
    public ScreenId currentScreen;
    public ScreenId previousScreen;
    public final PieceSnapper snapper;
    public final ArrayList<String> messages = new ArrayList<>();
    /**
     * Set to the finished board's id by onMatchFinished.
     */
    public int selectionState = 0;
    public PhotoCategory theme = null;
    public int photoCount = 0;
    /**
     * Piece count from the settings; it stays null until refreshState runs.
     */
    public PieceCount pictureSize = null;
    public long lastActionTime;
    public boolean hintsEnabled = true;
    /**
     * The latest UI actions, oldest first and at most four, sent as the LASTACTIONS property.
     */
    private final ArrayList<AnalyticsEvent> recentActions = new ArrayList<>();
    /**
     * Photo decoded by loadPickedPhoto. It is null when no photo is held or decoding failed, and
     * pickedTime stamps every attempt.
     */
    public Pixmap pickedImage;
    public long pickedTime;
    private long lastBackPressTime;
    /**
     * Board of the current match. onMatchFinished reads its id, so it must be set before a match
     * ends.
     */
    public BoardState settings;
    public InputProcessor inputHandler;
    public Language language;

    /**
     * attachGame runs first, so the platform and its helpers hold this game before any subsystem
     * exists. storage is the platform's exporter, not a new object, and language starts as a guess
     * from the system locale.
     */
    public JigsawGame(Platform platform) {
        this.platform = platform;
        platform.attachGame(this);
        this.board = new PuzzleAssets(this, platform.createLocalAssetManager());
        this.matchController = new MatchController(this);
        this.snapper = new PieceSnapper(this);
        this.photoManager = new DatabaseManager(this);
        this.ads = new AdController(this);
        this.renderer = new PieceRenderer(this);
        this.settingsStore = new JigsawPrefs(this);
        this.server = new ServerClient(this);
        this.storage = platform.getExporter();
        this.ui = new SoundPlayer(this);
        this.strings = new TextProvider(this);
        this.privacy = new PrivacyManager(this);
        this.language = this.detectLanguage();
    }

    /**
     * Picks the first enabled language, in declaration order, whose matchesLocale accepts the
     * platform code. A null or one-letter code, or no match, gives the default. For the code fr,
     * the first enabled language matching fr wins.
     */
    private Language detectLanguage() {
        String code = this.platform.getLanguageCode();
        if (code == null || code.length() < 2) {
            return Language.getDefault();
        }
        for (Language l : Language.values()) {
            if (l.enabled && l.matchesLocale(code)) {
                return l;
            }
        }
        return Language.getDefault();
    }

    /**
     * Joins the ordinals of the recent actions with commas, oldest first; actions with ordinals 3,
     * 7 and 1 give 3,7,1.
     */
    private String historyString() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < this.recentActions.size(); i++) {
            if (i >= 1) {
                s.append(",");
            }
            s.append(this.recentActions.get(i).ordinal());
        }
        return s.toString();
    }

    public void logException(Exception e) {
        this.platform.reportException(e);
    }

    /**
     * Looks up a photo's size in the server size list and returns -1 if the file is missing, no
     * line names the file, or reading or parsing fails. The first matching line wins: for a.jpg,
     * the line a.jpg;20480 gives 20480.
     */
    public int findServerFileSize(String filename) {
        try {
            FileHandle file = ActorUtils.getFile("jigsawphotos/", "server_filesizes.txt");
            if (file.exists()) {
                Reader r = file.reader();
                BufferedReader reader = new BufferedReader(r);
                String line;
                // Each line holds "name;size"; very short lines are skipped
                while ((line = reader.readLine()) != null) {
                    if (line.length() >= 5) {
                        String[] split = line.split(";");
                        if (split.length >= 2 && split[0].equals(filename)) {
                            reader.close();
                            r.close();
                            return Integer.parseInt(split[1]);
                        }
                    }
                }
                reader.close();
                r.close();
            }
        } catch (Exception e) {
            Logger.error("EXCEPT_READING_SERVER_FILESIZES", e);
        }
        return -1;
    }

    /**
     * The old photo is cleared and pickedTime stamped before the input is checked, so a failed
     * attempt still leaves pickedImage null. Input under 100 bytes is rejected without decoding or
     * a toast; a decode failure shows the album error and is logged.
     */
    public boolean loadPickedPhoto(byte[] bytes) {
        this.pickedImage = null;
        this.pickedTime = System.currentTimeMillis();
        if (bytes == null || bytes.length < 100) {
            return false;
        }
        try {
            this.pickedImage = new Pixmap(bytes, 0, bytes.length);
            return true;
        } catch (Exception e) {
            this.showToast(this.strings.getOpeningAlbumPhotoError());
            Logger.error("PHOTO_PICKER_INVALID_PHOTO_SELECTED", e);
            return false;
        }
    }

    /**
     * Forwards a photo click to the photo-select screen. If another screen or none is shown, it
     * only writes a log line.
     */
    public void handleSelectPhotoClick(int i) {
        Screen tempScreen = this.getScreen();
        if (tempScreen == null) {
            Gdx.app.log(this.getClass().getSimpleName(), "handleSelectPhotoScreenClickedPhoto: screen null");
            return;
        }
        BaseScreen screen = (BaseScreen) tempScreen;
        if (screen.screenId != ScreenId.SELECT_PHOTOS) {
            Gdx.app.log(this.getClass().getSimpleName(), "handleSelectPhotoScreenClickedPhoto: not on selphotos? " + screen.screenId);
            return;
        }
        PhotoSelectScreen selectScreen = (PhotoSelectScreen) screen;
        selectScreen.onPhotoClicked(i);
    }

    /**
     * Same guard as handleSelectPhotoClick but silent; the index is passed to onDeletePhoto.
     */
    public void handleSelectPhotoTouch(int i) {
        Screen tempScreen = this.getScreen();
        if (tempScreen == null) {
            return;
        }
        BaseScreen screen = (BaseScreen) tempScreen;
        if (screen.screenId != ScreenId.SELECT_PHOTOS) {
            return;
        }
        PhotoSelectScreen selectScreen = (PhotoSelectScreen) screen;
        selectScreen.onDeletePhoto(i);
    }

    public boolean hasInternet() {
        return this.platform.hasInternet();
    }

    public void initialize() {
        this.photoManager.initialize();
        // When AdConfig asks for a reset, the photo manager's preferences are cleared right after
        // it is set up.
        if (AdConfig.shouldResetData()) {
            this.photoManager.clearPreferences();
        }
        // On the first run the system language is stored as the chosen one. On every run the
        // stored choice then replaces the constructor's guess.
        if (!this.settingsStore.hasLoadedSystemLanguage()) {
            Language found = this.detectLanguage();
            if (found == null) {
                found = Language.getDefault();
            }
            this.settingsStore.setSystemLanguageLoaded();
            this.settingsStore.setLastSelectedLanguage(found);
            this.language = found;
        }
        if (this.settingsStore.getLastSelectedLanguage() != null) {
            this.language = this.settingsStore.getLastSelectedLanguage();
        }
        // Translations are ensured only once language holds its final value.
        this.strings.ensureTranslations();
        this.settingsStore.recordExecution();
        this.board.disposeSplashTemp();
        this.board.queueCommonNotLinearAtlas();
        this.board.queueCommonAtlas();
        this.board.queueMainMenuAtlas();
        this.board.queueThemeSamplesAtlas();
        this.board.queueMatchAtlas();
        this.board.loadFontsForLanguage(null);
        this.ui.queueSounds();
        // resetIfIdle may turn piece rotation off, so it must run before refreshState copies that
        // setting into rotated.
        this.resetIfIdle();
        this.refreshState();
        this.hintsEnabled = this.settingsStore.isHighQualityPiecesMode();
        this.zoomLocked = this.settingsStore.isZoomLocked();
        this.photoManager.refreshDownloads();
        this.platform.clearState();
        // Creates the root folder and the folders for small packs, small and big custom photos,
        // and big photos.
        ActorUtils.ensureFolder("");
        ActorUtils.ensureFolder("jigsawphotos/smallpacks/");
        ActorUtils.ensureFolder("jigsawphotos/customsmall/");
        ActorUtils.ensureFolder("jigsawphotos/custombig/");
        ActorUtils.ensureFolder("jigsawphotos/big/");
    }

    public boolean isTablet() {
        return this.platform.isTablet();
    }

    public void openUrl(String s) {
        Gdx.net.openURI(s);
    }

    /**
     * The message always goes out as an analytics event. With report set, it is also recorded as a
     * non-fatal exception wrapped in LoggedException.
     */
    public void recordError(String message, boolean report) {
        this.platform.logEvent(message);
        if (report) {
            this.platform.reportException(new LoggedException(message));
        }
    }

    public void recordAction(AnalyticsEvent eventType) {
        this.recentActions.add(eventType);
        // Only the latest few actions are kept
        if (this.recentActions.size() >= 5) {
            // Adding a fifth entry removes the oldest, so at most four actions are kept. After
            // each add, the history and the latest action's name go out as user properties, and
            // the action itself goes out as an event.
            this.recentActions.remove(0);
        }
        this.trackEvent("LASTACTIONS", this.historyString());
        this.trackEvent("LASTUIACTION", eventType.name());
        this.platform.logAction(eventType);
    }

    public void trackEvent(String key, String value) {
        this.platform.setUserProperty(key, value);
    }

    public void reportStats() {
        // Nothing is sent on the splash screen. Otherwise six user properties go out: an unset
        // theme or size becomes an empty string and rotation becomes 1 or 0. currentScreen must
        // not be null, since its name is read.
        if (this.currentScreen == ScreenId.SPLASH) {
            return;
        }
        String allMatches = "" + this.settingsStore.getMatchesFinished();
        String nowMatches = "" + this.matchesNow;
        String rot = this.rotated ? "1" : "0";
        String size = this.pictureSize != null ? this.pictureSize.name() : "";
        String theme = this.theme != null ? this.theme.name() : "";
        this.trackEvent("SCREEN", this.currentScreen.name());
        this.trackEvent("MATCHESNOW", nowMatches);
        this.trackEvent("MATCHESALL", allMatches);
        this.trackEvent("THEME", theme);
        this.trackEvent("SIZE", size);
        this.trackEvent("ROTATION", rot);
    }

    public void scheduleSelectPhotos() {
        // The switch runs on the platform's UI thread instead of the caller's thread.
        this.platform.runOnUiThread(() -> {
            this.showPhotoSelect();
        });
    }

    private void showPhotoSelect() {
        this.setScreen(ScreenId.SELECT_PHOTOS);
    }

    /**
     * Records the previous screen, builds the new one for the id, and logs if the built screen
     * reports a different id. A toast still on the old stage is taken before the old screen is
     * left and disposed. It is added to the new stage after onEnter, so it stays visible across
     * the switch.
     */
    public void setScreen(ScreenId screenId) {
        this.previousScreen = this.currentScreen;
        this.currentScreen = screenId;
        BaseScreen newScreen;
        switch (screenId) {
            case SPLASH:
                newScreen = new SplashScreen(this);
                break;
            case MATCH:
                newScreen = new MatchScreen2(this);
                break;
            case SELECT_THEME:
                newScreen = new ThemeSelectScreen(this);
                break;
            case SELECT_PHOTOS:
                newScreen = new PhotoSelectScreen(this);
                break;
            case DOWNLOAD_ALL_PHOTOS:
                newScreen = new DownloadAllPhotosScreen(this);
                break;
            case CREATE_CUSTOM_PHOTO:
                newScreen = new CustomPhotoScreen(this);
                break;
            case NEW_START_MATCH:
                newScreen = new MatchScreen(this);
                break;
            case NEW_LOADING_MATCH:
                newScreen = new LoadingMatchScreen(this);
                break;
            default:
                newScreen = null;
                break;
        }
        if (newScreen.screenId != screenId) {
            Gdx.app.log(this.getClass().getSimpleName(), "setCurrentScreen: ERROR: wrong screen type: " + screenId);
        }
        BaseScreen oldScreen = (BaseScreen) this.getScreen();
        Label toast = oldScreen != null && oldScreen.toast != null && oldScreen.toast.hasParent() ? oldScreen.toast : null;
        if (oldScreen != null) {
            oldScreen.onLeave();
            oldScreen.dispose();
        }
        // Game.setScreen hides the old screen and shows the new one; onEnter runs only after that.
        this.setScreen(newScreen);
        newScreen.onEnter();
        if (toast != null) {
            newScreen.stage.addActor(toast);
            newScreen.toast = toast;
        }
    }

    public void showToast(String msg) {
        // Null or empty messages are ignored. Any failure, including having no current screen, is
        // logged instead of thrown.
        if (msg == null || msg.length() == 0) {
            return;
        }
        try {
            BaseScreen screen = (BaseScreen) this.getScreen();
            screen.showToast(msg);
        } catch (Exception e) {
            Logger.error("TOAST_EXCEPT", "Toast: " + msg, e);
        }
    }

    public void onMatchFinished(int photoId) {
        // The finished board's id is stored whatever screen is showing; the completion overlay
        // appears only if the match screen is current.
        this.selectionState = this.settings.id;
        BaseScreen current = (BaseScreen) this.getScreen();
        if (current != null && current.screenId == ScreenId.MATCH) {
            MatchScreen2 screen = (MatchScreen2) current;
            screen.showCompletionOverlay();
        }
    }

    public void refreshState() {
        // Copies rotation and piece count from the settings, then lets the current screen react;
        // with no screen, only the fields change.
        this.rotated = this.settingsStore.isPieceRotation();
        this.pictureSize = this.settingsStore.getNumberOfPieces();
        BaseScreen s = (BaseScreen) this.getScreen();
        if (s == null) {
            return;
        }

        s.onSettingsChanged();
    }

    public void resetIfIdle() {
        // Piece rotation is turned off only while no puzzle has been finished; once at least one
        // is finished, the setting is left alone.
        if (!this.settingsStore.isPieceRotation()) {
            return;
        }
        if (this.photoManager.countFinished() > 0) {
            return;
        }
        this.settingsStore.setPieceRotation(false);
    }

    @Override
    public void create() {
        // Catch the Android back (4) and menu (82) keys
        Gdx.input.setCatchKey(4, true);
        Gdx.input.setCatchKey(82, true);
        // The back key runs handleBack and is consumed; the menu key is consumed without any
        // action, and other keys pass on.
        this.inputHandler = new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == 4) {
                    JigsawGame.this.handleBack();
                    return true;
                }
                return keycode == 82;
            }
        };
        this.setScreen(ScreenId.SPLASH);
    }

    /**
     * Renders the current screen, then lets the ad refresh and the asset and sound managers load a
     * step, and polls the escape key.
     */
    @Override
    public void render() {
        super.render();
        this.ads.update();
        this.board.update();
        this.ui.update();
        // Key 111 (escape) acts as back, at most once every 300 ms
        if (this.lastBackPressTime + 300L < System.currentTimeMillis() && Gdx.input.isKeyPressed(111)) {
            this.lastBackPressTime = System.currentTimeMillis();
            this.handleBack();
        }
    }

    public boolean handleBack() {
        Screen tempScreen = this.getScreen();
        // With no screen the press isn't handled; otherwise the screen's onBackPressed decides.
        if (tempScreen == null) {
            return false;
        }
        BaseScreen screen = (BaseScreen) tempScreen;
        return screen.onBackPressed();
    }

    public void onAppResumed() {
        // The resume action is recorded only when a screen exists; exceptions from the screen are
        // logged, not thrown.
        try {
            BaseScreen screen = (BaseScreen) this.getScreen();
            if (screen == null) {
                return;
            }
            this.recordAction(AnalyticsEvent.UI_APP_RESUME);
            screen.onAppResumed();
        } catch (Exception e) {
            Logger.error("SCREEN_ON_APP_RESUMED", e);
        }
    }
}
