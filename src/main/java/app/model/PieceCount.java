package app.model;

/**
 * Puzzle sizes, given by the number of pieces on each side.
 */
public enum PieceCount {
    /**
     * Constant names give the total padded to four digits, for example 17x17 = 289 as PIECES_0289.
     */
    PIECES_0016(4), // 4x4
    PIECES_0025(5), // 5x5
    PIECES_0064(8), // 8x8
    PIECES_0144(12), // 12x12
    PIECES_0289(17), // 17x17
    PIECES_0625(25), // 25x25
    PIECES_1024(32), // 32x32
    PIECES_1296(36), // 36x36
    PIECES_1600(40), // 40x40
    PIECES_1936(44); // 44x44

    private PieceCount(int side) {
        this.side = side;
        // pieceCount is side squared; dimension and side hold the same value.
        this.pieceCount = side * side;
        this.dimension = side;
    }

    /** Return the pieces count enum according to a string name */
    public static PieceCount fromName(String name) {
        for (PieceCount pieceCount : PieceCount.values()) {
            if (pieceCount.name().equals(name))
                return pieceCount;
        }
        return null;
    }

    /**
     * Return the pieces count enum according to a passed number of pieces (e.g.
     * 16, 25, ...)
     */
    public static PieceCount fromPieceCount(int pieceCount) {
        // Only exact squares in this list match: 16 gives PIECES_0016, and 20 gives null.
        for (PieceCount piece : PieceCount.values()) {
            if (piece.pieceCount == pieceCount)
                return piece;
        }
        return null;
    }

    /**
     * Total number of pieces in a jigsaw with this configuration (4x4 - 16 pieces,
     * 5x5- 25 pieces) etc
     */
    public final int pieceCount;

    /** Number of rows and columns of the puzzle grid */
    public final int dimension;

    public final int side;
}
