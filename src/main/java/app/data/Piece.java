package app.data;

import app.model.Edge;
import app.model.Rotation;
import app.util.RotationTable;

/**
 * One jigsaw piece: its edge values ({@link #top} etc.), male-edge flags,
 * grid position ({@link #row} / {@link #column}) and its current state on the
 * board. Aggregated into a {@link Board}.
 */
public class Piece {

    public final int top;
    public final int bottom;
    public final int left;
    public final int right;

    public final boolean hasMaleTop;
    public final boolean hasMaleBottom;
    public final boolean hasMaleLeft;
    public final boolean hasMaleRight;

    public final int row;
    public final int column;

    public boolean locked   = false;
    public boolean hovered  = false;
    public boolean moving   = false;
    public boolean snapped  = false;
    public boolean selected = false;

    public boolean   visible        = false;
    public long      lastTouchMillis = 0L;

    public float posX = 0;
    public float posY = 0;
    public Rotation rotation = Rotation.NO_ROTATION;
    /**
     * Starts at 1; ordering in Board uses this value.
     */
    public int              zOrder   = 1;
    public int              gridX;
    public int              gridY;
    public Rotation  startRotation = Rotation.NO_ROTATION;
    public float speed            = 0f;

    public PieceSprite group          = null;
    /** Set to the current time by {@link #markTouched()}. */
    public long      lockedAtMillis = -999999L;
    public boolean             flagged        = false;

    public Piece(int top, int bottom, int left, int right,
                 boolean hasMaleTop, boolean hasMaleBottom, boolean hasMaleLeft, boolean hasMaleRight,
                 int row, int col) {
        this.top           = top;
        this.bottom        = bottom;
        this.left          = left;
        this.right         = right;
        this.hasMaleTop    = hasMaleTop;
        this.hasMaleBottom = hasMaleBottom;
        this.hasMaleLeft   = hasMaleLeft;
        this.hasMaleRight  = hasMaleRight;
        this.row           = row;
        this.column           = col;
    }

    // ── Geometry queries ──────────────────────────────────────────────────────

    /**
     * Looks up which of the piece's own edges faces {@code edge} under the
     * current rotation; that edge is male when its value is even and above 2.
     */
    public boolean isMaleToward(Edge edge) {
        int id;
        // Maps the board-facing edge through the current rotation to the piece's own edge.
        switch (RotationTable.rotatedEdges[rotation.ordinal()][edge.ordinal()]) {
            case TOP:     id = top;    break;
            case BOTTOM:  id = bottom; break;
            case LEFT:    id = left;   break;
            case RIGHT:   id = right;  break;
            default:
                throw new RuntimeException("getIsMaleInterlockToDirection: unreachable code: dir["
                                           + edge + "]   rot[" + rotation + "]");
        }
        // Values 0..2 are never male; above that, even values are male and odd ones are not, e.g.
        // 4 is male, 5 is not.
        if (id <= 2) return false;
        return (id % 2 == 0) ? true : false;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * @return {@code "piece<row>x<col>"}.
     */
    public String spriteKey() { return "piece" + row + "x" + column; }

    public boolean isBusy() {
        // True while any interaction flag is set; locked and visible are not counted.
        return selected || moving || snapped || hovered;
    }

    public void markTouched() {
        lockedAtMillis = System.currentTimeMillis();
    }
}
