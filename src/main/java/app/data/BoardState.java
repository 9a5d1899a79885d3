package app.data;

import app.model.BackgroundTheme;
import app.model.LoadingStep;
import app.util.ActorUtils;

/**
 * Per-session state for one open puzzle: counters, timing, the chosen
 * background, the play state, and the {@link Board} being played.
 */
public class BoardState {

    // ── Scoring ──────────────────────────────────────────────
    public int     elapsedSeconds = 0;
    public boolean solved      = false;
    public int     finalTime   = 0;
    public int     moves       = 0;
    public BackgroundTheme background = BackgroundTheme.BKG_01;

    // ── Timing ───────────────────────────────────────────────
    public long      startTimeMillis = 0L;
    public LoadingStep playState = LoadingStep.WILL_START;

    public int loadedPieces = 0;

    public int lastPlacedIndex = -1;

    public boolean started  = false;

    public boolean paused   = false;

    public long    lastMoveMillis = 0L;

    public boolean finished  = false;

    public boolean animating = true;

    /** Latched by {@link #checkSolved()}. */
    public boolean completed = false;

    public boolean dirty       = false;

    /** Time at which {@link #checkSolved()} latched {@link #completed}. */
    public long    savedAtMillis    = 0L;

    /** Set once the last missing piece has been placed below the board. */
    public boolean onePieceModeActive = false;

    public int pieceTop    = (-1);
    public int pieceBottom = (-1);
    public int pieceLeft   = (-1);
    public int pieceRight  = (-1);

    // ── Identity & config ────────────────────────────────────
    public final int    id;
    public final Board  board;
    public final String name;

    public boolean hasPreset;

    /** Cached locked count; -1 = dirty. */
    private int cachedCount = (-1);

    public BoardState(int id, Board board, String name, boolean hasPreset) {
        this.id        = id;
        this.board     = board;
        this.name      = name;
        this.hasPreset = hasPreset;
        if (hasPreset) {
            // A preset board counts as already started, with lastPlacedIndex at 0 instead of -1.
            lastPlacedIndex = 0;
            started = true;
        }
    }

    // ── Per-piece state encoding ────────────────────────────────────────────

    /**
     * Encodes each piece's flags as one 2-digit entry, row-major:
     * {@code hovered 1 + moving 2 + snapped 4 + selected 8}.
     */
    public String encodeBonds() {
        // n entries of 2 digits each, so the builder is sized to 2n characters.
        final int n = board.texture.pieceCount;
        StringBuilder sb = new StringBuilder(n * 2);
        // Row-major over side × side; assumes grid is at least side in both dimensions.
        for (int r = 0; r < board.texture.side; r++) {
            for (int c = 0; c < board.texture.side; c++) {
                Piece bp = board.grid[r][c];
                // Bit-style sum in 0..15, e.g. moving and selected gives 2 + 8 = 10, written "10".
                int state = (bp.hovered ? 1 : 0) + (bp.moving ? 2 : 0) + (bp.snapped ? 4 : 0) + (bp.selected ? 8 : 0);
                sb.append(ActorUtils.padNumber(2, state));
            }
        }
        return sb.toString();
    }


    /**
     * Encodes each piece's position as one 3-digit entry, row-major: the
     * position in thousandths of 2600, clamped to 0..999.
     *
     * @param isX when {@code true}, {@link Piece#posX} is used; otherwise {@link Piece#posY}.
     */
    public String encodePositions(boolean isX){
        int n = board.texture.pieceCount;
        StringBuilder sb = new StringBuilder(n * 3);
        for (int r = 0; r < board.texture.side; r++) {
            for (int c = 0; c < board.texture.side; c++) {
                Piece bp = board.grid[r][c];
                // Divides by 2600, so a position of 1300 becomes 0.5 and is written as "500".
                float pos = ((isX ? bp.posX : bp.posY) / 2600.0F);
                // The cast truncates toward zero, so 2.6 units and below map to 0.
                int raw = (int)(pos * 1000f);
                // Clamping keeps every entry at exactly 3 digits; off-board positions collapse to
                // 0 or 999 and are not recoverable.
                if (raw < 0) {
                    raw = 0;
                }
                if (raw > 999) {
                    raw = 999;
                }
                sb.append(ActorUtils.padNumber(3, raw));
            }
        }

        return sb.toString();

    }

    /** Encodes each piece's rotation index, row-major. */
    public String encodeRotations() {
        // One character per piece, assuming each rotation index is a single digit.
        StringBuilder sb = new StringBuilder(board.texture.pieceCount);
        for (int r = 0; r < board.texture.side; r++) {
            for (int c = 0; c < board.texture.side; c++) {
                sb.append(board.grid[r][c].rotation.index);
            }
        }
        return sb.toString();
    }

    /** Encodes each piece's z-order as one 3-digit entry clamped to 0..999, row-major. */
    public String encodeZOrders() {
        int n = board.texture.pieceCount;
        StringBuilder sb = new StringBuilder(n * 3);
        for (int r = 0; r < board.texture.side; r++) {
            for (int c = 0; c < board.texture.side; c++) {
                Piece bp = board.grid[r][c];
                int z = bp.zOrder;
                // Clamped to 0..999 so each entry is exactly 3 digits; z-orders above 999 all read
                // back as 999.
                int raw = z;
                if (raw > 999) {
                    raw = 999;
                }
                if (raw < 0) {
                    raw = 0;
                }
                sb.append(ActorUtils.padNumber(3, raw));
            }
        }
        return sb.toString();
    }

    /**
     * Number of locked pieces; walks the grid only when the cache was
     * cleared by {@link #invalidateCount()}.
     */
    public int countLocked() {
        // A negative cache means dirty; callers must call invalidateCount() after changing any
        // lock flag or the stale count is returned.
        if (cachedCount < 0) {
            cachedCount = 0;
            for (int r = 0; r < board.texture.side; r++) for (int c = 0; c < board.texture.side; c++)
                if (board.grid[r][c].locked) cachedCount++;
        }
        return cachedCount;
    }

    /**
     * Latches {@link #completed} once the locked count reaches the piece count
     * minus one, and records the time.
     */
    public void checkSolved() {
        // Once latched, completed stays true and savedAtMillis keeps the first time.
        if (completed) return;
        int locked = countLocked();
        int total  = board.texture.pieceCount;
        // True when exactly pieceCount - 1 pieces are locked; e.g. 100 pieces needs 99 locked.
        completed = (locked == total - 1);
        if (completed) savedAtMillis = System.currentTimeMillis();
    }

    /** Clears the cached locked count. */
    public void invalidateCount() { cachedCount = (-1); }

}
