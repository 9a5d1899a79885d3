package app.util;

import app.model.Edge;
import app.model.Language;
import app.model.PieceCount;
import app.model.Rotation;

/**
 * Fixed tables of the match and of the privacy pages.
 */
public final class RotationTable {

    private RotationTable() {
    }

    /**
     * [rotation][board edge]: the piece's own edge that faces that side of the board once the piece
     * is turned clockwise by the rotation.
     */
    public static final Edge[][] rotatedEdges = new Edge[Rotation.values().length][];

    static {
        Edge[] turn = {Edge.TOP, Edge.RIGHT, Edge.BOTTOM, Edge.LEFT};
        for (Rotation rotation : Rotation.values()) {
            rotatedEdges[rotation.ordinal()] = new Edge[Edge.values().length];
            for (int i = 0; i < turn.length; i++) {
                // Adding 4 keeps the left side non-negative while index is at most 3. For example,
                // with index 1 and board edge RIGHT (i = 1), the result is turn[0] = TOP: a
                // quarter turn clockwise brings the piece's top to the right.
                rotatedEdges[rotation.ordinal()][turn[i].ordinal()] = turn[(i - rotation.index + 4) % 4];
            }
        }
    }

    /** Languages that have a privacy page of their own. */
    public static final Language[] languages = Language.values();

    /** Boards above this size draw their pieces without shadows. */
    public static final PieceCount pieceLimit = PieceCount.PIECES_0625;
}
