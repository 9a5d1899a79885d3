package app.data;

import app.model.BackgroundTheme;
import app.model.PhotoCategory;

/**
 * Immutable per-puzzle configuration, stored on every {@link Board}.
 */
public class PuzzleConfig {
    public final boolean         rotated;
    public final boolean         userCustom;
    public final int             pieceCount;
    public final PhotoCategory   puzzleSize;
    public final BackgroundTheme background;
    public final String          themeA;
    public final String          themeB;
    public final String          themeC;
    public final String          themeD;

    public PuzzleConfig(int pieceCount, boolean rotated, PhotoCategory size, BackgroundTheme bg,
                        String themeA, String themeB, String themeC, String themeD) {
        this.pieceCount  = pieceCount;
        this.rotated     = rotated;
        // Derived from the category, so it stays consistent with puzzleSize.
        this.userCustom  = (size == PhotoCategory.USER_CUSTOM);
        this.puzzleSize  = size;
        this.background  = bg;
        this.themeA      = themeA;
        this.themeB      = themeB;
        this.themeC      = themeC;
        this.themeD      = themeD;
    }
}
