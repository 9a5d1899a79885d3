package app.data;

import app.model.PieceCount;

/**
 * What the photo lists show for one photo at one piece count and rotation: the best time, whether a match is saved and how many pieces it has placed.
 */
public class ToastData {
    /**
     * The only field that can change after construction; the others are final.
     */
    public int elapsedTime;
    public final boolean hasSavedGame;
    public final int drawingId;
    public final PieceCount puzzleSize;
    public final boolean hasRotation;
    public final int placedPieces;

    /**
     * drawingId is the photo, and puzzleSize and hasRotation pick which of its results this is.
     */
    public ToastData(int elapsedTime, boolean hasSavedGame, int drawingId, PieceCount puzzleSize, boolean hasRotation, int placedPieces) {
        this.elapsedTime = elapsedTime;
        this.hasSavedGame = hasSavedGame;
        this.drawingId = drawingId;
        this.puzzleSize = puzzleSize;
        this.hasRotation = hasRotation;
        this.placedPieces = placedPieces;
    }
}
