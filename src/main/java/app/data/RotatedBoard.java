/*
 * Reads pixels of a square libGDX Pixmap through a rotation and an optional mirror, so callers can
 * address it in rotated coordinates. The constructor derives the starting side from the parity of
 * index, turns the step from that side to direction into 0, 90, 180 or 270 degrees, and records
 * whether direction is vertical; pieceAt then mirrors the requested coordinate, rotates it and
 * fetches that pixel.
 */
package app.data;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.Gdx;
import app.model.Edge;

/**
 * A view of a {@link Pixmap}, rotated from the side given by
 * {@code index} toward {@code direction} and optionally mirrored.
 */
public class RotatedBoard extends PieceBase {

    public final Pixmap grid;
    public final int         index;
    private final int         size;
    private final int           degrees;
    private final boolean     vertical;
    public final boolean       mirrored;
    private final Edge rotationSide;
    public final Edge       direction;

    public RotatedBoard(Pixmap grid, int index, Edge direction, boolean mirrored) {
        this.grid = grid;
        this.index = index;
        // Only the width is read, so the pixmap is taken to be square; the same size bounds both
        // axes in pieceAt.
        size             = grid.getWidth();
        rotationSide             = sideOf(index);
        this.direction             = direction;
        this.mirrored    = mirrored;
        degrees          = degreesBetween(rotationSide, direction);
        vertical         = direction == Edge.BOTTOM || direction == Edge.TOP;
    }

    /**
     * Since sideOf only yields LEFT or RIGHT, the constructor reaches just those branches; for
     * example LEFT to TOP gives 90 and RIGHT to TOP gives 270, while equal sides or a null
     * direction give 0.
     */
    private int degreesBetween(Edge from, Edge to) {
        if (from == to || from == null || to == null) return 0;

        switch (from) {
            case TOP:
                Gdx.app.log(getClass().getSimpleName(), "getDegreeFromToDir: ERROR - TOP");
                return -999;
            case BOTTOM:
                Gdx.app.log(getClass().getSimpleName(), "getDegreeFromToDir: ERROR - BOTTOM");
                return -999;

            case LEFT:
                switch (to) {
                    case TOP:
                        return 90;
                    case BOTTOM:
                        return 270;
                    case LEFT:
                        return 0;
                    case RIGHT:
                        return 180;
                }
                break;

            case RIGHT:
                switch (to) {
                    case TOP:
                        return 270;
                    case BOTTOM:
                        return 90;
                    case LEFT:
                        return 180;
                    case RIGHT:
                        return 0;
                }
                break;

        }

        Gdx.app.log(getClass().getSimpleName(), "getDegreeFromToDir:  Unreachable?? " + from + " / " + to);

        return 0;
    }

    /**
     * Even index gives LEFT and odd gives RIGHT; a negative odd index has remainder -1 and also
     * gives RIGHT.
     */
    public static Edge sideOf(int index) {
        return index % 2 == 0 ? Edge.LEFT : Edge.RIGHT;
    }

    public int pieceAt(int row, int col) {
        if (mirrored) {
            if (vertical) {
                row = size - row - 1;
            } else {
                col = size - col - 1;
            }
        }
        int r, c;
        // With size 4 and 90 degrees, row 0 col 1 maps to r 1, c 3; 270 is handled by the default
        // branch.
        switch (degrees) {
            case 0:
                r = row;
                c = col;
                break;

            case 90:
                r = col;
                c = size - row - 1;
                break;

            case 180:
                r = size - row - 1;
                c = size - col - 1;
                break;

            default:
                r = size - col - 1;
                c = row;
        }

        return grid.getPixel(r, c);
    }

}
