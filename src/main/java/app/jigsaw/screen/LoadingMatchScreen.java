/*
 * Loads a puzzle match while showing a progress bar under a header. show rebuilds the stage, sets
 * game.settings to null and starts a StartMatch thread that calls the match controller's
 * startOrResume. Each frame, advanceState moves settings.playState one step at most every 70 ms,
 * through WILL_START, LOAD_BIG_PHOTO_ALREADY_LOADED, LOAD_INTERLOCKS_SYNCHRONOUS and
 * WILL_START_LOADING_PIECES. It then reaches WILL_START_NEXT_PIECE_BLOCK, which starts a PieceLoad
 * thread. That thread loads pieces for about 80 ms and hands back by setting the state to
 * WILL_START_NEXT_PIECE_BLOCK again, until every piece is loaded and finishLoading opens MATCH.
 * game.settings and the volatile loadCancelled flag are shared between the render thread and the
 * loader. A back action sets loadCancelled and opens NEW_START_MATCH 500 ms later.
 */
package app.jigsaw.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.MathUtils;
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
import app.data.Board;
import app.data.BoardState;
import app.data.Piece;
import app.model.AnalyticsEvent;
import app.model.LoadingStep;
import app.model.ScreenId;
import app.util.ActorUtils;

/**
 * LoadingMatchScreen.
 *
 * Loads puzzle pieces in small chunks on a background thread while
 * showing a progress bar.
 */
public class LoadingMatchScreen extends BaseScreen {

    private long startTime = System.currentTimeMillis();

    private Group panel;
    private Button backButton;
    private Image background;
    private Label titleLabel;
    private Label subtitleLabel;
    /**
     * Public, unlike the other labels, so code outside this class can reach it.
     */
    public  Label statusLabel;
    private Image barImage;
    private Image leftImage;
    private Image barFill;
    private Image rightImage;

    /**
     * Set to false while show builds the stage and starts the match thread, then to true; render
     * is skipped until it is true.
     */
    public boolean ready = false;

    // ── Loading-thread fields ────────────────────────────────────────────────
    private Thread  pieceThread;
    /**
     * Written on the render thread and read by the PieceLoad thread between pieces; volatile makes
     * the write visible to the loader.
     */
    private volatile boolean loadCancelled = false;
    private long    lastTick         = 0;
    private long    lastProgressTime = 0;

    // ── Delayed navigation after back-press cancel ───────────────────────────
    private long    delayUntil      = -1;
    private boolean startAfterDelay = false;

    public LoadingMatchScreen(JigsawGame game) {
        super(game, ScreenId.NEW_LOADING_MATCH);
    }

    /**
     * Static bridge that lets the anonymous click listener reach the private scheduleStart.
     */
    static void cancelTo(LoadingMatchScreen lm, boolean startMatch) {
        lm.scheduleStart(startMatch);
    }

    /**
     * Repeat calls are ignored while a delay is pending. The cancel flag is set at once so the
     * loader stops at its next check, while navigation waits 500 ms. For example, a call at 10000
     * sets 10500, and the first frame after that moves on.
     */
    private void scheduleStart(boolean startMatch) {
        if (delayUntil > 0) return;
        loadCancelled = true;
        delayUntil = System.currentTimeMillis() + 500L;
        if (startMatch) startAfterDelay = true;
    }

    // ── Header panel with back button and title ───────────────────────────────
    private void buildPanel() {
        panel = new Group();
        // The panel is full screen width but only 0.8 widths times the flag ratio high, so the
        // flag is drawn wider than its own proportions.
        panel.setSize(screenWidth() * 1.0f, screenWidth() * 0.80f * ActorUtils.aspectRatio(game.board.topTitleFlag));
        panel.setPosition(0, screenHeight() - panel.getHeight() * 1.2f);
        panel.setTouchable(Touchable.childrenOnly);

        stage.addActor(panel);

        background = new Image(game.board.topTitleFlag);
        background.setSize(panel.getWidth(), panel.getHeight());
        background.setPosition(0, panel.getHeight() / 2 - background.getHeight() / 2);
        background.setTouchable(Touchable.disabled);

        panel.addActor(background);

        backButton = new Button(new TextureRegionDrawable(game.board.backButton.get(0)),
                                new TextureRegionDrawable(game.board.backButton.get(1)));

        backButton.setSize(background.getHeight() * 0.7f, background.getHeight() * 0.7f
                                                                * ActorUtils.aspectRatio(game.board.backButton.get(0)));

        backButton.setPosition(screenWidth() * 0.04f, background.getY() + background.getHeight()
                                                                        * 0.51f - backButton.getHeight() / 2);

        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                game.recordAction(AnalyticsEvent.UI_LDCLKBACK);
                if (game.platform.isBusy()) return;
                // This button uses a 2000 ms window, while onBackPressed uses 5000 ms. Both read
                // and write the same lastBackTime.
                if (lastBackTime + 2000 >= System.currentTimeMillis()) return;
                lastBackTime = System.currentTimeMillis();
                game.ui.playButtonPress();
                cancelTo(LoadingMatchScreen.this, false);
            }
        });

        panel.addActor(backButton);

        titleLabel = new Label(game.strings.getLoadingMatchTitle(),
                               new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));

        titleLabel.setSize(panel.getWidth() * 0.75f, background.getHeight() * 0.45f);

        titleLabel.setX(screenWidth() * 0.5f - titleLabel.getWidth() / 2);

        // The title is centred at 110/200, which is 55% of the header height.
        titleLabel.setY(background.getY() + background.getHeight() * (110f / 200)
                                                    - titleLabel.getHeight() / 2);

        titleLabel.setAlignment(Align.center);

        titleLabel.setTouchable(Touchable.disabled);

        ActorUtils.fitText(titleLabel, glyphLayout);

        float dx = titleLabel.getHeight() * 0.03f;
        float dy = -titleLabel.getHeight() * 0.07f;

        // A black copy of the title at 60% alpha, offset right and down by a share of the title
        // height; it is added first so the title draws over it.
        subtitleLabel = new Label(titleLabel.getText(),
                                  new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
        subtitleLabel.setSize(titleLabel.getWidth(), titleLabel.getHeight());
        subtitleLabel.setPosition(titleLabel.getX() + dx, titleLabel.getY() + dy);
        subtitleLabel.setAlignment(Align.center);

        subtitleLabel.setFontScale(titleLabel.getFontScaleX());

        subtitleLabel.setColor(Color.BLACK);

        subtitleLabel.getColor().a = 0.6f;

        subtitleLabel.setTouchable(Touchable.disabled);
        panel.addActor(subtitleLabel);
        panel.addActor(titleLabel);
    }

    // ── Progress Bar ──────────────────────────────────────────────────────────

    private void buildProgressBar() {
        statusLabel = new Label(game.strings.getLoadingMatchSubtitle(),
                                new Label.LabelStyle(game.board.regularBigFont, Color.WHITE));

        // The height comes from the header background, not the screen, so the status text scales
        // with the header.
        statusLabel.setSize(screenWidth() * 0.75f, background.getHeight() * 0.30f);
        statusLabel.setColor(Color.WHITE);
        statusLabel.setAlignment(Align.center);
        statusLabel.setX(screenWidth() / 2 - statusLabel.getWidth() / 2);
        statusLabel.setY(screenHeight() * 0.4f - statusLabel.getHeight() / 2);
        ActorUtils.fitText(statusLabel, glyphLayout);

        stage.addActor(statusLabel);

        barImage = new Image(game.board.loadingMatchProgress);

        barImage.setSize(screenWidth() * 0.8f,
                         screenWidth() * 0.8f * ActorUtils.aspectRatio(game.board.loadingMatchProgress));

        barImage.setX(screenWidth() / 2 - barImage.getWidth() / 2);

        // The bar is centred midway between 60% of the screen height and the status label's
        // centre. On a 1000-high screen, (600 + 400) / 2 puts its centre at 500.
        barImage.setY((screenHeight() * 0.6f + statusLabel.getY()
                       + statusLabel.getHeight() / 2) / 2 - barImage.getHeight() / 2);

        stage.addActor(barImage);

        leftImage = new Image(game.board.loadProgressLeft);

        // Both caps match the bar height, and their width divides that height by the texture
        // ratio.
        leftImage.setSize(barImage.getHeight() / ActorUtils.aspectRatio(game.board.loadProgressLeft),
                          barImage.getHeight());
        leftImage.setX(barImage.getX());
        leftImage.setY(barImage.getY());

        stage.addActor(leftImage);

        barFill = new Image(game.board.loadProgressCenter);

        // The fill starts 5 wide; updateProgress sets its real width.
        barFill.setSize(5, barImage.getHeight());
        // The fill starts inside the left cap, overlapping 15% of its width.
        barFill.setX(leftImage.getRight() - (leftImage.getWidth() * 0.15f));
        barFill.setY(leftImage.getY());

        stage.addActor(barFill);

        rightImage = new Image(game.board.loadProgressRight);

        rightImage.setSize(barImage.getHeight() / ActorUtils.aspectRatio(game.board.loadProgressRight),
                           barImage.getHeight());
        // The right cap is first placed 2 px before the fill's end; updateProgress places it again
        // with a 15% overlap.
        rightImage.setX(barFill.getRight() - 2);
        rightImage.setY(barImage.getY());

        stage.addActor(rightImage);
    }

    /**
     * Runs on the render thread from advanceState once the piece counter reaches the piece count.
     * The atlas is built before FINISHED is set and MATCH is opened.
     */
    private void finishLoading() {
        // Detach input while the piece renderer is reset; restore it only if still on this screen.
        InputProcessor prev = Gdx.input.getInputProcessor();
        Gdx.input.setInputProcessor(null);
        game.renderer.buildAtlas();
        if (game.currentScreen == ScreenId.NEW_LOADING_MATCH)
            Gdx.input.setInputProcessor(prev);

        game.settings.playState = LoadingStep.FINISHED;
        game.setScreen(ScreenId.MATCH);
    }

    // ── Piece loading (runs on background thread) ─────────────────────────────

    private void loadPieces() {
        final BoardState settings = game.settings;
        if (settings == null) { pieceThread = null; return; }
        if (game.currentScreen != ScreenId.NEW_LOADING_MATCH) { pieceThread = null; return; }

        final Board board = settings.board;
        // The start time of this block, used for the 80 ms budget below.
        final long  threadStart = System.currentTimeMillis();

        // A block loads at most 100 pieces, and the time check can end it sooner.
        for (int i = 0; i < 100; i++) {
            if (loadCancelled) break;

            BoardState s = game.settings;
            if (s == null) break;
            if (game.currentScreen != ScreenId.NEW_LOADING_MATCH) break;

            // loadedPieces is the index of the next piece to load; it is converted to a
            // row and column of the grid with side length "side".
            int imageIndex = s.loadedPieces;
            if (imageIndex >= board.texture.pieceCount) break;

            int size = board.texture.side;
            // For example, index 45 on a grid of side 20 gives grid[2][5].
            int i1 = imageIndex / size, i2 = imageIndex % size;
            Piece p = board.grid[i1][i2];
            // When loadPiece fails, the counter is not advanced. The state is still handed back
            // below, so the next block retries the same index.
            if (!game.renderer.loadPiece(board.size, board.wrap, board.texture, p)) break;
            // Checked again after the possibly slow load, so a cancelled load never advances the
            // counter.
            if (loadCancelled) break;

            s = game.settings;
            if (s == null) break;
            if (game.currentScreen != ScreenId.NEW_LOADING_MATCH) break;
            s.loadedPieces++;
            if (s.loadedPieces >= board.texture.pieceCount) break;
            // This ends the block once more than 80 ms have passed since it started.
            if (System.currentTimeMillis() - threadStart > 80) break;
        }

        // Cleared before the handoff, on every exit path of the loop.
        pieceThread = null;
        if (loadCancelled) return;

        BoardState s = game.settings;
        if (s == null) return;
        if (game.currentScreen != ScreenId.NEW_LOADING_MATCH) return;
        // Until this write, the state stays WAIT_THREAD_LOADING_PIECES_BLOCK, which advanceState
        // ignores. After it, the next step either starts another block or finishes.
        s.playState = LoadingStep.WILL_START_NEXT_PIECE_BLOCK;
    }

    private void startMatch() {
        // Runs on the StartMatch thread that show starts.
        game.matchController.startOrResume(game.photoCount, game.pictureSize, game.rotated);
    }

    private void rebuildLayout() {
        // The renderer is disposed and ads are hidden before stage.clear rebuilds everything, so a
        // repeated show does not stack actors.
        game.renderer.dispose();
        game.ads.hide();
        stage.clear();
        InputMultiplexer mux = new InputMultiplexer();
        mux.addProcessor(game.inputHandler);
        mux.addProcessor(stage);
        Gdx.input.setInputProcessor(mux);
        Actor backdrop = new Image(game.board.staticBkg);
        backdrop.setSize(screenWidth() * 1.006f, screenHeight() * 1.006f);
        backdrop.setPosition(screenWidth()  / 2 - backdrop.getWidth()  / 2,
                             screenHeight() / 2 - backdrop.getHeight() / 2);
        stage.addActor(backdrop);
        buildPanel();
        buildProgressBar();
        // There are fewer than 21 root actors, so the header moves to the end of the stage and
        // draws on top.
        panel.setZIndex(20);
    }

    private void startPieceThread() {
        // The state is set before the thread starts, so later frames fall into the ignored case
        // instead of starting a second loader.
        game.settings.playState = LoadingStep.WAIT_THREAD_LOADING_PIECES_BLOCK;
        pieceThread = new Thread(() -> loadPieces(), "PieceLoad");
        pieceThread.start();
    }

    private void startMatchThread() {
        // The previous match's state must not drive this screen while the new one is built.
        game.settings = null;
        new Thread(() -> startMatch(), "StartMatch").start();
    }

    private void advanceAfterDelay() {
        if (delayUntil <= 0) return;
        // The wait has passed only once the clock is strictly past delayUntil.
        if (delayUntil >= System.currentTimeMillis()) return;
        delayUntil = -1;
        // Clearing settings stops advanceState and any running loader before the screen changes.
        game.settings = null;
        game.setScreen(ScreenId.NEW_START_MATCH);
    }

    private void advanceState() {
        if (game.settings == null) return;
        // Steps are at least 70 ms apart. From WILL_START, four steps reach
        // WILL_START_NEXT_PIECE_BLOCK, and the first block starts on the fifth.
        if (lastTick + 70 > System.currentTimeMillis()) return;
        lastTick = System.currentTimeMillis();

        switch (game.settings.playState) {
            case WILL_START:
                game.settings.playState = LoadingStep.LOAD_BIG_PHOTO_ALREADY_LOADED;
                break;
            case LOAD_BIG_PHOTO_ALREADY_LOADED:
                game.settings.playState = LoadingStep.LOAD_INTERLOCKS_SYNCHRONOUS;
                break;
            case LOAD_INTERLOCKS_SYNCHRONOUS:
                game.settings.playState = LoadingStep.WILL_START_LOADING_PIECES;
                break;
            case WILL_START_LOADING_PIECES:
                // Clears the piece renderer and sets the piece index back to zero, so loading always
                // starts from the first piece.
                game.renderer.dispose();
                game.settings.loadedPieces = 0;
                game.settings.playState      = LoadingStep.WILL_START_NEXT_PIECE_BLOCK;
                break;
            case WILL_START_NEXT_PIECE_BLOCK:
                // A counter equal to the piece count finishes; any lower value starts another
                // block.
                if (game.settings.loadedPieces >= game.settings.board.texture.pieceCount) {
                    finishLoading();
                } else {
                    startPieceThread();
                }
                break;
            // This covers WAIT_THREAD_LOADING_PIECES_BLOCK and FINISHED, which need no step from
            // the render thread.
            default:
                break;
        }
    }

    private void updateProgress() {
        // The bar is recomputed at most every 50 ms.
        if (lastProgressTime + 50 > System.currentTimeMillis()) return;
        lastProgressTime = System.currentTimeMillis();

        final BoardState dd = game.settings;
        int progress;
        if (dd != null) {
            // The starting 30 survives only for WILL_START_LOADING_PIECES; other unlisted states,
            // such as WILL_START, fall to the default of 0.
            progress = 30;
            switch (dd.playState) {
                case LOAD_BIG_PHOTO_ALREADY_LOADED:     progress = 20; break;
                case LOAD_INTERLOCKS_SYNCHRONOUS:       progress = 25; break;
                case WILL_START_LOADING_PIECES:         startTime = System.currentTimeMillis(); break;
                case WAIT_THREAD_LOADING_PIECES_BLOCK:
                case WILL_START_NEXT_PIECE_BLOCK:
                    float ratio = (float) dd.loadedPieces / (float) dd.board.texture.pieceCount;
                    // Loading pieces maps to 30 through 100. For example, 150 of 300 pieces gives
                    // 30 + 35 = 65, and the capped ratio keeps the value at 100 or below.
                    progress = 30 + (int)((ratio > 1 ? 1 : ratio) * 70);
                    break;
                case FINISHED:                          progress = 100; break;
                default:                                progress = 0; break;
            }
        } else progress = 0;

        float percent = (float) MathUtils.clamp(progress, 0, 100) / 100f;
        // At 100% the fill spans 87% of the bar. An 800-wide bar at 65% gives a fill 452.4 wide.
        barFill.setWidth(barImage.getWidth() * 0.87f * percent);
        // The right cap follows the fill's end and overlaps it by 15% of its own width.
        rightImage.setX(barFill.getRight() - rightImage.getWidth() * 0.15f);
    }

    /**
     * Starts at 0, so the first back action passes the time check.
     */
    protected long lastBackTime;


    // ── Screen interface ──────────────────────────────────────────────────────

    @Override
    public void show() {
        ready = false;
        rebuildLayout();
        // game.settings is set to null here before ready becomes true, so the first frames see no
        // state until the match thread provides one.
        startMatchThread();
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
        game.recordAction(AnalyticsEvent.UI_LDONBACK);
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
        scheduleStart(false);
        return true;
    }
    @Override public void onLeave() { stage.setDebugAll(false); }

    @Override
    public void resize(int w, int h) {
        stage.getViewport().update(w, h, true);
    }

    @Override
    public void render(float delta) {
        if (!ready) return;
        advanceState();
        // advanceState may open MATCH through finishLoading. This check then skips drawing this
        // screen for the rest of that frame.
        if (game.currentScreen != ScreenId.NEW_LOADING_MATCH) return;
        updateProgress();
        // Runs after the progress update, so the bar is refreshed in the same frame that
        // navigation fires.
        advanceAfterDelay();
        stage.act(delta);
        Gdx.gl.glClearColor(0.33f, 0.11f, 0.04f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.draw();
    }

    @Override
    public void dispose() {
        // Only the stage is released here; the loader threads are not stopped by this method.
        stage.dispose();
    }
}
