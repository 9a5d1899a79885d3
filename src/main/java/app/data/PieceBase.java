package app.data;

/**
 * Common base of the piece sprite and the rotated mask views.
 */
public abstract class PieceBase {
}
