/*
 * Immutable snapshot of one saved puzzle that becomes a database row. A state is built either from
 * scratch with create, which fills zeros and empty strings, or from an existing state through
 * withBestTime, which rebuilds it with one value changed; nothing is mutated in place. toParams
 * then turns every field into a named column value, converting the boolean to 1 or 0 and each enum
 * to its constant name.
 */
package app.data;

import app.model.BackgroundTheme;
import app.model.PhotoCategory;
import app.model.PieceCount;
import app.util.ColumnValues;

/**
 * Saved state of one puzzle: grid settings, timing and the per-piece layout
 * strings. Written to the database as a {@link ColumnValues} map by
 * {@link #toParams()}.
 * <p>
 * The per-piece fields ({@link #piecesPosX}, {@link #piecesPosY},
 * {@link #piecesRot}, {@link #piecesLock}, {@link #piecesZOrder}) hold the
 * encoded board layout.
 */
public class PuzzleState {
    public final int             drawingId;
    public final PhotoCategory   drawingTheme;
    public final PieceCount      puzzleSize;
    public final boolean         hasRotation;
    public final int             bestTime;
    public final int             timePlayed;
    public final String          matchToken;
    public final String          piecesPosX;
    public final String          piecesPosY;
    public final String          piecesRot;
    public final String          piecesLock;
    public final String          piecesZOrder;
    public final int             numMovements;
    public final int             interlockSeed;
    public final int             totalIntGroups;
    public final BackgroundTheme desiredBackground;
    public final int             totalSnappedPieces;

    /**
     * The five layout strings follow in the order x, y, rotation, lock, z-order; since they share
     * one type, swapping two arguments still compiles and stores the value under the wrong column.
     */
    public PuzzleState(int drawingId, PhotoCategory drawingTheme, PieceCount puzzleSize,
                       boolean hasRotation, int bestTime, int timePlayed, String matchToken,
                       String posX, String posY, String rot, String lock, String zOrder,
                       int numMovements, int interlockSeed, int totalIntGroups,
                       BackgroundTheme desiredBackground, int totalSnappedPieces) {
        this.drawingId          = drawingId;
        this.drawingTheme       = drawingTheme;
        this.puzzleSize         = puzzleSize;
        this.hasRotation        = hasRotation;
        this.bestTime           = bestTime;
        this.timePlayed         = timePlayed;
        this.matchToken         = matchToken;
        this.piecesPosX         = posX;
        this.piecesPosY         = posY;
        this.piecesRot          = rot;
        this.piecesLock         = lock;
        this.piecesZOrder       = zOrder;
        this.numMovements       = numMovements;
        this.interlockSeed      = interlockSeed;
        this.totalIntGroups     = totalIntGroups;
        // A null background falls back to BKG_01, so toParams can always call name() on it;
        // drawingTheme and puzzleSize get no such default and must be non-null before toParams
        // runs.
        this.desiredBackground  = desiredBackground == null ? BackgroundTheme.BKG_01
                                                            : desiredBackground;
        this.totalSnappedPieces = totalSnappedPieces;
    }

    /** New state with no progress and empty layout strings. */
    public static PuzzleState create(int drawingId, PhotoCategory theme, PieceCount size,
                                     boolean rotate) {
        // Best time, time played, moves, seed, group and snapped counts all start at 0, the token
        // and the five layout strings are empty, and the background is BKG_01.
        return new PuzzleState(drawingId, theme, size, rotate, 0, 0, "",
                               "", "", "", "", "", 0, 0, 0,
                               BackgroundTheme.BKG_01, 0);
    }

    /** Returns {@code src} with only {@code bestTime} replaced — preserves everything else. */
    public static PuzzleState withBestTime(PuzzleState src, int bestTime) {
        // Every other field is passed through from src unchanged, so a field added to the
        // constructor must also be threaded through here or it is lost when the best time is
        // updated.
        return new PuzzleState(src.drawingId, src.drawingTheme, src.puzzleSize,
                               src.hasRotation, bestTime, src.timePlayed, src.matchToken,
                               src.piecesPosX, src.piecesPosY, src.piecesRot,
                               src.piecesLock, src.piecesZOrder,
                               src.numMovements, src.interlockSeed, src.totalIntGroups,
                               src.desiredBackground, src.totalSnappedPieces);
    }

    /**
     * Packs this state into a {@link ColumnValues} map.
     */
    public ColumnValues toParams() {
        // Keys are column names; enums are stored by name(), so renaming a PhotoCategory,
        // PieceCount or BackgroundTheme constant changes the stored text.
        ColumnValues m = new ColumnValues();
        m.putInt("drawing_id",              drawingId);
        m.putString("drawing_theme",        drawingTheme.name());
        m.putString("puzzle_size",          puzzleSize.name());
        // Stored as an int flag: true becomes 1, false becomes 0.
        m.putInt("has_rotation",            hasRotation ? 1 : 0);
        m.putInt("time_played",             timePlayed);
        m.putInt("best_time",               bestTime);
        m.putString("match_token",          matchToken);
        m.putString("pieces_pos_x",         piecesPosX);
        m.putString("pieces_pos_y",         piecesPosY);
        m.putString("pieces_rot",           piecesRot);
        m.putString("pieces_lock",          piecesLock);
        m.putString("pieces_zorder",        piecesZOrder);
        m.putInt("num_movements",           numMovements);
        m.putInt("interlock_seed",          interlockSeed);
        m.putInt("total_int_groups",        totalIntGroups);
        m.putString("desired_background",   desiredBackground.name());
        m.putInt("total_snapped_pieces",    totalSnappedPieces);
        return m;
    }

}
