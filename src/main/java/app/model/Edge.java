package app.model;

/**
 * The edges of a piece, each with a color and an index.
 */
public enum Edge {
    /**
     * Colors are packed as RGBA, with alpha in the low byte; index runs 0 to 3 in declaration
     * order.
     */
    TOP(0xFF8800FF, 0),
    BOTTOM(0xFFFF88FF, 1),
    LEFT(0x88FF00FF, 2),
    RIGHT(0x0088FFFF, 3);

    private Edge(int color, int index) {
        this.color = color;
        this.index = index;
    }

    /** Color associated with the edge */
    public final int color;

    /** Return the unique index of the current edge */
    public final int index;
}
