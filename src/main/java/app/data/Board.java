package app.data;

import app.model.PhotoCategory;
import app.model.PieceCount;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collection of {@link Piece} for a single jigsaw puzzle.
 *
 * <p>{@link #pieceList} holds every piece of {@link #grid} in a flat list that
 * {@link #getSortedPieces()} keeps sorted by z-order.
 */
public class Board {
    public final boolean wrap;
    public final boolean interlocked;
    public final int     size;
    public final int     rows;
    public final int     columns;
    public final float   pieceWidth;
    public final float   pieceHeight;
    public final Piece[][]    grid;
    public final PieceCount texture;
    public final PhotoCategory          puzzleSize;
    public final PuzzleConfig            config;

    private final List<Piece> pieceList  = new ArrayList<>();
    private boolean              needsSort  = true;

    public Board(PieceCount texture, Piece[][] grid, int size, boolean wrapEdges, boolean union,
                 int rows, int columns, PhotoCategory puzzleSize, PuzzleConfig config) {
        this.texture   = texture;
        this.grid      = grid;
        this.size      = size;
        this.wrap      = wrapEdges;
        this.interlocked = union;
        this.rows      = rows;
        this.columns      = columns;
        // Widths are in a 1000-unit space, e.g. side 10 gives 100 wide.
        pieceWidth     = 1000.0F / texture.side;
        // Height is width times 1.6216216, so 100 wide gives about 162.2 high.
        pieceHeight    = pieceWidth * 1.6216216F;
        this.puzzleSize= puzzleSize;
        this.config    = config;

        for (int i = 0; i < grid.length; i++) {
            // Uses grid[0].length for every row, so the grid must be rectangular.
            for (int j = 0; j < grid[0].length; j++) pieceList.add(grid[i][j]);
        }
        needsSort = true;
    }


    /**
     * Sorts ascending by {@link Piece#zOrder} so {@link #getSortedPieces()} returns pieces bottom→top.
     */
    private static int compareByZOrder(Piece a, Piece b) {
        // Subtraction comparator; fine while z-orders stay far from int overflow.
        return a.zOrder - b.zOrder;
    }

    /**
     * Returns the {@link Piece} at {@code (row, col)}, or {@code null} if the coordinate is outside the grid bounds.
     */
    public Piece pieceAt(int row, int col) {
        // Bounds use texture.side, not rows or columns.
        if (row < 0 || col < 0 || row >= texture.side || col >= texture.side) return null;
        return grid[row][col];
    }

    public Piece pieceAtIndex(int idx) {
        // Row-major index, e.g. side 5 and index 7 gives (1, 2).
        return pieceAt(idx / texture.side, idx % texture.side);
    }
    // ── Access ───────────────────────────────────────────────────────────────

    /**
     * Returns the piece list sorted by z-order; it is re-sorted only after
     * {@link #invalidate()}.
     */
    public List<Piece> getSortedPieces() {
        if (needsSort) {
            needsSort = false;
            // The returned list is the internal one, so callers see later re-sorts and can change
            // it directly.
            Collections.sort(pieceList, Board::compareByZOrder);
        }
        return pieceList;
    }

    /**
     * Signal that {@link #pieceList} needs a re-sort on next access.
     */
    public void invalidate() { needsSort = true; }

}
