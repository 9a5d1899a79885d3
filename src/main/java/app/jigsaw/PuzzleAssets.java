/*
 * Loads, holds and releases the game's graphics: texture atlases, bitmap fonts and photo pixmaps.
 * It uses two libGDX AssetManagers, an internal one built here for bundled paths under "gfx/" and
 * "font/" and a local one supplied by the caller for every other path. The public queue and load
 * methods only enqueue an asset with a loadedCallback. Nothing arrives until update() has been
 * pumped enough times, and then a private handler fetches the asset, sets its texture filtering,
 * fills the public region fields and runs the caller's callback. The unload and dispose methods
 * release what those handlers acquired, so each public field is null until its atlas has loaded.
 */
package app.jigsaw;

import app.core.JigsawGame;
import app.model.PhotoCategory;
import app.model.PhotoSource;
import app.model.ScriptType;
import app.model.ShareTarget;
import app.util.ActorUtils;
import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.PixmapLoader;
import com.badlogic.gdx.assets.loaders.TextureAtlasLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.utils.Array;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PuzzleAssets {
    /**
     * Source of the language setting, photo storage lookups and error recording used by the font
     * and photo loaders.
     */
    private final JigsawGame host;
    /**
     * Created and owned by this class; pickAssetManager routes every path starting with "gfx/" or
     * "font/" here.
     */
    public final AssetManager internalAssets;
    /**
     * Supplied by the caller and shared with it; pickAssetManager routes every path not under
     * "gfx/" or "font/" here, such as photo files and downloaded small packs.
     */
    public final AssetManager localAssets;
    /**
     * Each row is "SCRIPT:Variant:file", read by findFontPath, where SCRIPT must equal a
     * ScriptType constant name and Variant is one of BoldSmall, RegularSmall, BoldBig or
     * RegularBig. Every script except LATIN, GREEK and RUSSIAN maps Small and Big to the same
     * file, and the font loaders then share one BitmapFont between the two fields.
     */
    private static final String[] FONT_TABLE = {
            "LATIN:BoldSmall:opensansboldsmall",
            "LATIN:RegularSmall:opensansregularsmall",
            "LATIN:BoldBig:opensansboldbig",
            "LATIN:RegularBig:opensansregularbig",
            "UKRANIAN:BoldSmall:opensansbolduk",
            "UKRANIAN:RegularSmall:opensansregularuk",
            "UKRANIAN:BoldBig:opensansbolduk",
            "UKRANIAN:RegularBig:opensansregularuk",
            "TURKISH:BoldSmall:opensansboldtr",
            "TURKISH:RegularSmall:opensansregulartr",
            "TURKISH:BoldBig:opensansboldtr",
            "TURKISH:RegularBig:opensansregulartr",
            "POLISH:BoldSmall:opensansboldpl",
            "POLISH:RegularSmall:opensansregularpl",
            "POLISH:BoldBig:opensansboldpl",
            "POLISH:RegularBig:opensansregularpl",
            "JAPANESE:BoldSmall:opensansboldjp",
            "JAPANESE:RegularSmall:opensansregularjp",
            "JAPANESE:BoldBig:opensansboldjp",
            "JAPANESE:RegularBig:opensansregularjp",
            "CHINESE_SIMPLIFIED:BoldSmall:opensansboldzh",
            "CHINESE_SIMPLIFIED:RegularSmall:opensansregularzh",
            "CHINESE_SIMPLIFIED:BoldBig:opensansboldzh",
            "CHINESE_SIMPLIFIED:RegularBig:opensansregularzh",
            "CHINESE_TRADITIONAL:BoldSmall:opensansboldzhtrad",
            "CHINESE_TRADITIONAL:RegularSmall:opensansregularzhtrad",
            "CHINESE_TRADITIONAL:BoldBig:opensansboldzhtrad",
            "CHINESE_TRADITIONAL:RegularBig:opensansregularzhtrad",
            "KOREAN:BoldSmall:opensansboldko",
            "KOREAN:RegularSmall:opensansregularko",
            "KOREAN:BoldBig:opensansboldko",
            "KOREAN:RegularBig:opensansregularko",
            "GREEK:BoldSmall:opensansboldsmallel",
            "GREEK:RegularSmall:opensansregularsmallel",
            "GREEK:BoldBig:opensansboldbigel",
            "GREEK:RegularBig:opensansregularbigel",
            "RUSSIAN:BoldSmall:opensansboldsmallru",
            "RUSSIAN:RegularSmall:opensansregularsmallru",
            "RUSSIAN:BoldBig:opensansboldbigru",
            "RUSSIAN:RegularBig:opensansregularbigru",
            "CZECH:BoldSmall:opensansboldcs",
            "CZECH:RegularSmall:opensansregularcs",
            "CZECH:BoldBig:opensansboldcs",
            "CZECH:RegularBig:opensansregularcs",
    };
    /**
     * Set by the font handlers once loadFontsForLanguage's queued loads finish, and cleared when
     * the language changes; a Big field may hold the same object as its Small counterpart.
     */
    public BitmapFont regularSmallFont;
    public BitmapFont boldSmallFont;
    public BitmapFont regularBigFont;
    public BitmapFont boldBigFont;
    /**
     * The single-region fields below are filled by the atlas handlers (loadCommonAtlas,
     * loadCommonNotLinearAtlas, loadSplashAtlas, loadMainMenuAtlas, loadMatchAtlas) and stay null
     * until that atlas's queued load completes; findRegion also leaves a field null when the atlas
     * has no region of that name.
     */
    public AtlasRegion logo;
    public AtlasRegion staticBkg;
    public AtlasRegion whiteBkg;
    public AtlasRegion tempBkg;
    public AtlasRegion innerSquare;
    public AtlasRegion bottomBar;
    public AtlasRegion bigOrangeTag;
    public AtlasRegion shelfWithShadow;
    public AtlasRegion shelfFlagDialog;
    public AtlasRegion sliderBall;
    public AtlasRegion photoShadow;
    public AtlasRegion paletteGrid;
    public AtlasRegion photoCloudDownload;
    public AtlasRegion photoCloudDownloadShadow;
    public AtlasRegion photoInnerShadow;
    public AtlasRegion photoLightOverlay;
    public AtlasRegion photoOrangeTopBkg;
    public AtlasRegion photoActiveEffect;
    public AtlasRegion topTitleFlag;
    public AtlasRegion matchEndFlagBkg;
    public AtlasRegion matchEndHandUp;
    public AtlasRegion matchEndHandDown;
    public AtlasRegion matchEndIconPieces;
    public AtlasRegion matchEndIconTime;
    public AtlasRegion photoBroken;
    public AtlasRegion scrollHole;
    public AtlasRegion scrollKnob;
    public AtlasRegion gameInfoDots;
    public AtlasRegion puzzleSizeBarBkg;
    public AtlasRegion privacyIcon;
    public AtlasRegion sizeBarFill;
    public AtlasRegion loadingMatchProgress;
    public AtlasRegion puzzleRotationBarBkg;
    public AtlasRegion rotationBarFill;
    public AtlasRegion pausePanelBkg;
    public AtlasRegion bkgBannerTiled;
    public AtlasRegion interlockHorizX;
    public AtlasRegion interlockVertX;
    public AtlasRegion interlockHorizSmallX;
    public AtlasRegion interlockVertSmallX;
    public AtlasRegion loadProgressLeft;
    public AtlasRegion loadProgressCenter;
    public AtlasRegion loadProgressRight;
    public AtlasRegion smallPhotoOrangeTagBright;
    public AtlasRegion smallPhotoOrangeTagNormal;
    public AtlasRegion trophySmall;
    public AtlasRegion trophyBig;
    public AtlasRegion lastPlayedSize;
    public AtlasRegion flagStartMatch;
    public AtlasRegion bottomBarIconSize;
    public AtlasRegion bottomBarIconRotation;
    public AtlasRegion oldLinen;
    public AtlasRegion shelfFlagUnfinished;
    public AtlasRegion rotateCwButton;
    public AtlasRegion rotateCcwButton;
    public AtlasRegion customPhoto;
    public AtlasRegion customPhotoWorkArea;
    public AtlasRegion customPhotoSelectedArea;
    public AtlasRegion customPhotoZoomMinus;
    public AtlasRegion customPhotoZoomPlus;
    public AtlasRegion customPhotoIconOnly;
    public AtlasRegion removeAdsIcon;
    public AtlasRegion smallIconBackground;
    public AtlasRegion smallIconPhoto;
    public AtlasRegion smallIconRotate;
    public AtlasRegion smallIconSize;
    public AtlasRegion smallIconSound;
    public AtlasRegion smallIconTimer;
    public AtlasRegion smallIconVideo;
    public AtlasRegion smallIconZoom;
    public AtlasRegion smallIconQuality;
    public AtlasRegion starEmpty;
    public AtlasRegion starFilled;
    public AtlasRegion gpgControllerIcon;
    /**
     * The big photo for the current match as loaded by the manager; the manager owns it, so it is
     * released through unloadBigPhoto and never disposed directly.
     */
    public Pixmap bigPhoto;
    /**
     * Built in onBigPhotoLoaded from bigPhoto and owned here, so unloadBigPhoto must dispose it.
     */
    public Texture bigPhotoTexture;
    public TextureAtlas splashAtlas;
    /**
     * These fields come from findRegions, which returns every region sharing the name, ordered by
     * the atlas index; an empty Array means none was found.
     */
    public Array<AtlasRegion> dialogYesBigButton;
    public Array<AtlasRegion> carvedButton;
    public Array<AtlasRegion> linkButton;
    public Array<AtlasRegion> backButton;
    public Array<AtlasRegion> customPhotoConfirmButton;
    public Array<AtlasRegion> togglePhotoButton;
    public Array<AtlasRegion> photoCustomDelete;
    public Array<AtlasRegion> sliderHelpButton;
    public Array<AtlasRegion> scrollUpButton;
    public Array<AtlasRegion> closeBannerButton;
    public Array<AtlasRegion> shareFacebookButton;
    public Array<AtlasRegion> shareWhatsAppButton;
    public Array<AtlasRegion> shareTwitterButton;
    public Array<AtlasRegion> shareEmailButton;
    public Array<AtlasRegion> dialogYesButton;
    public Array<AtlasRegion> dialogNoButton;
    public Array<AtlasRegion> gpgLoginButton;
    public Array<AtlasRegion> gpgLogoutButton;
    public Array<AtlasRegion> gpgAchievementsButton;
    public Array<AtlasRegion> gpgLeaderboardButton;
    public Array<AtlasRegion> menuButton;
    public Array<AtlasRegion> selectionBkgButton;
    public Array<AtlasRegion> prevPageFastButton;
    public Array<AtlasRegion> nextPageFastButton;
    public Array<AtlasRegion> nextPageButton;
    public Array<AtlasRegion> themeSlot;
    /**
     * Built outside the managers by loadSplashTemp and released only by disposeSplashTemp.
     */
    public TextureAtlas splashTempAtlas;
    public TextureAtlas themeSamplesAtlas;

    /**
     * Every path queued by loadCustomPhotoAsync, kept so unloadCustomPhotos can release them
     * together; a photo queued twice appears twice.
     */
    private final List<String> customPhotoPaths = new ArrayList<>();
    /**
     * The script whose fonts are loaded or queued; it is set before the loads finish, so a second
     * call for the same script returns at once even if the fonts are still pending.
     */
    private ScriptType currentLanguage;
    /**
     * Category of the small-photo pack last loaded; null means no pack is recorded and
     * unloadSmallPhotos does nothing.
     */
    private PhotoCategory loadedTheme;
    /**
     * Milliseconds from System.currentTimeMillis when the current small pack finished loading,
     * reset to 0 on unload.
     */
    private long loadedAtTime;
    /**
     * Manager key of the current small pack, used to find and unload it; compared against
     * "MANUAL_DISPOSE" in unloadSmallPhotos.
     */
    private String loadedThemeAtlasPath;
    /**
     * Manager key of bigPhoto, needed because unloadBigPhoto must unload it under the same path it
     * was loaded with.
     */
    private String bigPhotoPath;
    private int cachedThemeIndex = -1;
    private int cachedPhotoIndex = -1;
    /**
     * Pixmaps handed out by loadSingleSmallStaticPhoto; they are owned here until
     * disposeSmallPhotoPixmaps releases them all at once.
     */
    private final List<Pixmap> loadedPixmaps = new ArrayList<>();
    /**
     * Resolved by findFontPath in loadFontsForLanguage, and kept so the old fonts can be unloaded
     * when the language changes and so the Small and Big paths can be compared.
     */
    private String regularSmallFontPath;
    private String boldSmallFontPath;
    private String regularBigFontPath;
    private String boldBigFontPath;
    /**
     * Private handles to the managed atlases; the public region fields point into their textures
     * and stay valid only while the atlas stays loaded.
     */
    private TextureAtlas commonAtlas;
    private TextureAtlas commonNotLinearAtlas;
    private TextureAtlas mainMenuAtlas;
    private TextureAtlas matchAtlas;
    private TextureAtlas smallPhotosAtlas;

    /**
     * Adapters that give loadedCallback lambdas a target; the manager, file name and type they
     * receive are dropped and only the runnable is run, so the handler reads the asset back
     * through get itself.
     */
    private static void runAfterFontLoad(Runnable callback, AssetManager mgr, String path, Class type) {
        callback.run();
    }

    private static void runAfterAtlasLoad(Runnable callback, AssetManager mgr, String path, Class type) {
        callback.run();
    }

    private static void runAfterCustomPhotoLoad(Runnable callback, AssetManager mgr, String path, Class type) {
        callback.run();
    }

    public PuzzleAssets(JigsawGame host, AssetManager localAssets) {
        this.host = host;
        // The internal manager is built here, while the local one comes from the caller, so the
        // error listener for each is installed below.
        this.internalAssets = new AssetManager();
        this.localAssets = localAssets;

        // On a failed internal load the error is logged, and the entry is unloaded only if the
        // manager already reports it as loaded, so a failure never tries to unload an entry that
        // was never registered.
        internalAssets.setErrorListener(new AssetErrorListener() {
            @Override
            public void error(AssetDescriptor asset, Throwable throwable) {
                Gdx.app.error(this.getClass().getSimpleName(), "(INTERNAL) Error loading asset, will unload: " + asset.fileName, throwable);
                if (internalAssets.isLoaded(asset.fileName)) {
                    internalAssets.unload(asset.fileName);
                }
            }
        });

        // Same handling for the caller's manager, which replaces whatever error listener it had
        // before.
        localAssets.setErrorListener(new AssetErrorListener() {
            @Override
            public void error(AssetDescriptor asset, Throwable throwable) {
                Gdx.app.error(this.getClass().getSimpleName(), "(LOCAL) Error loading asset, will unload: " + asset.fileName, throwable);
                if (localAssets.isLoaded(asset.fileName)) {
                    localAssets.unload(asset.fileName);
                }
            }
        });
    }

    /**
     * Runs from the loadedCallback set up by queueCommonAtlas, after the manager has finished, so
     * get returns the atlas without blocking; it switches every page to linear filtering and then
     * binds the shared UI regions.
     */
    private void loadCommonAtlas() {
        this.commonAtlas = internalAssets.get("gfx/packs/common.atlas");
        for (Texture texture : commonAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        sliderBall = commonAtlas.findRegion("newsliderball");
        shelfWithShadow = commonAtlas.findRegion("newshelfwithshadow");
        backButton = commonAtlas.findRegions("newbtnback");
        trophySmall = commonAtlas.findRegion("newtrophysmall");
        trophyBig = commonAtlas.findRegion("newtrophybig");
        carvedButton = commonAtlas.findRegions("newbtncarved");
        linkButton = commonAtlas.findRegions("newbtnlink");
        dialogYesButton = commonAtlas.findRegions("newbtndialogyes");
        dialogNoButton = commonAtlas.findRegions("newbtndialogno");
        topTitleFlag = commonAtlas.findRegion("newtoptitleflag");
        puzzleRotationBarBkg = commonAtlas.findRegion("newpuzzlerotationbarbkg");
        starEmpty = commonAtlas.findRegion("newstarempty");
        starFilled = commonAtlas.findRegion("newstarfilled");
        photoShadow = commonAtlas.findRegion("newphotoshadow");
        bigOrangeTag = commonAtlas.findRegion("newbigorangetag");
        shelfFlagDialog = commonAtlas.findRegion("newshelfflagdialog");
        smallIconBackground = commonAtlas.findRegion("newsmalliconbackground");
        smallIconPhoto = commonAtlas.findRegion("newsmalliconphoto");
        smallIconRotate = commonAtlas.findRegion("newsmalliconrotate");
        smallIconSize = commonAtlas.findRegion("newsmalliconsize");
        smallIconSound = commonAtlas.findRegion("newsmalliconsound");
        smallIconTimer = commonAtlas.findRegion("newsmallicontimer");
        smallIconVideo = commonAtlas.findRegion("newsmalliconvideo");
        smallIconZoom = commonAtlas.findRegion("newsmalliconzoom");
        smallIconQuality = commonAtlas.findRegion("newsmalliconquality");
    }

    /**
     * Same pattern as loadCommonAtlas, but with Nearest filtering, so these regions (background,
     * fill bars, progress pieces, linen) are sampled without blending neighbouring texels.
     */
    private void loadCommonNotLinearAtlas() {
        this.commonNotLinearAtlas = internalAssets.get("gfx/packs/commonnotlinear.atlas");
        for (Texture texture : commonNotLinearAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        whiteBkg = commonNotLinearAtlas.findRegion("commonwhitebkg");
        sizeBarFill = commonNotLinearAtlas.findRegion("newsizebarfillrect");
        rotationBarFill = commonNotLinearAtlas.findRegion("newrotationbarfillrect");
        loadProgressLeft = commonNotLinearAtlas.findRegion("newloadprogressleft");
        loadProgressCenter = commonNotLinearAtlas.findRegion("newloadprogresscenter");
        loadProgressRight = commonNotLinearAtlas.findRegion("newloadprogressright");
        oldLinen = commonNotLinearAtlas.findRegion("newoldlinen");
    }

    /**
     * Handler for queueSplashAtlas; it binds the splash background, logo and big yes button with
     * linear filtering.
     */
    private void loadSplashAtlas() {
        this.splashAtlas = internalAssets.get("gfx/packs/commonsplash.atlas");
        for (Texture texture : splashAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        staticBkg = splashAtlas.findRegion("newstaticbkg");
        logo = splashAtlas.findRegion("newlogo");
        dialogYesBigButton = splashAtlas.findRegions("newbtndialogyesbig");
    }

    /**
     * Invoked when the bold small font finishes loading; it sets linear filtering on the font's
     * texture and shrinks its glyph coordinates through nudgeGlyphOffsets.
     */
    private void loadBoldSmallFont(Runnable callback) {
        this.boldSmallFont = internalAssets.get(boldSmallFontPath);
        Texture texture = boldSmallFont.getRegion().getTexture();
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        nudgeGlyphOffsets(boldSmallFont);
        // When the table gives the same file for both sizes, the big font is never queued, so it
        // is pointed at this object here; without this, boldBigFont would stay null for those
        // scripts.
        if (boldBigFontPath.equals(boldSmallFontPath)) boldBigFont = boldSmallFont;
        // The callback given to loadFontsForLanguage runs once per font that finishes, so it runs
        // twice for scripts with shared files and four times for LATIN, GREEK and RUSSIAN.
        if (callback != null) callback.run();
    }

    /**
     * Mirror of loadBoldSmallFont for the regular small font, including the sharing with
     * regularBigFont when both paths are equal.
     */
    private void loadRegularSmallFont(Runnable callback) {
        this.regularSmallFont = internalAssets.get(regularSmallFontPath);
        Texture texture = regularSmallFont.getRegion().getTexture();
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        nudgeGlyphOffsets(regularSmallFont);
        if (regularBigFontPath.equals(regularSmallFontPath)) regularBigFont = regularSmallFont;
        if (callback != null) callback.run();
    }

    /**
     * Queued only when the bold big path differs from the bold small path, so this font gets its
     * own glyph nudge and is not nudged a second time through sharing.
     */
    private void loadBoldBigFont(Runnable callback) {
        this.boldBigFont = internalAssets.get(boldBigFontPath);
        Texture texture = boldBigFont.getRegion().getTexture();
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        nudgeGlyphOffsets(boldBigFont);
        if (callback != null) callback.run();
    }

    /**
     * Queued only when the regular big path differs from the regular small path; otherwise
     * loadRegularSmallFont fills regularBigFont instead.
     */
    private void loadRegularBigFont(Runnable callback) {
        this.regularBigFont = internalAssets.get(regularBigFontPath);
        Texture texture = regularBigFont.getRegion().getTexture();
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        nudgeGlyphOffsets(regularBigFont);
        if (callback != null) callback.run();
    }

    /**
     * Handler for queueMainMenuAtlas; it binds the menu, photo-grid, custom-photo editor and
     * paging regions, all with linear filtering.
     */
    private void loadMainMenuAtlas() {
        this.mainMenuAtlas = internalAssets.get("gfx/packs/mainmenu.atlas");
        for (Texture texture : mainMenuAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        gpgLoginButton = mainMenuAtlas.findRegions("newbtngpglogin");
        gpgLogoutButton = mainMenuAtlas.findRegions("newbtngpglogout");
        gpgControllerIcon = mainMenuAtlas.findRegion("gpgcontrollericon");
        gpgAchievementsButton = mainMenuAtlas.findRegions("newbtngpgachievs");
        gpgLeaderboardButton = mainMenuAtlas.findRegions("newbtngpgleaderboard");
        bottomBar = mainMenuAtlas.findRegion("newbottombar");
        sliderHelpButton = mainMenuAtlas.findRegions("newbtnslidershelp");
        themeSlot = mainMenuAtlas.findRegions("newthemeslot");
        lastPlayedSize = mainMenuAtlas.findRegion("newlastplayedsize");
        scrollHole = mainMenuAtlas.findRegion("newscrollhole");
        scrollKnob = mainMenuAtlas.findRegion("newscrollknob");
        puzzleSizeBarBkg = mainMenuAtlas.findRegion("newpuzzlesizebarbkg");
        photoCloudDownload = mainMenuAtlas.findRegion("newphotoclouddownload");
        photoCloudDownloadShadow = mainMenuAtlas.findRegion("newphotoclouddownloadwithshadow");
        photoCustomDelete = mainMenuAtlas.findRegions("newphotocustomdelete");
        scrollUpButton = mainMenuAtlas.findRegions("newbtnscrollup");
        bottomBarIconSize = mainMenuAtlas.findRegion("newbottombariconsize");
        bottomBarIconRotation = mainMenuAtlas.findRegion("newbottombariconrotation");
        photoLightOverlay = mainMenuAtlas.findRegion("newphotolightoverlay");
        photoOrangeTopBkg = mainMenuAtlas.findRegion("newphotoorangetopbkg");
        photoActiveEffect = mainMenuAtlas.findRegion("newphotoactiveeffect");
        customPhotoWorkArea = mainMenuAtlas.findRegion("newcustomphotoworkarea");
        customPhotoConfirmButton = mainMenuAtlas.findRegions("newbtncustomphotoconfirm");
        customPhotoZoomMinus = mainMenuAtlas.findRegion("newcustomphotozoomminus");
        customPhotoZoomPlus = mainMenuAtlas.findRegion("newcustomphotozoomplus");
        gameInfoDots = mainMenuAtlas.findRegion("newgameinfodots");
        loadingMatchProgress = mainMenuAtlas.findRegion("newloadingmatchprogresscarved");
        customPhoto = mainMenuAtlas.findRegion("newcustomphoto");
        flagStartMatch = mainMenuAtlas.findRegion("newflagstartmatch");
        removeAdsIcon = mainMenuAtlas.findRegion("newremoveadsicon");
        interlockHorizX = mainMenuAtlas.findRegion("newinterlockhorizx");
        interlockVertX = mainMenuAtlas.findRegion("newinterlockvertx");
        interlockHorizSmallX = mainMenuAtlas.findRegion("newinterlockhorizsmallx");
        interlockVertSmallX = mainMenuAtlas.findRegion("newinterlockvertsmallx");
        smallPhotoOrangeTagBright = mainMenuAtlas.findRegion("newsmallphotoorangetagbright");
        smallPhotoOrangeTagNormal = mainMenuAtlas.findRegion("newsmallphotoorangetagnormal");
        shelfFlagUnfinished = mainMenuAtlas.findRegion("newshelfflagunfinished");
        photoInnerShadow = mainMenuAtlas.findRegion("newphotoinnershadow");
        customPhotoIconOnly = mainMenuAtlas.findRegion("newcustomphotoicononly");
        customPhotoSelectedArea = mainMenuAtlas.findRegion("newcustomphotoselectedarea");

        rotateCwButton = mainMenuAtlas.findRegion("mainmenubtnrotatecw");
        rotateCcwButton = mainMenuAtlas.findRegion("mainmenubtnrotateccw");
        privacyIcon = mainMenuAtlas.findRegion("newprivacyicon");
        photoBroken = mainMenuAtlas.findRegion("newphotobroken");
        prevPageFastButton = mainMenuAtlas.findRegions("newbtnprevpagefast");
        nextPageFastButton = mainMenuAtlas.findRegions("newbtnnextpagefast");
        nextPageButton = mainMenuAtlas.findRegions("newbtnnextpage");
    }

    /**
     * Only sets filtering; regions are looked up on demand by getSampleThemeIcon, which needs this
     * atlas to have loaded first.
     */
    private void loadThemeSamplesAtlas() {
        this.themeSamplesAtlas = internalAssets.get("gfx/packs/themesamples.atlas");
        for (Texture tex : themeSamplesAtlas.getTextures()) {
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
    }

    /**
     * Handler for queueMatchAtlas; it binds the in-match panel, share buttons and match-end
     * artwork with linear filtering.
     */
    private void loadMatchAtlas() {
        this.matchAtlas = internalAssets.get("gfx/packs/match.atlas");
        for (Texture texture : matchAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        pausePanelBkg = matchAtlas.findRegion("newpausepanelbkg");
        selectionBkgButton = matchAtlas.findRegions("newselbkgbtn");
        paletteGrid = matchAtlas.findRegion("newpalettegrid");
        matchEndIconPieces = matchAtlas.findRegion("newmatchendiconpieces");
        matchEndIconTime = matchAtlas.findRegion("newmatchendicontime");
        bkgBannerTiled = matchAtlas.findRegion("newbkgbannertiled");
        closeBannerButton = matchAtlas.findRegions("newbtnclosebanner");
        shareFacebookButton = matchAtlas.findRegions("newbtnsharefacebook");
        shareWhatsAppButton = matchAtlas.findRegions("newbtnsharewhatsapp");
        shareTwitterButton = matchAtlas.findRegions("newbtnsharetwitter");
        shareEmailButton = matchAtlas.findRegions("newbtnshareemail");
        menuButton = matchAtlas.findRegions("newbtnmenu");
        togglePhotoButton = matchAtlas.findRegions("newbtntogglephoto");
        innerSquare = matchAtlas.findRegion("newinnersquare");
        matchEndFlagBkg = matchAtlas.findRegion("newmatchendflagbkg");
        matchEndHandUp = matchAtlas.findRegion("newmatchendhandup");
        matchEndHandDown = matchAtlas.findRegion("newmatchendhanddown");
    }

    /**
     * A missing region or pixmap still calls the callback, with null, so callers must handle a
     * null pixmap. On success the pixmap is kept in loadedPixmaps until disposeSmallPhotoPixmaps.
     */
    private void loadSingleSmallStaticPhoto(int photoId, PhotoCategory category, PixmapCallback callback) {
        // This runs as the callback of loadSmallPhotoPack, so smallPhotosAtlas should already hold
        // the category's pack; if the pack file was missing, the lookup sees whatever pack is
        // current, or null.
        AtlasRegion photoPixmap = getSmallPhotoRegion(photoId, category);
        if (photoPixmap == null) {
            Gdx.app.log(getClass().getSimpleName(), "loadAsync_SingleSmallStaticPhotoPixmap: photo region not found: " + photoId);
            callback.onPixmapReady(null);
            return;
        }

        // The region is copied into its own Pixmap by ActorUtils.loadPixmap before the atlas is
        // released below, so the result stays usable after the unload.
        Pixmap piecePixmap = ActorUtils.loadPixmap(photoPixmap);
        if (piecePixmap == null) {
            Gdx.app.log(getClass().getSimpleName(), "loadAsync_SingleSmallStaticPhotoPixmap: photo pixmap not found: " + photoId);
            callback.onPixmapReady(null);
            return;
        }

        // The pack is unloaded right after one photo is extracted, so each loadSmallPhotoAsync
        // call queues the pack again; smallPhotosAtlas and loadedTheme are not cleared here.
        if (pickAssetManager(loadedThemeAtlasPath).isLoaded(loadedThemeAtlasPath)) {
            pickAssetManager(loadedThemeAtlasPath).unload(loadedThemeAtlasPath);
        }

        // Recorded before being handed to the callback so disposeSmallPhotoPixmaps can free it
        // later.
        loadedPixmaps.add(piecePixmap);
        callback.onPixmapReady(piecePixmap);
    }

    /**
     * Callback target of the atlas queued by loadSmallPhotoPack; the theme argument is the same
     * asset path that was queued, so the matching manager returns the loaded atlas.
     */
    private void loadSmallPhotosForTheme(PhotoCategory category, String theme, Runnable callback) {
        loadedTheme = category;
        // The fields are set before the null check, so a failure still leaves loadedTheme and the
        // path recorded for unloadSmallPhotos.
        smallPhotosAtlas = pickAssetManager(theme).get(theme);
        loadedAtTime = System.currentTimeMillis();
        loadedThemeAtlasPath = theme;
        // Throws rather than running the callback, so a null pack surfaces as an exception inside
        // the manager's update.
        if (smallPhotosAtlas == null) {
            throw new RuntimeException("ERROR - loadedSmallPhotosForTheme_Atlas is null for theme: " + category);
        }
        for (Texture texture : smallPhotosAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        callback.run();
    }

    /**
     * Queues an atlas on the manager chosen by its path prefix; the callback fires from a later
     * update() call once the atlas and its page textures are loaded.
     */
    private void queueAtlas(String path, Runnable callback) {
        TextureAtlasLoader.TextureAtlasParameter params = new TextureAtlasLoader.TextureAtlasParameter();
        // The lambda captures the caller's runnable, and runAfterAtlasLoad ignores the manager
        // arguments it forwards.
        params.loadedCallback = (assetManager, fileName, type) -> runAfterAtlasLoad(callback, assetManager, fileName, type);
        pickAssetManager(path).load(path, TextureAtlas.class, params);
    }

    /**
     * Same as queueAtlas for a BitmapFont; a path that is null or lacks the "font/" prefix would
     * go to the local manager instead.
     */
    private void queueFont(String path, Runnable callback) {
        BitmapFontLoader.BitmapFontParameter params = new BitmapFontLoader.BitmapFontParameter();
        params.loadedCallback = (assetManager, fileName, type) -> runAfterFontLoad(callback, assetManager, fileName, type);
        pickAssetManager(path).load(path, BitmapFont.class, params);
    }

    // lowers the h and i values of every glyph by 0.001
    private void nudgeGlyphOffsets(BitmapFont font) {
        // Each glyph's u2 and v2 texture coordinates shrink by 0.001, moving the sampled
        // rectangle's right and bottom edges slightly inward; pages without glyphs and empty slots
        // in a page are skipped. The font loaders call this once per newly loaded font.
        for (BitmapFont.Glyph[] glyphs : font.getData().glyphs) {
            if (glyphs != null) {
                for (BitmapFont.Glyph glyph : glyphs) {
                    if (glyph != null) {
                        glyph.u2 -= 0.001f;
                        glyph.v2 -= 0.001f;
                    }
                }
            }
        }
    }

    // bundled graphics and fonts live in the internal manager, everything else in the local one
    private AssetManager pickAssetManager(String file) {
        // For example "gfx/packs/match.atlas" and "font/opensansboldpl.fnt" resolve to
        // internalAssets, while "jigsawphotos/smallpacks/X.atlas" resolves to localAssets.
        return file.startsWith("gfx/") || file.startsWith("font/") ? internalAssets : localAssets;
    }

    /**
     * Linear scan of FONT_TABLE; for example (LATIN, "BoldSmall") matches
     * "LATIN:BoldSmall:opensansboldsmall" and yields "font/opensansboldsmall.fnt".
     */
    private String findFontPath(ScriptType language, String variant) {
        for (String entry : FONT_TABLE) {
            // Each row has exactly three colon-separated parts, so parts[2] is always the file
            // stem.
            String[] parts = entry.split(":");
            if (parts[0].equals(language.name()) && parts[1].equals(variant)) {
                return String.format("font/%s.fnt", parts[2]);
            }
        }
        // Returned when the script has no row for the variant.
        return null;
    }

    /**
     * The asset path kept here is the key that unloadBigPhoto uses to release the pixmap from
     * the same manager.
     */
    private void onBigPhotoLoaded(String path, Runnable callback, AssetManager mgr, String fileName, Class type) {
        // Runs from the pixmap's loadedCallback; path is the key captured when the load was
        // queued, not the fileName argument.
        bigPhotoPath = path;
        bigPhoto = mgr.get(path, Pixmap.class);
        // The texture is uploaded from the pixmap at once, so both exist until unloadBigPhoto
        // releases them together.
        bigPhotoTexture = new Texture(bigPhoto);
        callback.run();
    }

    /**
     * Any previous theme pixmap is released first, so only one is held at a time. If no file
     * exists for the theme, the callback still runs and bigPhoto stays null.
     */
    public void loadBigPhoto(PhotoCategory category, int photoId, Runnable callback) {
        // Releasing first keeps the invariant that bigPhoto, bigPhotoTexture and bigPhotoPath
        // belong to the same single photo.
        unloadBigPhoto();
        FileHandle xdpi = null;
        FileHandle fallback = null;
        // Custom photos are looked up only as CUSTOM_BIG; built-in photos try STATIC_BIG and then
        // the storage's localFile for the same id.
        if (category == PhotoCategory.USER_CUSTOM) {
            xdpi = host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_BIG);
            fallback = host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_BIG);
        } else {
            xdpi = host.storage.getPhotoFile(photoId, PhotoSource.STATIC_BIG);
            fallback = host.storage.getPhotoFile(photoId, PhotoSource.STATIC_BIG);
            // A null handle or a file that does not exist both count as missing and trigger the
            // localFile lookup.
            if (xdpi == null || !xdpi.exists()) {
                xdpi = host.storage.localFile(photoId);
                fallback = host.storage.localFile(photoId);
            }
        }
        // With no file, the callback runs at once and no load is queued, so callers see bigPhoto
        // still null.
        if (xdpi == null || !xdpi.exists()) {
            callback.run();
            return;
        }
        // On Android the path is taken from the second handle, otherwise from the first; both come
        // from the same lookup above.
        String assetPath = Gdx.app.getType() == ApplicationType.Android ? fallback.path() : xdpi.path();
        PixmapLoader.PixmapParameter params = new PixmapLoader.PixmapParameter();
        params.loadedCallback = (assetManager, fileName, type) -> onBigPhotoLoaded(assetPath, callback, assetManager, fileName, type);
        // The path decides the manager, so storage paths normally go to localAssets, and
        // onBigPhotoLoaded later reads the pixmap from the manager that loaded it.
        pickAssetManager(assetPath).load(assetPath, Pixmap.class, params);
    }

    /**
     * Each queue method below only enqueues; the fields it fills are set later, from update(), by
     * the matching private handler.
     */
    public void queueCommonAtlas() { queueAtlas("gfx/packs/common.atlas", () -> loadCommonAtlas()); }

    public void queueCommonNotLinearAtlas() { queueAtlas("gfx/packs/commonnotlinear.atlas", () -> loadCommonNotLinearAtlas()); }

    public void queueSplashAtlas() { queueAtlas("gfx/packs/commonsplash.atlas", () -> loadSplashAtlas()); }

    /**
     * Ensures the four fonts for host.language.script are loaded, unloading the previous script's
     * fonts first; the callback runs at once when the script is unchanged, otherwise once per font
     * that finishes.
     */
    public void loadFontsForLanguage(Runnable callback) {
        ScriptType scriptType = host.language.script;
        // An unchanged script, including one still loading, returns without queuing, so fonts are
        // never loaded twice for the same script.
        if (scriptType == currentLanguage) {
            if (callback != null) callback.run();
            return;
        }
        // A big font that shares its file with the small one is only cleared here, not unloaded,
        // because the small branch below unloads that shared file once; unloading it twice would
        // drop the manager's reference count below what was loaded.
        if (boldBigFont != null) {
            if (!boldBigFontPath.equals(boldSmallFontPath)) {
                internalAssets.unload(boldBigFontPath);
            }
            boldBigFont = null;
        }
        if (regularBigFont != null) {
            if (!regularBigFontPath.equals(regularSmallFontPath)) {
                internalAssets.unload(regularBigFontPath);
            }
            regularBigFont = null;
        }
        // Small fonts always have their own entry, so they are unloaded unconditionally when
        // present.
        if (boldSmallFont != null) {
            internalAssets.unload(boldSmallFontPath);
            boldSmallFont = null;
        }
        if (regularSmallFont != null) {
            internalAssets.unload(regularSmallFontPath);
            regularSmallFont = null;
        }
        // The paths are recomputed before queuing, so the handlers read the new script's paths
        // when they fire.
        currentLanguage = scriptType;
        regularSmallFontPath = findFontPath(scriptType, "RegularSmall");
        boldSmallFontPath = findFontPath(scriptType, "BoldSmall");
        regularBigFontPath = findFontPath(scriptType, "RegularBig");
        boldBigFontPath = findFontPath(scriptType, "BoldBig");
        // Small fonts are queued first, so when a Big path equals its Small path the small handler
        // fills the big field as well.
        queueFont(boldSmallFontPath, () -> loadBoldSmallFont(callback));
        queueFont(regularSmallFontPath, () -> loadRegularSmallFont(callback));
        // Equal paths skip the big queue; for example KOREAN BoldSmall and BoldBig both resolve to
        // "font/opensansboldko.fnt", so one load serves both fields.
        if (!boldBigFontPath.equals(boldSmallFontPath)) {
            queueFont(boldBigFontPath, () -> loadBoldBigFont(callback));
        }
        if (!regularBigFontPath.equals(regularSmallFontPath)) {
            queueFont(regularBigFontPath, () -> loadRegularBigFont(callback));
        }
    }

    public void queueMainMenuAtlas() { queueAtlas("gfx/packs/mainmenu.atlas", () -> loadMainMenuAtlas()); }

    public void queueThemeSamplesAtlas() { queueAtlas("gfx/packs/themesamples.atlas", () -> loadThemeSamplesAtlas()); }

    public void queueMatchAtlas() { queueAtlas("gfx/packs/match.atlas", () -> loadMatchAtlas()); }

    /**
     * Queues a custom photo pixmap and returns its manager key, which getCustomPhotoPixmap
     * resolves the same way once the load is done; returns null, after logging and recording an
     * error, when the file is gone, and the callback still runs.
     */
    public String loadCustomPhotoAsync(int photoId, boolean thumbnail, Runnable callback) {
        FileHandle xdpi = thumbnail
                ? host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_SMALL)
                : host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_BIG);
        // A deleted custom photo is reported to the host with "PHOTO_CUST_NOTFOUND" rather than
        // thrown, so the caller's callback flow continues.
        if (xdpi == null || !xdpi.exists()) {
            Gdx.app.log(getClass().getSimpleName(), "loadAsync_SingleCustomPhotoPixmap: custom photo file not found, might be deleted: " + photoId);
            host.recordError("PHOTO_CUST_NOTFOUND", true);
            callback.run();
            return null;
        }
        // The path chooses both the manager and the key; on Android it is re-read from a second
        // handle obtained by the same lookup.
        String assetPath = xdpi.path();
        if (Gdx.app.getType() == ApplicationType.Android) {
            FileHandle fallback = thumbnail
                    ? host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_SMALL)
                    : host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_BIG);
            assetPath = fallback.path();
        }
        PixmapLoader.PixmapParameter params = new PixmapLoader.PixmapParameter();
        params.loadedCallback = (assetManager, fileName, type) -> runAfterCustomPhotoLoad(callback, assetManager, fileName, type);
        pickAssetManager(assetPath).load(assetPath, Pixmap.class, params);
        // Recorded only after a load is queued, so unloadCustomPhotos later releases exactly the
        // queued paths.
        customPhotoPaths.add(assetPath);
        return assetPath;
    }

    /**
     * Loads the category's small pack, then extracts the one photo as a standalone pixmap and
     * passes it, or null, to the callback.
     */
    public void loadSmallPhotoAsync(PhotoCategory category, int photoId, PixmapCallback callback) {
        loadSmallPhotoPack(category, () -> loadSingleSmallStaticPhoto(photoId, category, callback));
    }

    /**
     * Queues the small-photo atlas named after the category constant, preferring
     * "jigsawphotos/smallpacks/" over the bundled "gfx/smallpacks/"; when neither exists the
     * callback runs at once without a load.
     */
    public void loadSmallPhotoPack(PhotoCategory category, Runnable callback) {
        // For a constant named X the file is "X.atlas".
        String fileName = String.format("%s.atlas", category.name());
        FileHandle xdpi = ActorUtils.getFile("jigsawphotos/smallpacks/", fileName);
        FileHandle fallback = new FileHandle(new File("jigsawphotos/smallpacks/", fileName));
        // The second pair of handles is internal and starts with "gfx/", so a bundled pack is
        // loaded by internalAssets while a downloaded pack goes to localAssets.
        if (!xdpi.exists()) {
            xdpi = Gdx.files.internal(String.format("gfx/smallpacks/%s", fileName));
            fallback = Gdx.files.internal(String.format("gfx/smallpacks/%s", fileName));
        }
        // If the bundled file is also missing, smallPhotosAtlas keeps whatever pack was current
        // before.
        if (!xdpi.exists()) {
            Gdx.app.log(getClass().getSimpleName(), "loadAsync_ThemeSmallPhotos_Static: theme atlas file not found: " + category.name());
            callback.run();
            return;
        }
        // On Android the manager key comes from the java.io.File-based handle; elsewhere it comes
        // from the handle that passed the exists check.
        String assetPath = Gdx.app.getType() == ApplicationType.Android ? fallback.path() : xdpi.path();
        String finalAssetPath = assetPath;
        // The same path string is both the load key and the key loadSmallPhotosForTheme later
        // reads back, which keeps get and unload consistent.
        queueAtlas(assetPath, () -> loadSmallPhotosForTheme(category, finalAssetPath, callback));
    }

    /**
     * This atlas is built directly rather than through a manager. The unload methods
     * therefore do not release it, and disposeSplashTemp must be called for it. That call
     * is valid only after this load, since it dereferences the atlas.
     */
    public void loadSplashTemp() {
        // Loads synchronously, unlike the managed atlases, so tempBkg is usable as soon as this
        // returns.
        this.splashTempAtlas = new TextureAtlas(
                Gdx.files.internal("gfx/packs/splashtemp.atlas"));
        for (Texture texture : splashTempAtlas.getTextures()) {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        tempBkg = splashTempAtlas.findRegion("tempbkg");
    }

    /**
     * Lets both managers load a step of their queues; the game calls it every frame. Nothing is
     * released here.
     */
    public void update() {
        internalAssets.update();
        localAssets.update();
    }

    /**
     * Releases the manager's pixmap under its recorded key and disposes the texture built from it.
     */
    public void unloadBigPhoto() {
        // Returns early when nothing is loaded, including while a load is still queued and
        // onBigPhotoLoaded has not run yet.
        if (bigPhoto == null) return;

        // Uses the recorded path so the unload reaches the same manager and key that loaded the
        // pixmap.
        pickAssetManager(bigPhotoPath).unload(bigPhotoPath);
        bigPhotoTexture.dispose();
        bigPhoto = null;
        bigPhotoTexture = null;
        bigPhotoPath = null;
    }

    /**
     * Releases every queued custom photo that has finished loading; paths still pending are only
     * dropped from the list.
     */
    public void unloadCustomPhotos() {
        for (int i = 0; i < customPhotoPaths.size(); i++) {
            String path = customPhotoPaths.get(i);

            // The isLoaded check skips paths whose load failed and was already unloaded by the
            // error listener.
            if (pickAssetManager(path).isLoaded(path)) {
                pickAssetManager(path).unload(path);
            }
        }
        // Clearing afterwards makes a repeated call a no-op.
        customPhotoPaths.clear();
    }

    /**
     * Releases the current small-photo pack and resets all pack bookkeeping; a null loadedTheme
     * means there is nothing to release.
     */
    public void unloadSmallPhotos() {
        if (loadedTheme == null) return;
        // When the recorded path is "MANUAL_DISPOSE", the atlas is disposed directly rather than
        // through a manager.
        if (loadedThemeAtlasPath.equals("MANUAL_DISPOSE")) {
            smallPhotosAtlas.dispose();
        } else if (pickAssetManager(loadedThemeAtlasPath).isLoaded(loadedThemeAtlasPath)) {
            pickAssetManager(loadedThemeAtlasPath).unload(loadedThemeAtlasPath);
        }
        // Fields are reset in every branch, so the next load starts from an empty state.
        loadedTheme = null;
        smallPhotosAtlas = null;
        loadedAtTime = 0L;
        loadedThemeAtlasPath = null;
    }

    /**
     * Clears tempBkg too, since that region points into the disposed atlas texture.
     */
    public void disposeSplashTemp() {
        splashTempAtlas.dispose();
        splashTempAtlas = null;
        tempBkg = null;
    }

    /**
     * Frees every pixmap handed out by loadSingleSmallStaticPhoto; any caller still holding one
     * must stop using it after this.
     */
    public void disposeSmallPhotoPixmaps() {
        for (Pixmap pixmap : loadedPixmaps) {
            pixmap.dispose();
        }
        loadedPixmaps.clear();
    }

    /**
     * Returns an already loaded custom photo by resolving its key the same way
     * loadCustomPhotoAsync did; when the file is gone it logs, records "PHOTO_CUST_NOTFOUND" and
     * returns null.
     */
    public Pixmap getCustomPhotoPixmap(int photoId, boolean thumbnail) {
        FileHandle xdpi = thumbnail
                ? host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_SMALL)
                : host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_BIG);
        if (xdpi == null || !xdpi.exists()) {
            Gdx.app.log(getClass().getSimpleName(), "loadAsync_SingleCustomPhotoPixmap: custom photo file not found, might be deleted: " + photoId);
            host.recordError("PHOTO_CUST_NOTFOUND", true);
            return null;
        }
        String assetPath = xdpi.path();
        if (Gdx.app.getType() == ApplicationType.Android) {
            FileHandle fallback = thumbnail
                    ? host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_SMALL)
                    : host.storage.getPhotoFile(photoId, PhotoSource.CUSTOM_BIG);
            assetPath = fallback.path();
        }
        // AssetManager.get throws when the key is not loaded, so this must be called only after
        // the load queued by loadCustomPhotoAsync has finished.
        return pickAssetManager(assetPath).get(assetPath);
    }

    /**
     * Looks up a photo in the current small pack; throws for a null category or a photoId of 0 and
     * returns null when no pack is held or the region is missing.
     */
    public AtlasRegion getSmallPhotoRegion(int photoId, PhotoCategory category) {
        if (category == null || photoId == 0) {
            throw new RuntimeException("ERROR - getSmallPhotoByThemeAndPhotoId: invalid theme or photoId");
        }
        TextureAtlas pack = smallPhotosAtlas;
        if (pack == null) return null;
        // Custom-photo packs name regions "photo" and built-in packs "drawsm".
        String prefix = category == PhotoCategory.USER_CUSTOM ? "photo" : "drawsm";

        // First tries the indexed form, a region named "drawsm" with index 7, and then the flat
        // name "drawsm7" for photo 7.
        AtlasRegion region = pack.findRegion(prefix, photoId);
        if (region == null) {
            region = smallPhotosAtlas.findRegion(prefix + photoId);
        }
        if (region == null) return null;
        return region;
    }

    /**
     * Maps a share target to its button regions from the match atlas; any other target yields
     * null, as do all of them before queueMatchAtlas has completed.
     */
    public Array<AtlasRegion> getShareIcon(ShareTarget target) {
        return switch (target) {
            case FACEBOOK -> shareFacebookButton;
            case WHATSAPP -> shareWhatsAppButton;
            case TWITTER -> shareTwitterButton;
            case EMAIL -> shareEmailButton;
            default -> null;
        };
    }

    /**
     * Custom photos use the fixed icon from the main menu atlas; every other category looks up a
     * sample in themeSamplesAtlas, which must already be loaded.
     */
    public AtlasRegion getSampleThemeIcon(PhotoCategory category) {
        if (category == PhotoCategory.USER_CUSTOM) return customPhotoIconOnly;
        // The region name depends on the constant's position in PhotoCategory, so reordering the
        // enum changes which sample is found.
        int photoId = category.ordinal();
        String regionName = "theme" + ActorUtils.padNumber(2, photoId);
        // The name is "theme" followed by ActorUtils.padNumber(2, ordinal); a missing region
        // throws rather than returning null.
        AtlasRegion match = themeSamplesAtlas.findRegion(regionName);
        if (match == null) {
            throw new RuntimeException("ERROR - sample theme photo not found! " + regionName + " / " + photoId);
        }
        return match;
    }

    /**
     * Receives the extracted pixmap from loadSmallPhotoAsync, or null when the region or pixmap
     * could not be found.
     */
    public interface PixmapCallback {
        void onPixmapReady(Pixmap pixmap);
    }
}
