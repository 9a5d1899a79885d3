/*
 * Runs one jigsaw match on libGDX. Each render call first updates timers, camera, zoom animation,
 * the bottom banner strip and the start-of-match piece scattering. It then repaints the table and
 * loose pieces into a screen-sized framebuffer, but only while redrawCountdown is not negative.
 * Every frame it blits that buffer, draws the dragged group on top and draws the scene2d stage
 * last. show() builds the camera, HUD and GameInputHandler, and render depends on all three, so
 * show() must run first. The input handler drives onTouch, pickUpPiece, dragPiece, releasePiece
 * and setZoom through shared touch, selection and drag-range fields. Any change that must become
 * visible calls requestRedraw, which re-arms the countdown.
 */
package app.jigsaw.screen;

import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.jigsaw.Logger;
import app.jigsaw.PieceSnapper;
import app.core.JigsawGame;
import app.data.Board;
import app.data.BoardState;
import app.data.Piece;
import app.model.InputState;
import app.model.PieceCount;
import app.model.Platform;
import app.model.Rotation;
import app.model.ScreenId;
import app.model.BackgroundTheme;
import app.model.TouchAction;
import app.slider.GameInputHandler;
import app.slider.GameMenu;
import app.slider.ShareDialog;
import app.dialog.HelpDialog;
import app.util.ActorUtils;
import app.util.AdConfig;
import app.util.RotationTable;

import java.util.Random;

/**
 * Core gameplay screen responsible for rendering the jigsaw board,
 * handling input, camera transformations, piece movement
 * and the match interaction loop.
 */
public class MatchScreen2 extends BaseScreen {

    /** Utility vector used for temporary projections & coordinate conversions. */
    private final Vector3 tmpVector = new Vector3();

    /** RNG for piece scattering and minor animation randomization. */
    private final Random random = new Random(System.currentTimeMillis());

    /**
     * A single batch serves both the framebuffer pass and the on-screen pass. setSpriteAlpha and
     * the piece-drawing helpers draw with it directly, so they may only be called between
     * batch.begin and batch.end.
     */
    private final SpriteBatch batch = new SpriteBatch();

    /** Persistent framebuffer holding the rendered table and pieces. */
    private final FrameBuffer frameBuffer = new FrameBuffer(
            Pixmap.Format.RGBA8888,
            Gdx.graphics.getWidth(),
            Gdx.graphics.getHeight(),
            false
    );

    /** Flipped region used to render the framebuffer to the screen. */
    private final TextureRegion frameRegion = new TextureRegion(frameBuffer.getColorBufferTexture());

    /**
     * Top bar container and the two tappable square holders for the frame-mode and menu buttons.
     * nudgePiecesOffPanels unprojects the holders' bounds into world space so that loose pieces
     * are moved out from under them.
     */
    private Group topBarGroup;
    private Group stateHolder;
    private Group menuHolder;

    /**
     * Both buttons are created non-touchable, so clicks fall through to their holder groups, which
     * own the listeners.
     */
    private Button stateButton;
    private Button menuButton;

    /**
     * overlayImage is the trophy faded in by showCompletionOverlay. inputBlocker exists only on
     * desktop. progressBars is the tiled strip along the bottom edge, and its height feeds
     * getHeaderHeight.
     */
    private Image overlayImage;
    private Image inputBlocker;
    private Image[] progressBars;

    /**
     * The visibility of timerBar follows settingsStore.isTimerShowing through
     * updateHeaderVisibility.
     */
    private Group timerBar;
    private Label timerLabel;

    /**
     * Clicking hintButton records the dismiss time in game.ads. updateProgressBar keeps the button
     * hidden for 480 seconds after that time.
     */
    private Button hintButton;

    /**
     * These three overlay sprites are created in show(). focusSprite covers the 800..1800 board
     * square. glowSprite and ringSprite are centred on 1300,1300. All three are drawn only through
     * setSpriteAlpha.
     */
    private Sprite focusSprite;
    private Sprite glowSprite;
    private Sprite ringSprite;

    /**
     * World units covered by one screen pixel on each axis, recomputed by updateOriginOffset after
     * every zoom change. The y value comes out negative because unproject flips the screen y axis.
     */
    public float originOffsetX;
    public float originOffsetY;

    /**
     * World camera over the 0..2600 table; the board itself spans 800..1800 on both axes.
     */
    public OrthographicCamera view;

    /**
     * Created in show(). Its mode decides whether render forces redraws and whether a pending snap
     * may run.
     */
    private GameInputHandler inputController;

    /**
     * Millisecond timestamps used to throttle the periodic work in render. Each check returns
     * early until its interval has passed since the stored time. The fields left at zero let the
     * first check run at once.
     */
    private long lastAssistTime;
    private long lastPeriodicCheck;
    private long lastNudgeTime;
    private long lastTrackTime;
    private long lastAdjustTime = 0L;
    private long lastProgressUpdate;
    private long lastPlacementTime;
    private long lastZoomTime;
    private long lastTapTime = 0L;
    private long lastInputTime = 0L;

    /**
     * moveTimer holds the fraction of a second not yet counted by tickTimer. lastProgress holds
     * the last banner height percent, so the HUD is only relaid out when that value changes.
     */
    private float moveTimer;
    private float lastProgress;

    /**
     * finishing becomes true once the help dialog has been shown; checkHelpDialog and
     * showHelpDialog both stop on it, so the dialog appears at most once per screen instance.
     */
    private boolean ratingRequested;
    private boolean finishing;
    private boolean progressStarted = false;
    /**
     * Set in show() when the platform is the desktop. It decides whether buildHud creates
     * inputBlocker.
     */
    private boolean desktop = false;

    /**
     * selectedPiece is the piece being dragged; drawPieces skips it and its flagged group.
     * grabbedPiece is the unlocked piece found by the first hit test on touch-down. touchedPiece
     * is the result of the second hit test, used as a fallback by pickUpPiece and by isIdle.
     */
    private Piece selectedPiece;
    private Piece grabbedPiece;
    private Piece pressedPiece;
    private Piece touchedPiece;

    /**
     * Created on first use and only while AdConfig enables FPS logging.
     */
    private FPSLogger debugOverlay;

    /** Touch-down position and span. */
    private long touchDownTime = 0L;
    private float touchDownX;
    private float touchDownY;
    private float touchDownSpanX;
    private float touchDownSpanY;

    /** Latest touch position and span. */
    private float touchX;
    private float touchY;
    private float touchSpanX;
    private float touchSpanY;

    /** Touch-up position and span. */
    private long touchUpTime = 0L;
    private float touchUpX;
    private float touchUpY;
    private float touchUpSpanX;
    private float touchUpSpanY;

    /** Offset of the grabbed piece relative to the touch point. */
    private float grabOffsetX;
    private float grabOffsetY;
    /**
     * pieceOffset holds the offset from the touch to touchedPiece's centre, and dragOffset holds
     * whichever offset pickUpPiece chose. Adding the offset to the touch point gives back the
     * piece centre, so the piece keeps its place under the finger.
     */
    private float pieceOffsetX;
    private float pieceOffsetY;
    private float dragOffsetX;
    private float dragOffsetY;

    /** Allowed range for the dragged piece's position. */
    private float maxX;
    private float minX;
    private float maxY;
    private float minY;

    /**
     * stateChangeTime marks the last tap on the frame-mode button. It drives the 600 ms fades and
     * the one second of forced redraws in render.
     */
    private long stateChangeTime = 0L;
    /**
     * The frame mode starts HIDDEN, so the first tap on the frame-mode button moves it to
     * VISIBLE_TOPMOST.
     */
    private PanelState initialPanelState = PanelState.HIDDEN;
    private PanelState panelState = initialPanelState;

    /**
     * A targetZoom of 0 means no zoom animation is pending; animateZoom eases toward any positive
     * value. minZoom and maxZoom are replaced in configureCamera with values scaled from the fit
     * zoom.
     */
    private float targetZoom = 0.0F;
    private float minZoom = 0.3F;
    private float maxZoom = 2.0F;
    private boolean zoomAnimating = false;
    /**
     * Set only by a user zoom through setZoom. It disables the help dialog and the edge nudging.
     */
    public boolean userZoomed = false;

    /**
     * Both panels are created lazily by showMenuPanel and ensurePhotoPanel and then reused.
     */
    private GameMenu menuPanel = null;
    private ShareDialog photoPanel = null;

    /** Number of frames still to be rendered into the framebuffer. */
    public int redrawCountdown = 2;
    private int frameCounter = 0;
    /**
     * Set when a top-bar button is tapped during the scattering animation. It divides the
     * placement interval by five, so the scattering finishes sooner.
     */
    public boolean pendingFlag = false;

    /**
     * A framebuffer's color texture is stored bottom-up. Flipping the region once here makes
     * drawing it at 0,0 show the frame upright.
     */
    public MatchScreen2(JigsawGame game) {
        super(game, ScreenId.MATCH);
        frameRegion.flip(false, true);
    }

    /**
     * Adds one to the elapsed seconds per full second of play; the fraction carries over in moveTimer
     * between frames.
     */
    private void tickTimer(float deltaTime) {
        BoardState settings = game.settings;
        // Seconds are counted only after the scattering animation has ended, and only while the
        // match is neither paused nor solved.
        if (settings != null && !settings.started && !settings.paused && !settings.solved) {
            moveTimer += deltaTime;
            if (moveTimer < 0) {
                moveTimer = 0;
            }
            // An accumulator of two seconds or more, as after a long stalled frame, is dropped
            // rather than counted. For example, 0.9 plus a delta of 1.3 gives 2.2, which resets to
            // 0 instead of adding two seconds.
            if (moveTimer >= 2) {
                moveTimer = 0;
            }
            if (moveTimer < 1) {
                return;
            }
            // While the platform is busy or the menu is open, the partial second is thrown away,
            // so time spent there is never counted.
            if (game.platform.isBusy()) {
                moveTimer = 0;
                return;
            }
            if (menuPanel != null && menuPanel.isVisible()) {
                moveTimer = 0;
                return;
            }
            // Subtracting one second keeps the remainder; for example, 1.25 becomes 0.25 and
            // carries into the next frame.
            moveTimer -= 1;
            game.settings.elapsedSeconds++;
            updateTimerLabel();
        }
    }

    /**
     * Sets the timer label text.
     */
    private void updateTimerLabel() {
        timerLabel.setText(ActorUtils.formatTime(game.settings.elapsedSeconds));
    }

    /**
     * Sets ratingRequested a single time, once rating is enabled and at least 70 seconds of play
     * have been counted; later calls return at the flag.
     */
    private void checkRatingThreshold() {
        if (!AdConfig.isRatingEnabled()) return;
        if (ratingRequested) return;
        if (game.settings.elapsedSeconds < 70) return;
        ratingRequested = true;
    }

    /**
     * Logs a match analytics event at most once every 52 seconds. lastTrackTime starts at 0, so
     * the first frame logs at once. The event name is "Match_" plus the puzzle size name, with
     * "NEWPLAYER_" inserted before the size when no match has been finished yet. Exceptions are
     * only logged, so rendering continues.
     */
    private void trackMatchStart() {
        if (lastTrackTime + 52000L > System.currentTimeMillis()) {
            return;
        }
        lastTrackTime = System.currentTimeMillis();
        try {
            String name = game.settings.board.puzzleSize.name();
            String event = game.settingsStore.getMatchesFinished() == 0 ? "NEWPLAYER_" + name : name;
            game.platform.logEvent("Match_" + event);
        } catch (Exception e) {
            Logger.error("MATCH_TRACK_EXCEPT", e);
        }
    }

    /** Scatters the pieces across the table while the match start animation runs. */
    private void updatePieceAnimation() {
        BoardState settings = game.settings;
        if (settings == null)
            return;
        // A negative lastPlacedIndex means there is no scattering to run.
        if (settings.lastPlacedIndex < 0)
            return;
        if (!settings.started) return;
        if (menuPanel != null && menuPanel.isVisible())
            return;
        requestRedraw();
        BoardState current = game.settings;
        // Once every index has been placed, completePuzzle decides whether the animation can end.
        if (current.lastPlacedIndex >= current.board.texture.pieceCount) {
            completePuzzle();
            return;
        }
        // Scattering counts as activity for lastInputTime.
        lastInputTime = System.currentTimeMillis();
        // If the placement clock was never set or is more than 3 seconds old, it restarts from
        // now. Without this, the loop below would place a burst of pieces to catch up.
        if (lastPlacementTime <= 0 || lastPlacementTime + 3000 < System.currentTimeMillis()) {
            lastPlacementTime = System.currentTimeMillis();
        }
        // The placement interval is 4000 ms divided by the piece count, capped at 50 ms. For
        // example, 64 pieces give 62, capped to 50, and 500 pieces give 8. pendingFlag divides the
        // interval by five, with a minimum of 1 ms.
        long intervalMs = (long) (4000.0F / game.settings.board.texture.pieceCount);
        if (intervalMs > 50) intervalMs = 50;
        if (pendingFlag) {
            intervalMs = Math.max(intervalMs / 5L, 1L);
        }
        int padY;
        // When ads are not disabled, the lowest 100 units of the scatter area are left out, so y
        // starts at 520 instead of 420.
        if (!game.ads.isDisabled()) {
            padY = 100;
        } else {
            padY = 0;
        }
        Board board = game.settings.board;
        // side is the world size of one grid cell. Board pieces are forbidden inside the board
        // square widened by 0.4 of a cell. For example, a 10-wide board gives side 100, buffer 40
        // and a forbidden square of 760..1840.
        float side = 1000.0F / board.texture.side;
        float buffer = 0.4F * side;
        int minPos = (int) (800.0F - buffer);
        int maxPos = (int) (buffer + 1800.0F);
        board.invalidate();
        // Places one piece for each interval elapsed since lastPlacementTime, and advances the
        // clock by one interval per piece. At most the pieces owed up to now are placed in one
        // frame.
        while (lastPlacementTime + intervalMs < System.currentTimeMillis()) {
            BoardState state = game.settings;
            int index = state.lastPlacedIndex;
            Board currentBoard = state.board;
            if (index >= currentBoard.texture.pieceCount)
                break;
            lastPlacementTime += intervalMs;
            Piece piece = currentBoard.pieceAtIndex(index);
            if (piece == null) {
                Gdx.app.log(getClass().getSimpleName(),
                        "updateMatchStartPieceAnimationIfNeeded: Error, null piece?? Index = " + game.settings.lastPlacedIndex);
                return;
            }
            int retry = 0;
            int x;
            int y;
            // Keep the piece outside the board area; retry a few times to avoid overlapping earlier pieces
            while (true) {
                x = (int) (1300.0F - 1160 / 2.0F + random.nextInt(1160));
                y = (int) (1300.0F - 1760 / 2.0F + padY + random.nextInt(1760 - padY));
                if (x >= minPos && x <= maxPos && y >= minPos && y <= maxPos) {
                    continue;
                }
                if (retry >= 12 || !isPositionOccupied(game.settings.lastPlacedIndex, x, y, side)) {
                    break;
                }
                retry++;
            }
            piece.gridX = x;
            piece.gridY = y;
            // A positive lastTouchMillis is what completePuzzle waits on before ending the
            // animation.
            piece.lastTouchMillis = System.currentTimeMillis() + 300L;
            piece.startRotation = Rotation.NO_ROTATION;
            // Random start rotations are only given on boards with rotation on.
            if (game.settings.board.interlocked)
                piece.startRotation = Rotation.values()[random.nextInt(Rotation.values().length)];
            // Scattered pieces get a random stack order from 2 to 21.
            piece.zOrder = random.nextInt(20) + 2;
            game.settings.lastPlacedIndex++;
        }
    }

    /**
     * Enters single-piece mode once the board is flagged completed and 45 seconds have passed
     * since savedAtMillis. onePieceModeActive keeps this to a single entry.
     */
    private void updateCompletionFlagCheck() {
        BoardState settings = game.settings;
        if (!settings.completed)
            return;
        if (settings.onePieceModeActive)
            return;
        if (settings.savedAtMillis + 45000L > System.currentTimeMillis())
            return;
        enterSinglePieceMode();
    }

    /** Starts the outwards zoom animation. */
    private void startZoomAnimation() {
        // The target is 1.16 times the fit zoom, and a larger zoom shows more world, so the board
        // ends framed with a margin.
        zoomAnimating = true;
        targetZoom = computeFitZoom() * 1.16f;
    }

    /**
     * Calls nudgePiecesOffPanels every second during the first three counted seconds and every
     * five seconds after that.
     */
    private void checkSinglePieceTrigger() {
        long interval = game.settings.elapsedSeconds <= 3 ? 1000 : 5000;
        if (lastAssistTime + interval > System.currentTimeMillis())
            return;
        lastAssistTime = System.currentTimeMillis();
        nudgePiecesOffPanels();
    }

    /** Computes the allowed drag range from the extent of the selected group of pieces. */
    private void computeBounds() {
        // Measures how far the flagged group reaches from selectedPiece in grid columns and rows,
        // in each of the four directions. The rotation is taken from the first flagged piece met
        // in row-major order.
        Board board = game.settings.board;
        int turns = 0;
        Rotation rotation = null;
        int columnsAfter = 0;
        int columnsBefore = 0;
        int rowsBefore = 0;
        int rowsAfter = 0;
        for (int r = 0; r < board.texture.side; r++) {
            for (int c = 0; c < board.texture.side; c++) {
                Piece p = board.grid[r][c];
                if (p.flagged) {
                    if (rotation == null) {
                        rotation = p.rotation;
                    }
                    columnsAfter = Math.max(columnsAfter, p.column - selectedPiece.column);
                    columnsBefore = Math.max(columnsBefore, selectedPiece.column - p.column);
                    rowsBefore = Math.max(rowsBefore, selectedPiece.row - p.row);
                    rowsAfter = Math.max(rowsAfter, p.row - selectedPiece.row);
                }
            }
        }
        // Turns the grid extents into on-table extents, one quarter turn per step. Each step moves
        // columnsAfter into rowsAfter, rowsBefore into columnsAfter, columnsBefore into
        // rowsBefore, and the old rowsAfter into columnsBefore.
        if (rotation != null && rotation != Rotation.NO_ROTATION) {
            switch (rotation) {
                case CLOCK_270:
                    turns = 3;
                    break;
                case CLOCK_180:
                    turns = 2;
                    break;
                case CLOCK_90:
                    turns = 1;
                    break;
                default:
                    break;
            }
            while (turns > 0) {
                turns--;
                int temp = rowsAfter;
                rowsAfter = columnsAfter;
                columnsAfter = rowsBefore;
                rowsBefore = columnsBefore;
                columnsBefore = temp;
            }
        }
        // Keeps the dragged centre far enough from the 0..2600 table edges that the whole group,
        // plus half a cell, stays on the table. For example, a 10-wide board with two columns to
        // the right gives maxX = 2600 - 2.5 * 100 = 2350. The top y limit uses rowsBefore and the
        // bottom limit uses rowsAfter.
        float side = 1000.0F / board.texture.side;
        maxX = 2600.0F - (columnsAfter + 0.5F) * side;
        minX = (columnsBefore + 0.5F) * side;
        maxY = 2600.0F - (rowsBefore + 0.5F) * side;
        minY = (rowsAfter + 0.5F) * side;
    }

    /**
     * Checks at most every 10 seconds, and asks for help only after the input handler has counted
     * at least three blocked inputs. It never asks once the dialog was shown or after the user has
     * zoomed.
     */
    private void checkHelpDialog() {
        if (lastPeriodicCheck + 10000 > System.currentTimeMillis()) return;
        lastPeriodicCheck = System.currentTimeMillis();
        if (inputController.blockedInputCount < 3) return;
        if (finishing) return;
        if (userZoomed) return;
        showHelpDialog();
    }

    /**
     * A positive quietUntil marks a pending snap, and 0 means none.
     */
    private void flushPendingDrop() {
        if (game.snapper.quietUntil <= 0)
            return;
        BoardState settings = game.settings;
        if (settings != null && !settings.solved && !settings.started) {
            // A pending snap is held while a drag is in progress.
            if (inputController.getMode() == InputState.DRAGGING_PIECE)
                return;
            // The snap waits until no piece has arrived for the quiet deadline.
            if (game.snapper.quietUntil > System.currentTimeMillis())
                return;
            PieceSnapper snapper = game.snapper;
            // The deadline is cleared before snapping, so the snap runs once per deadline.
            snapper.quietUntil = 0;
            if (snapper.snapAllPieces(true)) {
                requestRedraw();
            }
        }
    }

    /** Clears the flagged pieces and the selection references. */
    private void clearSelection() {
        // Requests a redraw if any piece was flagged, since flagged pieces are not in the
        // framebuffer and must be painted back into it.
        for (int r = 0; r < game.settings.board.texture.side; r++) {
            for (int c = 0; c < game.settings.board.texture.side; c++) {
                Piece p = game.settings.board.grid[r][c];
                if (p.flagged) {
                    requestRedraw();
                }
                p.flagged = false;
            }
        }
        if (selectedPiece == null)
            return;
        // The edge indices are set to -1 only when a selection existed. These are the same fields
        // drawSelectedPiece loops over.
        requestRedraw();
        selectedPiece = null;
        BoardState settings = game.settings;
        settings.pieceTop = -1;
        settings.pieceBottom = -1;
        settings.pieceLeft = -1;
        settings.pieceRight = -1;
    }

    /** Measures how far one screen pixel moves in world space. */
    private void updateOriginOffset() {
        // Unprojects two screen points one pixel apart and keeps the difference. Because unproject
        // flips screen y, the y difference is negative. For example, at zoom 1.5 the offsets are
        // 1.5 and -1.5.
        tmpVector.x = 1000;
        tmpVector.y = 1000;
        view.unproject(tmpVector);
        float originalX = tmpVector.x;
        float originalY = tmpVector.y;

        tmpVector.x = 1001;
        tmpVector.y = 1001;
        view.unproject(tmpVector);
        originOffsetX = tmpVector.x - originalX;
        originOffsetY = tmpVector.y - originalY;
    }

    /** Checks whether one of the pieces placed before the given index lies close to the position. */
    private boolean isPositionOccupied(int index, int x, int y, float side) {
        // The overlap test is a square check, not a circle. With a 100-unit cell, a candidate
        // counts as occupied when it lies within 70 units of an earlier piece on both axes.
        float minDistance = side * 0.7F;
        Board board = game.settings.board;
        int checked = 0;
        for (int r = 0; r < board.texture.side; r++) {
            for (int c = 0; c < board.texture.side; c++) {
                // Only pieces placed before index are compared, in the same row-major order
                // pieceAtIndex is assumed to follow; with index 0 nothing is checked.
                if (checked >= index) {
                    return false;
                }
                checked++;
                Piece piece = board.grid[r][c];
                if (Math.abs(piece.gridX - x) < minDistance && Math.abs(piece.gridY - y) < minDistance) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * percent is the banner height as a percentage of the screen height; for example, 8 on a
     * 1920-pixel screen gives 153.6. This does nothing when the blocker was not built, which
     * happens off desktop.
     */
    private void setBlockerHeight(float percent) {
        if (inputBlocker == null) {
            return;
        }
        inputBlocker.setHeight(percent / 100.0F * screenHeight());
    }

    /** Fades in the completion sprite after the puzzle is solved. */
    private void fadeInBlend() {
        // While the completion overlay runs, paused is set and lastMoveMillis marks its start. The
        // focus sprite's alpha rises linearly over 1000 ms; for example, after 250 ms it is 0.25.
        // setSpriteAlpha keeps redraws coming while the value is between 0 and 1.
        long total = 1000;
        BoardState settings = game.settings;
        if (settings.paused && settings.lastMoveMillis > 0) {
            long elapsed = System.currentTimeMillis() - game.settings.lastMoveMillis;
            if (elapsed < 0) {
                return;
            }
            float ratio = (float) elapsed * 1f / total;
            if (ratio < 0f) ratio = 0f;
            if (ratio > 1f) ratio = 1f;
            float opacity = ratio;
            setSpriteAlpha(opacity, true);
        }
    }

    /** Draws the currently dragged pieces on top of everything else. */
    private void drawSelectedPiece() {
        // Runs after the framebuffer has been blitted, under the world camera, so the dragged
        // group appears above every cached piece. drawPieces skips these same flagged pieces.
        if (selectedPiece == null)
            return;

        BoardState settings = game.settings;
        Board board = settings.board;
        int side = board.texture.side;
        float pieceHeight = board.pieceHeight;
        float pieceSize = board.pieceWidth;
        float halfSize = pieceSize / 2f;

        // Loops rows from settings.pieceLeft to pieceTop and columns from pieceBottom to
        // pieceRight. Only unlocked flagged pieces are drawn.
        for (int row = settings.pieceLeft; row <= game.settings.pieceTop; row++) {
            for (int column = game.settings.pieceBottom; column <= game.settings.pieceRight; column++) {
                Piece piece = game.settings.board.grid[row][column];
                if (piece.locked || !piece.flagged) continue;

                float angle = piece.speed;
                float rotation;
                // The drawn angle is 360 minus the piece's speed value, with 0 or a near-zero
                // result drawn unrotated. For example, a speed of 90 draws at 270, and a speed of
                // 360 draws at 0.
                if (angle == 0f || MathUtils.isZero(rotation = 360f - angle)) {
                    rotation = 0f;
                }
                batch.draw(piece.group.getSprite(), piece.posX - halfSize, piece.posY - halfSize, halfSize, halfSize,
                        pieceSize, pieceSize, 1f, 1f, rotation);
            }
        }
    }

    /**
     * Draws a red wobbling copy behind pieces lying on the board area;
     * pieces outside it are pulled back into view.
     */
    private void drawHintPiece(Batch batch,
                               Piece piece,
                               float rotation,
                               float pieceSize,
                               float halfSize) {
        // This only runs once the board is flagged completed. Pieces inside the 800..1800 board
        // square get a red copy. Pieces outside it are handed to clampPieceInBounds.
        if (!game.settings.completed) return;
        if (piece.locked) return;
        float x = piece.posX;
        if (!(x < 800.0F) && !(x > 1800.0F)) {
            float y = piece.posY;
            if (!(y < 800.0F) && !(y > 1800.0F)) {
                // Each piece's phase is offset by row * 137 + column * 191 ms, so neighbouring
                // pieces wobble out of step. pulseT cycles over 0..2998.
                long pulseT = (System.currentTimeMillis() + (piece.row * 137) + (piece.column * 191)) % 2999L;
                float offsetX = 3.2F;
                int mode;
                // Each 125 ms slice picks one of eight modes, so one second runs through all
                // eight. The middle second uses a larger 5.2-unit offset, and the other two
                // seconds use 3.2.
                if (pulseT < 1000L) {
                    mode = (int) ((pulseT - 0L) / 125L);
                } else if (pulseT < 2000L) {
                    mode = (int) ((pulseT - 1000L) / 125L);
                    offsetX = 5.2F;
                } else if (pulseT > 3000L) {
                    mode = 0;
                    offsetX = 0.0F;
                } else {
                    mode = (int) ((pulseT - 2000L) / 125L);
                }
                float offsetY;
                // Cases 4, 5 and 6 negate the offset and fall into cases 0, 1 and 2. With 3.2, the
                // offsets (x, y) are: mode 0 (0, 3.2), mode 4 (0, -3.2), mode 1 (3.2, 3.2), mode 5
                // (-3.2, -3.2), mode 2 (3.2, 0), mode 6 (-3.2, 0), mode 3 (3.2, -3.2) and mode 7
                // (-3.2, 3.2).
                switch (mode) {
                    case 4:
                        offsetX = -offsetX;
                    case 0:
                        offsetY = offsetX;
                        offsetX = 0.0F;
                        break;
                    case 5:
                        offsetX = -offsetX;
                    case 1:
                        offsetY = offsetX;
                        break;
                    case 6:
                        offsetX = -offsetX;
                    case 2:
                        offsetY = 0.0F;
                        break;
                    case 3:
                        offsetY = -offsetX;
                        break;
                    case 7:
                    case 8:
                        offsetY = offsetX;
                        offsetX = -offsetX;
                        break;
                    default:
                        return;
                }
                // The batch tint is set for the red copy only and restored to white straight
                // after, so the piece pass that follows draws untinted.
                batch.setColor(0.9f, 0.1f, 0.1f, 0.85f);
                if (rotation == 0f) {
                    batch.draw(piece.group.getSprite(), offsetX + (piece.posX - halfSize), piece.posY - halfSize + offsetY,
                            pieceSize, pieceSize);
                } else {
                    batch.draw(piece.group.getSprite(), offsetX + (piece.posX - halfSize), piece.posY - halfSize + offsetY,
                            halfSize, halfSize, pieceSize, pieceSize, 1f, 1f, rotation);
                }
                batch.setColor(1f, 1f, 1f, 1f);
                // A redraw is requested on every drawn frame, so the wobble keeps animating.
                requestRedraw();
                return;
            }
        }
        clampPieceInBounds(piece);
    }

    private void drawBackdrop() {
        // The board shadow square spans 754..1846, reaching 46 units past each edge of the
        // 800..1800 board.
        batch.draw(game.board.innerSquare, 754.0F, 754.0F, 1092.0F, 1092.0F);
    }

    /**
     * Tiles the table background over the screen, shifted slightly with the camera position.
     */
    private void drawGrid(Batch batch) {
        // Clears to white; 16384 is the GL color buffer bit. The tiles are then tinted with the
        // background theme color and drawn in screen coordinates under the stage camera.
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
        Gdx.gl.glClear(16384);
        BackgroundTheme bg = game.settings.background;
        float r = bg.red, g = bg.green, b = bg.blue;
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.setColor(r, g, b, 1f);
        OrthographicCamera camera = view;
        Vector3 position = camera.position;
        float ratioX = position.x / 2600f;
        float ratioY = position.y / 2600f;
        // The tile grid slides between -40 and +40 pixels as the camera moves across the table.
        // For example, a camera x of 0 gives -40, 1300 gives 0 and 2600 gives 40.
        int paddingLeft = (int) (ratioX * 2f * 40f + -40f);
        int paddingBottom = (int) (ratioY * 2f * 40f + -40f);
        // Up to 10 extra pixels are added as the zoom approaches maxZoom.
        float correction = camera.zoom / maxZoom * 10f;
        // The tile grid is two columns by three rows, oversized by 80 pixels plus the correction,
        // so a 40-pixel shift never uncovers an edge.
        int backdropWidth = (int) ((screenWidth() + 80f + correction) / 2f);
        int backdropHeight = (int) ((screenHeight() + 80f + correction) / 3f);
        for (int row = 0; row < 3; row++) {
            float yPos = row * backdropHeight - 40 - paddingBottom;
            for (int column = 0; column < 2; column++) {
                batch.draw(game.board.oldLinen, column * backdropWidth - 40 - paddingLeft, yPos,
                        backdropWidth, backdropHeight);
            }
        }
        batch.end();
        batch.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Drawn after the pieces, so these sprites cover them. VISIBLE_TOPMOST draws them fully
     * opaque. Right after switching to VISIBLE_BOTTOM, they fade out over 600 ms: for example, 150
     * ms after the switch the alpha is 450 / 600 = 0.75. HIDDEN draws nothing here.
     */
    private void updateTopmostFade() {
        if (panelState == PanelState.VISIBLE_TOPMOST) {
            setSpriteAlpha(1f, false);
            return;
        }
        if (panelState != PanelState.VISIBLE_BOTTOM)
            return;
        long time = 600;
        long delta = System.currentTimeMillis() - stateChangeTime;
        if (delta < 0 || delta > time)
            return;
        float ratio = (float) (time - delta) / time;
        if (ratio < 0f)
            ratio = 0f;
        if (ratio > 1f)
            ratio = 1f;
        setSpriteAlpha(ratio, false);
    }

    /** Applies the chosen alpha and requests a redraw when it changes. */
    private void setSpriteAlpha(float alpha, boolean secondary) {
        // An alpha strictly between 0 and 1 means a fade is in progress, so redraws continue.
        if (alpha > 0f && alpha < 1f) {
            requestRedraw();
        }
        Sprite main = glowSprite;
        Sprite ring = ringSprite;
        // The secondary call draws only the focus sprite, used by the completion fade. The default
        // call draws the ring and then the glow.
        if (secondary) {
            main = focusSprite;
            ring = null;
        }
        if (ring != null) {
            if (ring.getColor().a != alpha) requestRedraw();
            ring.setAlpha(alpha);
            ring.draw(batch);
        }
        if (main.getColor().a != alpha) requestRedraw();
        main.setAlpha(alpha);
        main.draw(batch);
    }

    /**
     * Drawn before the pieces, so these sprites sit beneath them. VISIBLE_BOTTOM draws them fully
     * opaque and VISIBLE_TOPMOST draws nothing here. In HIDDEN they fade out during the first 600
     * ms after the change. Cycling therefore hands the sprites from the top layer to the bottom
     * layer and then fades them away.
     */
    private void updateBottomFade() {
        if (panelState == PanelState.VISIBLE_TOPMOST)
            return;
        if (panelState == PanelState.VISIBLE_BOTTOM) {
            setSpriteAlpha(1f, false);
            return;
        }
        long time = 600;
        long delta = System.currentTimeMillis() - stateChangeTime;
        if (delta < 0 || delta > time)
            return;
        float ratio = (float) (time - delta) / time;
        if (ratio < 0f)
            ratio = 0f;
        if (ratio > 1f)
            ratio = 1f;
        setSpriteAlpha(ratio, false);
    }

    /**
     * Draws soft shadows under the loose pieces on boards with few enough pieces.
     */
    private void drawPieceShadow(SpriteBatch batch,
                                 Piece piece,
                                 float rotation,
                                 float pieceSize,
                                 float halfSize) {
        // Shadows are skipped entirely on boards with more pieces than RotationTable.pieceLimit
        // allows. During scattering, pieces with a stack order of 1 or less also get none.
        BoardState settings = game.settings;
        int pieceCount = settings.board.texture.pieceCount;
        PieceCount limit = RotationTable.pieceLimit;
        if (pieceCount > limit.pieceCount)
            return;

        if (piece.locked) return;
        if (settings.started && piece.zOrder <= 1) return;

        // The main shadow is shifted by 0.04 half-sizes to the right and the same amount down, at
        // 25% grey alpha. Boards with at most half the limit get a fainter second shadow shifted
        // by 0.07.
        batch.setColor(0.5f, 0.5f, 0.5f, 0.25f);
        if (rotation == 0f) {
            batch.draw(piece.group.getSprite(), piece.posX - 0.96f * halfSize, piece.posY - 1.04f * halfSize,
                    pieceSize, pieceSize);
        } else {
            batch.draw(piece.group.getSprite(), piece.posX - 0.96f * halfSize, piece.posY - 1.04f * halfSize,
                    halfSize, halfSize, pieceSize, pieceSize, 1f, 1f, rotation);
        }
        if (game.settings.board.texture.pieceCount <= limit.pieceCount / 2) {
            batch.setColor(0.5f, 0.5f, 0.5f, 0.1f);
            if (rotation == 0f) {
                batch.draw(piece.group.getSprite(), piece.posX - 0.93f * halfSize, piece.posY - 1.07f * halfSize,
                        pieceSize, pieceSize);
            } else {
                batch.draw(piece.group.getSprite(), piece.posX - 0.93f * halfSize, piece.posY - 1.07f * halfSize,
                        halfSize, halfSize, pieceSize, pieceSize, 1f, 1f, rotation);
            }
        }

        batch.setColor(1f, 1f, 1f, 1f);
    }

    /**
     * Draws every piece that is not being dragged, either as a shadow pass or as the piece pass.
     */
    private void drawPieces(float deltaTime, boolean shadowPass) {
        // Called twice per repaint: first for the shadow pass, then for the piece pass. Both
        // passes walk getSortedPieces, so later entries draw over earlier ones.
        Board board = game.settings.board;

        PieceCount texture = board.texture;
        int side = texture.side;
        float pieceSize = board.pieceWidth;
        // Movement is scaled by frame time. At 1/60 s the strength is about 23.3, and the step is
        // capped at 18 world units.
        float strength = deltaTime * 1400;
        float maxDistance = deltaTime * 1080;

        float halfSize = pieceSize / 2f;

        boolean hasShadowPass = texture.pieceCount <= RotationTable.pieceLimit.pieceCount;
        // Boards over the limit have no shadow pass at all, so the call returns before touching
        // any piece.
        if (shadowPass && !hasShadowPass) return;

        for (Piece p : board.getSortedPieces()) {
            if (p.flagged)
                continue;

            // A piece still moving keeps the framebuffer redrawing. It moves once a frame, in the
            // first pass drawn: the shadow pass, or the piece pass on boards that have none.
            if ((shadowPass || !hasShadowPass) && game.snapper.stepTowardTarget(p, strength, maxDistance, deltaTime)) {
                requestRedraw();
            }
            // Visual rotation (0 if near upright)
            float angle = p.speed;
            float rotation;
            if (angle == 0f || MathUtils.isZero(rotation = 360f - angle)) {
                rotation = 0f;
            }

            if (shadowPass) {
                drawPieceShadow(batch, p, rotation, pieceSize, halfSize);
                continue;
            }
            // The red hint copy is drawn before the piece itself, so it shows only as an offset
            // edge.
            drawHintPiece(batch, p, rotation, pieceSize, halfSize);

            if (rotation == 0f) {
                batch.draw(p.group.getSprite(), p.posX - halfSize, p.posY - halfSize,
                        pieceSize, pieceSize);
            } else {
                batch.draw(p.group.getSprite(),
                        p.posX - halfSize, p.posY - halfSize,
                        halfSize, halfSize, pieceSize, pieceSize,
                        1f, 1f, rotation);
            }
        }
    }

    /** Ends the start animation once no piece is still moving into place. */
    private void completePuzzle() {
        // Scans every index. While any piece still has a positive lastTouchMillis it returns, and
        // the next frame tries again. After that, scattering ends, all pieces are snapped and the
        // zoom-out starts.
        for (int i = game.settings.board.texture.pieceCount - 1; i >= 0; i--) {
            Piece p = game.settings.board.pieceAtIndex(i);
            if (p != null && p.lastTouchMillis > 0) return;
        }
        game.settings.started = false;
        game.snapper.snapAllPieces(true);
        game.settings.board.invalidate();
        startZoomAnimation();
    }

    private void stopZoom() {
        zoomAnimating = false;
    }

    /**
     * Computes a zoom level that fits the board.
     */
    private float computeFitZoom() {
        // Fits the 1000-unit board to the viewport width with a 2% margin. For example, a
        // 720-pixel viewport gives 1000 / 720 * 1.02, which is about 1.417.
        float zoom = 1000f / view.viewportWidth;
        return zoom * 1.02f;
    }

    /**
     * Enters "one piece remains" mode by finding a missing piece
     * and placing it below the board.
     */
    private void enterSinglePieceMode() {
        game.settings.onePieceModeActive = true;

        // resetZoomAndCamera recentres the camera and sets a zoom target that animateZoom then
        // eases toward.
        resetZoomAndCamera();

        Piece missing = null;
        for (int r = 0; r < game.settings.board.texture.side; r++) {
            for (int c = 0; c < game.settings.board.texture.side; c++) {
                Piece p = game.settings.board.grid[r][c];
                // The break leaves only the column loop, so later rows overwrite the choice.
                // missing ends as the first unlocked piece in the last row that has one.
                if (!p.locked) {
                    missing = p;
                    break;
                }
            }
        }

        if (missing == null) {
            Gdx.app.log(getClass().getSimpleName(), "initializeMissingOnlyOnePieceMode: Failed to find missing piece?");
            return;
        }

        // The piece's target is centred on x and placed at y 2000, past the board's 1800 edge.
        missing.gridX = 1300;
        missing.gridY = 2000;

        requestRedraw();
    }

    /**
     * Run by the completion overlay's action sequence one second after it starts.
     */
    private void showReward() {
        game.ui.playWinSound();
    }

    /**
     * Ends the completion sequence and shows the photo panel.
     */
    private void finishPause() {
        // Clearing paused ends fadeInBlend and the forced redraw in render.
        game.settings.paused = false;
        ensurePhotoPanel();
    }

    private void refreshBanner() {
        game.ads.loadAd();
    }

    /** Pulls a piece lying outside the visible area back into view. */
    private void clampPieceInBounds(Piece piece) {
        // The one-second throttle is shared by all pieces, so at most one out-of-view piece is
        // moved each second. The visible area is inset 10% from the screen edges, and the bottom
        // inset also leaves out the header height. A piece beyond an edge gets a target up to 80
        // units inside it.
        if (lastAdjustTime + 1000 > System.currentTimeMillis()) return;
        lastAdjustTime = System.currentTimeMillis();
        tmpVector.x = screenWidth() * 0.1f;
        tmpVector.y = screenHeight() * 0.1f;
        view.unproject(tmpVector);
        int left = (int) tmpVector.x, top = (int) tmpVector.y;
        tmpVector.x = screenWidth() * 0.9f;
        tmpVector.y = (screenHeight() - getHeaderHeight()) * 0.9f;
        view.unproject(tmpVector);
        int right = (int) tmpVector.x, bottom = (int) tmpVector.y;
        if (piece.posX < left) {
            piece.gridX = left + random.nextInt(80);
        }
        if (piece.posX > right) {
            piece.gridX = right - random.nextInt(80);
        }
        if (piece.posY < bottom) {
            piece.gridY = bottom + random.nextInt(80);
        }
        if (piece.posY > top) {
            piece.gridY = top - random.nextInt(80);
        }
    }

    /** Pushes loose pieces away from the screen edges and the top bar buttons. */
    private void nudgePiecesOffPanels() {
        // Only runs during normal play after the first counted second, when no zoom target is
        // pending, when the zoom is locked and the user has not zoomed. It waits until 2 seconds
        // after lastNudgeTime, which show() sets.
        BoardState settings = game.settings;
        if (settings == null || settings.solved || settings.started || settings.paused) return;
        if (settings.elapsedSeconds <= 1) return;
        if (targetZoom > 0) return;
        if (!userZoomed && game.settingsStore.isZoomLocked()) {
            if (lastNudgeTime + 2000 > System.currentTimeMillis()) return;
            // Screen corner 0,0 unprojects to the world's left and top edges, and the other
            // corner, with the header height removed, gives right and bottom. Each edge is inset
            // by 15 units.
            tmpVector.x = 0;
            tmpVector.y = 0;
            view.unproject(tmpVector);
            int left = (int) tmpVector.x + 15;
            int top = (int) tmpVector.y - 15;
            tmpVector.x = screenWidth();
            tmpVector.y = screenHeight() - getHeaderHeight();
            view.unproject(tmpVector);
            int right = (int) tmpVector.x - 15;
            int bottom = (int) tmpVector.y + 15;
            Actor[] children = new Actor[]{menuHolder, stateHolder};
            Rectangle[] bounds = new Rectangle[2];
            for (int i = 0; i < 2; i++) {
                bounds[i] = new Rectangle();
                tmpVector.x = children[i].getX();
                // Holder positions are in stage coordinates with y up. Subtracting from the stage
                // height turns them into the y-down screen coordinates that unproject expects.
                tmpVector.y = stage.getHeight() - topBarGroup.getY() - children[i].getY();
                view.unproject(tmpVector);
                Rectangle bound = bounds[i];
                bound.x = (int) tmpVector.x - 15.0F;
                bound.y = (int) tmpVector.y - 15.0F;
                tmpVector.x = children[i].getX() + children[i].getWidth();
                tmpVector.y = stage.getHeight() - (topBarGroup.getY() + children[i].getY() + children[i].getHeight());
                view.unproject(tmpVector);
                // Each holder rectangle is padded by 15 units on every side, 30 in total per
                // dimension.
                bound.width = Math.abs((int) tmpVector.x - bound.x) + 30.0F;
                bound.height = Math.abs((int) tmpVector.y - bound.y) + 30.0F;
            }
            Board board = game.settings.board;
            boolean interacted = false;
            for (int r = 0; r < board.texture.side; r++) {
                for (int c = 0; c < board.texture.side; c++) {
                    Piece p = board.grid[r][c];
                    if (p.locked) continue;
                    if (p.flagged) continue;
                    // A piece beyond an edge gets a new target 0 to 19 units inside that edge.
                    if (p.posX < left) {
                        p.gridX = random.nextInt(20) + left;
                        interacted = true;
                    }
                    if (p.posX > right) {
                        p.gridX = right - random.nextInt(20);
                        interacted = true;
                    }
                    if (p.posY < bottom) {
                        p.gridY = random.nextInt(20) + bottom;
                        interacted = true;
                    }
                    if (p.posY > top) {
                        p.gridY = top - random.nextInt(20);
                        interacted = true;
                    }
                    // A piece over either holder has its target moved 50 units lower in y; the
                    // next nudge repeats this while it is still there.
                    for (int i = 0; i < 2; i++) {
                        if (p.posX < bounds[i].x || p.posX > bounds[i].x + bounds[i].width)
                            continue;
                        if (p.posY < bounds[i].y || p.posY > bounds[i].y + bounds[i].height)
                            continue;
                        p.gridY -= 50;
                        interacted = true;
                        break;
                    }
                }
            }
            if (interacted) {
                requestRedraw();
            }
        }
    }

    public void showHelpDialog() {
        if (finishing)
            return;
        BoardState settings = game.settings;
        if (settings.solved)
            return;
        if (settings.paused)
            return;
        // A forcing config skips all the checks below; otherwise help needs more than 20 moves on
        // a board larger than 144 pieces with zoom never used and hints enabled.
        if (!AdConfig.forceHelpDialog()) {
            if (game.settings.moves <= 20)
                return;
            if (game.settings.board.texture.pieceCount <= PieceCount.PIECES_0144.pieceCount)
                return;
            if (userZoomed)
                return;
            if (game.settingsStore.hasUsedZoomOnMatch())
                return;
            if (!game.settingsStore.isZoomLocked())
                return;
        }
        // finishing is set before the dialog is built, so neither this method nor checkHelpDialog
        // can show it again.
        finishing = true;
        if (menuPanel != null) menuPanel.hideMenu();
        // dialog is the shared dialog field that onBackPressed closes first.
        dialog = new HelpDialog(game, game.strings.getMatchPausedZoomAndDrag(), game.strings.getRememberZoomAndDragToast())
                .addButton(game.strings.getMorePiecesSuggestOk(), new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.ui.playButtonPress();
                        if (menuPanel != null) menuPanel.hideMenu();
                    }
                }).show(stage);
    }

    /** Clears & rebuilds HUD widgets. */
    private void buildHud() {
        // Clearing the stage removes everything from an earlier show(), so the HUD can be rebuilt
        // each time the screen is shown.
        stage.clear();
        // Top Bar
        topBarGroup = new PanelGroup();
        // Top bar height is 40 Gdx.graphics.getDensity() units, capped at 10% of screen width.
        topBarGroup.setSize(screenWidth(), Math.min(Gdx.graphics.getDensity() * 40f, screenWidth() * 0.1f));
        topBarGroup.setY(screenHeight() - topBarGroup.getHeight());
        stage.addActor(topBarGroup);
        {
            Image actor = new Image(game.board.whiteBkg);
            actor.setSize(topBarGroup.getWidth(), topBarGroup.getHeight());
            // A solid red-pink strip at 40% alpha, so the table shows through the bar.
            actor.setColor(Color.valueOf("d50037"));
            actor.getColor().a = 0.4f;
            topBarGroup.addActor(actor);
        }

        // Buttons are 65% of the bar height. Their holders are 1.4 times the bar height, which
        // gives a larger tap target than the icon.
        float buttonSize = topBarGroup.getHeight() * 0.65f;

        // Panel state button
        stateHolder = new PanelGroup();
        stateHolder.setSize(topBarGroup.getHeight() * 1.4f, topBarGroup.getHeight() * 1.4f);
        stateHolder.setX(topBarGroup.getHeight() * 0.3f);
        stateHolder.setY(topBarGroup.getHeight() / 2f - stateHolder.getHeight() / 2f);
        stateHolder.setTouchable(Touchable.enabled);
        stateHolder.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.platform.isBusy()) return;
                // During scattering, a tap only speeds up the animation through pendingFlag.
                if (game.settings.started) {
                    pendingFlag = true;
                    return;
                }
                if (game.settings.paused) return;
                game.ui.playButtonPress();
                cyclePanelState();
            }
        });
        topBarGroup.addActor(stateHolder);
        {
            stateButton = new Button(new TextureRegionDrawable(game.board.togglePhotoButton.get(0)),
                    new TextureRegionDrawable(game.board.togglePhotoButton.get(1)));
            // The width is the height divided by the texture's aspect ratio, keeping the icon's
            // proportions.
            stateButton.setSize(buttonSize / ActorUtils.aspectRatio(game.board.togglePhotoButton.get(0)), buttonSize);
            stateButton.setX(stateHolder.getWidth() / 2f - stateButton.getWidth() / 2f);
            stateButton.setY(stateHolder.getHeight() / 2f - stateButton.getHeight() / 2f);
            stateButton.setTouchable(Touchable.disabled);
            stateHolder.addActor(stateButton);
        }

        // Menu Button
        menuHolder = new PanelGroup();
        menuHolder.setSize(topBarGroup.getHeight() * 1.4f, topBarGroup.getHeight() * 1.4f);
        menuHolder.setX(topBarGroup.getWidth() - topBarGroup.getHeight() * 0.3f - menuHolder.getWidth());
        menuHolder.setY(topBarGroup.getHeight() / 2f - menuHolder.getHeight() / 2f);
        menuHolder.setTouchable(Touchable.enabled);
        menuHolder.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.platform.isBusy()) return;
                if (game.settings.started) {
                    pendingFlag = true;
                    return;
                }
                if (game.settings.paused) return;
                game.ui.playButtonPress();
                showMenuPanel();
            }
        });
        topBarGroup.addActor(menuHolder);
        {
            menuButton = new Button(new TextureRegionDrawable(game.board.menuButton.get(0)),
                    new TextureRegionDrawable(game.board.menuButton.get(1)));
            menuButton.setSize(buttonSize / ActorUtils.aspectRatio(game.board.menuButton.get(0)), buttonSize);
            // The holder is square, so centring with its height gives the same x as centring with
            // its width.
            menuButton.setX(menuHolder.getHeight() / 2f - menuButton.getWidth() / 2f);
            menuButton.setY(menuHolder.getHeight() / 2f - menuButton.getHeight() / 2f);
            menuButton.setTouchable(Touchable.disabled);
            menuHolder.addActor(menuButton);
        }

        // Timer Bar
        timerBar = new PanelGroup();
        timerBar.setSize(topBarGroup.getHeight() * 3f, topBarGroup.getHeight() * 0.55f);
        timerBar.setX(topBarGroup.getWidth() / 2f - timerBar.getWidth() / 2f);
        timerBar.setY(topBarGroup.getHeight() / 2f - timerBar.getHeight() / 2f);
        timerBar.setTouchable(Touchable.disabled);
        topBarGroup.addActor(timerBar);
        {
            timerLabel = new Label("00:00:00", new Label.LabelStyle(game.board.boldBigFont, Color.WHITE));
            timerLabel.setTouchable(Touchable.disabled);
            timerLabel.setSize(timerBar.getWidth(), timerBar.getHeight());
            // An alignment value of 8 is left-aligned in libGDX's Align flags.
            timerLabel.setAlignment(8);
            timerLabel.setY(timerBar.getHeight() / 2f - timerLabel.getHeight() / 2f);
            ActorUtils.fitText(timerLabel, glyphLayout);
            timerBar.addActor(timerLabel);
        }

        // Strip of bars along the bottom edge
        float barHeight = screenHeight() * 0.1f;
        {
            // Tiles keep the banner texture's proportions at 10% of the screen height. floor(width
            // / tileWidth) + 1 tiles always reach past the right edge; for example, 384-pixel
            // tiles on a 1080 screen give 3.
            float barWidth = barHeight / ActorUtils.aspectRatio(game.board.bkgBannerTiled);
            int amount = (int) (Math.floor(screenWidth() / barWidth) + 1.0);
            progressBars = new Image[amount];
            for (int i = 0; i < amount; i++) {
                progressBars[i] = new Image(game.board.bkgBannerTiled);
                // Each tile is drawn 0.4% wider and centred on its slot, so neighbouring tiles
                // overlap slightly.
                progressBars[i].setSize(1.004f * barWidth, barHeight);
                progressBars[i].setX(i * barWidth - (progressBars[i].getWidth() - barWidth) / 2f);
                progressBars[i].setVisible(false);
                stage.addActor(progressBars[i]);
            }
        }

        // Hint button shown on top of the bottom bars
        {
            hintButton = new Button(new TextureRegionDrawable(game.board.closeBannerButton.get(0)),
                    new TextureRegionDrawable(game.board.closeBannerButton.get(1)));
            hintButton.setSize(Gdx.graphics.getDensity() * 30f, Gdx.graphics.getDensity() * 30f);
            hintButton.setPosition(0f, 0f);
            hintButton.setVisible(false);
            hintButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (game.platform.isBusy()) return;
                    if (game.settings.paused) return;
                    // updateProgressBar hides this button for 480 seconds after the time recorded
                    // here.
                    game.ads.lastDismissTime = System.currentTimeMillis();
                }
            });
            stage.addActor(hintButton);
        }

        // Invisible actor over the bottom bars so taps there don't reach the board on desktop
        if (desktop) {
            inputBlocker = new Image(game.board.whiteBkg);
            inputBlocker.setSize(screenWidth(), barHeight);
            inputBlocker.setVisible(false);
            inputBlocker.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Returning true consumes the touch. Because the stage comes before the input
                    // handler in the multiplexer, taps on the strip never reach the board.
                    return true;
                }
            });
            stage.addActor(inputBlocker);
        }

        // Completion overlay
        {
            // The trophy is half the screen width with its aspect ratio kept, centred at 55% of
            // the width. A z-index of 77 keeps it above the HUD actors added before it.
            float overlayWidth = screenWidth() * 0.5f;
            overlayImage = new Image(game.board.trophyBig);
            overlayImage.setSize(overlayWidth, ActorUtils.aspectRatio(game.board.trophyBig) * overlayWidth);
            overlayImage.setX(screenWidth() * 0.55f - overlayImage.getWidth() / 2f);
            overlayImage.setY(screenHeight() / 2f - overlayImage.getHeight() / 2f);
            overlayImage.setVisible(false);
            overlayImage.getColor().a = 0f;
            stage.addActor(overlayImage);
            overlayImage.setZIndex(77);
        }
    }

    /**
     * One-time setup for camera & zoom limits.
     */
    private void configureCamera() {
        // minZoom is 0.23 times the fit zoom, which allows close-ups, and maxZoom is 1.9 times.
        // Boards with 1200 or more pieces halve minZoom. The camera starts at the table centre,
        // 1300,1300.
        view.zoom = computeFitZoom();

        minZoom = view.zoom * 0.23f;
        maxZoom = view.zoom * 1.9f;
        if (game.settings.board.texture.pieceCount >= 1200) {
            minZoom *= 0.5f;
        }

        view.position.x = 1300f;
        view.position.y = 1300f;
        view.update();
    }

    private void setProgressBarHeight(float height) {
        for (Image image : progressBars) {
            image.setHeight(height);
        }
    }

    private void setProgressBarsVisible(boolean visible) {
        for (Image image : progressBars) {
            // A change in the strip's visibility also changes getHeaderHeight, so a redraw is
            // requested.
            if (image.isVisible() != visible) {
                requestRedraw();
            }
            image.setVisible(visible);
        }
        if (inputBlocker != null) {
            inputBlocker.setVisible(visible);
        }
    }

    /** Updates the bottom bars and the hint button from the banner state once a second. */
    private void updateProgressBar() {
        // Runs at most once per second. The banner appears only when ads are not disabled, more
        // than 5 counted seconds have passed and the photo panel is not showing; every other case
        // falls to the hiding code at the end.
        if (lastProgressUpdate + 1000L > System.currentTimeMillis()) {
            return;
        }
        lastProgressUpdate = System.currentTimeMillis();
        if (!game.ads.isDisabled() && !(game.settings.elapsedSeconds <= 5.0F)) {
            if (photoPanel == null || !photoPanel.isVisible()) {
                if (!progressStarted) {
                    progressStarted = true;
                    game.ads.showBanner();
                }
                if (game.ads.wasRecentlyDismissed()) {
                    game.ads.hide();
                    setProgressBarsVisible(false);
                    hintButton.setVisible(false);
                    return;
                }
                game.ads.showBanner();
                // The banner height comes back as a percentage of the screen height. The strip and
                // the hint button show only from 1% upward.
                float progress = game.ads.getBannerHeightPercent();
                if (progress == lastProgress) {
                    return;
                }
                requestRedraw();
                setBlockerHeight(progress);
                lastProgress = progress;
                setProgressBarsVisible(progress >= 1.0F);
                hintButton.setVisible(progress >= 1.0F);
                if (game.ads.lastDismissTime + 480000L > System.currentTimeMillis()) {
                    hintButton.setVisible(false);
                }
                if (progress >= 1.0F) {
                    // The strip is 3 percentage points taller than the banner. For example, an 8%
                    // banner on a 1920-pixel screen gives 11%, about 211 pixels.
                    setProgressBarHeight(screenHeight() * (progress + 3.0F) / 100.0F);
                    float rightX = screenWidth() - hintButton.getWidth() * 0.8F;
                    // By wall clock, the hint button sits on the left for the first 60 seconds of
                    // every 120-second cycle and on the right for the rest. It overlaps the
                    // strip's top edge by 20% of its own height.
                    float x = System.currentTimeMillis() % 120000L < 60000L ? -hintButton.getWidth() * 0.2F : rightX;
                    hintButton.setPosition(x, progressBars[0].getHeight() - hintButton.getHeight() * 0.2F);
                }
                return;
            }
        }
        setProgressBarsVisible(false);
        hintButton.setVisible(false);
        game.ads.hide();
    }

    /**
     * Prevents the camera from panning outside the table bounds.
     */
    private void clampCamera() {
        // Keeps the camera centre on the 0..2600 table. A redraw is requested only when a
        // coordinate was actually pulled back.
        boolean vaildOffset = false;
        float maxX = 2600;
        float maxY = 2600;
        float minX = 0;
        float minY = 0;
        if (view.position.x < minX) {
            view.position.x = 0;
            vaildOffset = true;
        }
        if (view.position.x > maxX) {
            view.position.x = maxX;
            vaildOffset = true;
        }
        if (view.position.y < minY) {
            view.position.y = 0;
            vaildOffset = true;
        }
        if (view.position.y > maxY) {
            view.position.y = maxY;
            vaildOffset = true;
        }
        view.update();
        if (vaildOffset) {
            requestRedraw();
        }
    }

    private void animateZoom() {
        // Steps at most every 14 ms, each time covering 1/14 of the remaining distance. For
        // example, from 1.0 toward 1.5 the first step is about 0.036. The animation stops once
        // within 0.01 of the target.
        if (targetZoom <= 0)
            return;
        if (lastZoomTime + 14 > System.currentTimeMillis())
            return;
        requestRedraw();
        lastZoomTime = System.currentTimeMillis();
        float difference = (targetZoom - view.zoom);
        difference /= 14;
        setZoom(view.zoom + difference, false);
        if (Math.abs(view.zoom - targetZoom) < 0.01F) {
            targetZoom = 0f;
            if (zoomAnimating)
                stopZoom();
        }
    }

    @Override
    public void hide() {
    }

    @Override
    public void show() {
        // Counts matches shown, picks the desktop mode and builds the camera, HUD and input chain.
        // configureCamera needs the camera created just above, and updateTimerLabel needs the
        // label made by buildHud.
        game.matchesNow++;
        if (game.platform.getPlatformType() == Platform.DESKTOP) desktop = true;
        lastNudgeTime = System.currentTimeMillis();
        game.board.queueMatchAtlas();
        PhotoSelectScreen.clearPhotoPool();
        view = new OrthographicCamera();
        view.setToOrtho(false);
        progressStarted = false;
        buildHud();
        inputController = new GameInputHandler(game, this);
        // The multiplexer passes each event down the processors in order until one handles it. The
        // game-wide handler comes first, then the HUD stage, then the gesture detector, the touch
        // listener and the input handler.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(game.inputHandler);
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(inputController.gestureDetector);
        multiplexer.addProcessor(inputController.touchListener);
        multiplexer.addProcessor(inputController);
        Gdx.input.setInputProcessor(multiplexer);
        configureCamera();
        updateOriginOffset();
        lastInputTime = System.currentTimeMillis();
        moveTimer = 0;
        updateTimerLabel();
        // The focus sprite covers the 1000-unit board. The glow is 540 units wide and the ring
        // 588.6, each offset so that its centre lands on 1300,1300.
        focusSprite = new Sprite(game.board.photoLightOverlay);
        focusSprite.setPosition(800.0F, 800.0F);
        focusSprite.setSize(1000.0F, 1000.0F);
        glowSprite = new Sprite(game.board.photoLightOverlay);
        glowSprite.setPosition(1030.0F, 1030.0F);
        glowSprite.setSize(540.0F, 540.0F);
        ringSprite = new Sprite(game.board.innerSquare);
        ringSprite.setPosition(1005.7F, 1005.7F);
        ringSprite.setSize(588.60004F, 588.60004F);
        // If scattering is still running, completePuzzle starts the zoom-out later instead.
        if (!game.settings.started)
            startZoomAnimation();
        game.snapper.updateCompletionFlag();
        updateHeaderVisibility();
        stage.setDebugAll(false);
    }

    public void onTouch(float touchX, float touchY, float spanX, float spanY, TouchAction action) {
        // Every call stores the latest touch point and span, which dragPiece reads.
        if (game.settings == null)
            return;
        lastInputTime = System.currentTimeMillis();
        this.touchX = touchX;
        this.touchY = touchY;
        this.touchSpanX = spanX;
        this.touchSpanY = spanY;
        if (action == TouchAction.TOUCH_DOWN) {
            // Quick second touch-down counts as a double tap
            if (AdConfig.isDoubleTapEnabled() && touchDownTime + 200 > System.currentTimeMillis()) {
                game.snapper.autoAssemble();
                requestRedraw();
            }
            this.touchDownTime = System.currentTimeMillis();
            this.touchDownX = touchX;
            this.touchDownY = touchY;
            this.touchDownSpanX = spanX;
            this.touchDownSpanY = spanY;
            grabbedPiece = null;
            // The first hit test's result becomes grabbedPiece only when it is unlocked. The
            // second hit test, with the other flag pair, fills touchedPiece as the fallback for
            // pickUpPiece.
            pressedPiece = game.snapper.findPieceAt(touchX, touchY, true, false, null);
            Piece touched = game.snapper.findPieceAt(touchDownX, touchDownY, false, true, null);
            touchedPiece = touched;
            if (pressedPiece != null && !pressedPiece.locked) {
                grabbedPiece = pressedPiece;
                pressedPiece = null;
            }
            pieceOffsetX = 0;
            pieceOffsetY = 0;
            grabOffsetX = 0;
            grabOffsetY = 0;
            if (touched != null) {
                // The offset is the piece centre minus the touch point. For example, a touch at x
                // 500 on a piece centred at 520 gives +20, so adding it to later touch points
                // keeps the grip.
                pieceOffsetX = -(this.touchDownX - touched.posX);
                pieceOffsetY = -(this.touchDownY - touched.posY);
            }
            Piece piece = grabbedPiece;
            if (piece != null) {
                grabOffsetX = -(touchDownX - piece.posX);
                grabOffsetY = -(touchDownY - piece.posY);
            }
        }
        if (action == TouchAction.TOUCH_UP) {
            this.touchUpTime = System.currentTimeMillis();
            this.touchUpX = touchX;
            this.touchUpY = touchY;
            this.touchUpSpanX = spanX;
            this.touchUpSpanY = spanY;
        }
    }

    public void setZoom(float value, boolean userCalled) {
        // User zooms are ignored while the game-wide zoom lock is set. Every value is clamped to
        // minZoom..maxZoom and the pixel-to-world offsets are refreshed.
        if (userCalled && game.zoomLocked) return;
        requestRedraw();
        if (value > maxZoom) value = maxZoom;
        if (value < minZoom) value = minZoom;
        view.zoom = value;
        view.update();
        updateOriginOffset();
        // A user zoom cancels any zoom animation, and it is recorded in settingsStore only once.
        if (userCalled) {
            userZoomed = true;
            targetZoom = 0;
            zoomAnimating = false;
            if (!game.settingsStore.hasUsedZoomOnMatch()) {
                game.settingsStore.setUsedZoomOnMatch();
            }
        }
    }

    /**
     * Shows the completion overlay, then switches to the done state.
     */
    public void showCompletionOverlay() {
        // paused with lastMoveMillis starts fadeInBlend. The sequence plays the win sound after 1
        // s, fades the trophy in over the next 1 to 2 s and calls finishPause after a total of 4
        // s.
        game.settings.paused = true;
        game.settings.lastMoveMillis = System.currentTimeMillis();

        overlayImage.getColor().a = 0f;
        overlayImage.setVisible(true);

        MatchScreen2 screen = this;
        overlayImage.addAction(Actions.sequence(
                Actions.delay(1.0f),
                Actions.run(() -> screen.showReward()),
                Actions.delay(1.0f),
                Actions.fadeIn(1.0f),
                Actions.delay(1.0f),
                Actions.run(() -> screen.finishPause())
        ));
    }

    public boolean isIdle() {
        // The screen is not idle while a piece is under the current touch, or while the game-wide
        // zoom lock is set.
        if (touchedPiece != null) return false;
        return !game.zoomLocked;
    }

    @Override
    public void onDialogShown() {
        requestRedraw();
    }

    @Override
    public void onDialogHidden() {
        requestRedraw();
    }

    public void resetBoard() {
        // Ends any drag mode and unflags every piece before snapping, so the snap covers all
        // pieces. It then drops the selection, saves the match and may show the help dialog.
        inputController.setMode(InputState.NONE);
        Board board = game.settings.board;
        for (int r = 0; r < board.texture.side; r++) {
            for (int c = 0; c < board.texture.side; c++) {
                board.grid[r][c].flagged = false;
            }
        }
        game.snapper.snapAllPieces(true);
        clearSelection();
        game.matchController.saveMatchByMoves();
        showHelpDialog();
        requestRedraw();
    }

    @Override
    public void resize(int width, int height) {
    }

    /** Moves the dragged piece to the touch point, kept inside the allowed range. */
    public void dragPiece() {
        // Without a selection, the input handler is returned to NONE.
        if (selectedPiece == null) {
            inputController.setMode(InputState.NONE);
            return;
        }
        // The target is the touch plus the stored grip offset, clamped to the range from
        // computeBounds. For example, with maxX 2350, a touch giving x 2400 is held at 2350.
        float x = touchX + dragOffsetX;
        float y = touchY + dragOffsetY;
        float clampedX = Math.min(Math.max(x, minX), maxX);
        float clampedY = Math.min(Math.max(y, minY), maxY);
        game.snapper.setTargetPosition(selectedPiece, clampedX, clampedY, true, false);
        game.snapper.attachPiece(selectedPiece);
    }

    public void pickUpPiece() {
        // grabbedPiece and its offsets are preferred; touchedPiece is used only when no unlocked
        // piece was grabbed. A locked or missing piece leaves the screen with no selection.
        clearSelection();
        Piece piece = grabbedPiece;
        dragOffsetX = grabOffsetX;
        dragOffsetY = grabOffsetY;
        if (piece == null) {
            piece = touchedPiece;
            dragOffsetX = pieceOffsetX;
            dragOffsetY = pieceOffsetY;
        }
        if (piece == null || piece.locked)
            return;
        game.snapper.incrementMoves();
        selectedPiece = piece;
        piece.flagged = true;
        piece.markTouched();
        inputController.setMode(InputState.DRAGGING_PIECE);
        // The piece is raised one above the highest stack order around it. computeBounds runs last
        // because it reads selectedPiece and the flagged group that attachPiece may extend.
        piece.zOrder = game.snapper.maxStackOrder(piece) + 1;
        game.settings.board.invalidate();
        game.snapper.attachPiece(piece);
        computeBounds();
        requestRedraw();
    }

    @Override
    public void dispose() {
        // Frees the stage, the batch and the framebuffer, which show() and the field initialisers
        // created.
        stage.dispose();
        batch.dispose();
        frameBuffer.dispose();
    }

    public void updateHeaderVisibility() {
        timerBar.setVisible(game.settingsStore.isTimerShowing());
    }

    /** Handles a released touch; a short tap on a rotatable board rotates the piece. */
    public boolean releasePiece() {
        // The selection is cleared first, so the released group is painted back into the
        // framebuffer.
        clearSelection();
        requestRedraw();
        Piece piece = grabbedPiece;
        if (piece == null)
            return false;
        if (piece.locked)
            return false;
        piece.markTouched();
        // Without rotation on, the piece is only raised to the top.
        if (!game.settings.board.interlocked) {
            game.snapper.incrementMoves();
            piece.zOrder = game.snapper.maxStackOrder(piece) + 1;
            game.settings.board.invalidate();
            return false;
        }
        // A release counts as a tap when it comes within 300 ms and the span changes by no more
        // than 40, or by no more than 15 once past 60 ms. For example, 50 ms with a change of 20
        // rotates the piece, while 100 ms with 20 does not.
        long duration = touchUpTime - touchDownTime;
        if (duration >= 0 && duration <= 300) {
            int move = (int) Math.max(Math.abs(touchDownSpanX - touchUpSpanX),
                    Math.abs(touchDownSpanY - touchUpSpanY));
            if (move > 40) return false;
            if (duration > 60 && move > 15) return false;
            piece.zOrder = game.snapper.maxStackOrder(piece) + 1;
            game.settings.board.invalidate();
            inputController.setMode(InputState.NONE);
            game.snapper.incrementMoves();
            game.snapper.rotatePiece(piece, false);
            game.snapper.attachPiece(piece);
            // The match-finished check runs only when the rotation leaves the piece upright.
            if (piece.rotation == Rotation.NO_ROTATION) {
                game.matchController.checkMatchFinished();
            }
            game.snapper.snapAllPieces(true);
            return true;
        }
        return false;
    }

    @Override
    public void onSettingsChanged() {
        requestRedraw();
    }

    public boolean isLocked() {
        return false;
    }

    @Override
    public float getHeaderHeight() {
        // The strip's height counts only while the strip is visible; the value is truncated to
        // whole pixels.
        float height = progressBars[0].getHeight();
        return (int) (!progressBars[0].isVisible() ? 0.0F : height);
    }

    /**
     * Resets zoom and camera to board-center.
     */
    public void resetZoomAndCamera() {
        // Only sets the zoom target; animateZoom eases toward it on later frames, whatever
        // zoomAnimating holds.
        targetZoom = computeFitZoom() * 1.16f;
        view.position.x = 1300f;
        view.position.y = 1300f;
        view.update();
    }

    /** Makes the next frames render into the framebuffer again. */
    public void requestRedraw() {
        // render repaints while the countdown is 0 or more and lowers it on each repaint. Setting
        // it to 2 therefore gives three more framebuffer repaints.
        redrawCountdown = 2;
    }

    @Override
    public void resume() {
        try {
            if (game.settings == null)
                return;
            // The repaint, and reopening the menu if it was open, come before the ad logic.
            requestRedraw();
            if (menuPanel != null && menuPanel.isVisible()) {
                menuPanel.showMenu();
            }
            if (game.settings.board.texture.pieceCount < PieceCount.PIECES_0064.pieceCount)
                return;
            // Boards with fewer than 64 pieces skip this step. Otherwise nextInt(100) proceeds
            // when it is at most the threshold: 81 in 100 for frequent users and 31 in 100 for
            // others. The banner reload is posted to the UI thread.
            int threshold = game.settingsStore.isFrequentUser() ? 80 : 30;
            if (random.nextInt(100) > threshold) return;
            MatchScreen2 screen = this;
            game.platform.runOnUiThread(() -> screen.refreshBanner());
        } catch (Exception e) {
            Logger.error("APP_RESUME_MATCH_SCREEN_EXCEPT", e);
        }
    }

    /**
     * Lazily creates the photo panel on first use, then opens it.
     */
    protected void ensurePhotoPanel() {
        // The panel is added to the stage only once and reused on later completions.
        if (photoPanel == null) {
            photoPanel = new ShareDialog(game, this);
            stage.addActor(photoPanel);
        }
        photoPanel.show();
    }

    @Override
    public boolean onBackPressed() {
        // Close an open dialog first
        if (dialog != null && dialog.isVisible()) {
            // Back closes an open dialog first, then the colour picker or the menu, then leaves
            // the photo panel for the photo selection screen; otherwise it opens the menu. Every
            // path returns true, so the event is always consumed.
            dialog.hide();
            dialog.setVisible(false);
            dialog.remove();
            dialog = null;
            return true;
        }
        // Then the menu panel
        if (menuPanel != null && menuPanel.isVisible()) {
            if (menuPanel.hideColorPicker()) return true;
            menuPanel.hideMenu();
            return true;
        }
        // From the photo panel return to the selection screen
        if (photoPanel != null && photoPanel.isVisible()) {
            game.setScreen(ScreenId.SELECT_PHOTOS);
            return true;
        }
        showMenuPanel();
        return true;
    }

    /**
     * Creates the menu panel on first use, then opens it.
     */
    protected void showMenuPanel() {
        // The menu is added to the stage once; later calls only reopen it.
        if (menuPanel == null) {
            menuPanel = new GameMenu(game, this);
            stage.addActor(menuPanel);
        }
        menuPanel.showMenu();
        requestRedraw();
    }

    @Override
    public void pause() {
    }

    /**
     * Cycles the board frame visibility modes.
     */
    protected void cyclePanelState() {
        // Steps to the next enum constant and wraps around, giving TOPMOST, then BOTTOM, then
        // HIDDEN, then TOPMOST again.
        int nextState = panelState.ordinal() + 1;
        nextState = nextState % PanelState.values().length;
        panelState = PanelState.values()[nextState];
        stateChangeTime = System.currentTimeMillis();
        requestRedraw();
    }

    @Override
    public void onLeave() {
    }

    @Override
    public void render(float deltaTime) {
        if (game.settings == null)
            return;
        BoardState settings;
        // Panning, zooming, zoom animation, the pause while the completion overlay plays,
        // scattering, and the first second after a frame-mode change all repaint every frame.
        if (inputController.getMode() == InputState.PANNING_SCREEN //
                || inputController.getMode() == InputState.ZOOMING_SCREEN //
                || zoomAnimating //
                || (settings = game.settings).paused //
                || settings.started //
                || stateChangeTime + 1000 > System.currentTimeMillis()) {
            requestRedraw();
        }
        // The logic updates run before any drawing, so a redraw requested during this frame takes
        // effect in the same frame.
        view.update();
        clampCamera();
        animateZoom();
        checkRatingThreshold();
        updateProgressBar();
        updatePieceAnimation();
        tickTimer(deltaTime);
        flushPendingDrop();
        checkSinglePieceTrigger();
        updateCompletionFlagCheck();
        checkHelpDialog();
        trackMatchStart();
        game.matchController.saveMatchByTime();
        stage.act(deltaTime);
        // Inside the framebuffer the order is: background tiles, board shadow square, bottom-layer
        // sprites, piece shadows, pieces, top-layer sprites, then the completion fade.
        int countdown = redrawCountdown;
        if (countdown >= 0) {
            redrawCountdown = countdown - 1;
            // Table and pieces are rendered into the frame buffer only while a redraw is pending
            frameBuffer.begin();
            drawGrid(batch);
            batch.setProjectionMatrix(view.combined);
            batch.begin();
            drawBackdrop();
            updateBottomFade();
            drawPieces(deltaTime, true);
            drawPieces(deltaTime, false);
            updateTopmostFade();
            fadeInBlend();
            batch.end();
            frameBuffer.end();
        }
        // Render the frame buffer
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
        Gdx.gl.glClear(16384);
        batch.draw(frameRegion, 0f, 0f);
        batch.end();
        // Actively selected piece is rendered on top
        if (selectedPiece != null) {
            batch.setProjectionMatrix(view.combined);
            batch.begin();
            drawSelectedPiece();
            batch.end();
        }
        // The stage is drawn last, so the HUD and dialogs sit above the board and the dragged
        // pieces.
        stage.draw();
        if (AdConfig.isFpsLoggingEnabled()) {
            if (debugOverlay == null)
                debugOverlay = new FPSLogger();
            debugOverlay.log();
        }
    }

    /**
     * The constant order fixes the cycle used by cyclePanelState, and the fade methods check these
     * values.
     */
    public enum PanelState {
        VISIBLE_TOPMOST,
        VISIBLE_BOTTOM,
        HIDDEN
    }
}
