/*
 * Immutable description of one catalogue photo: its id, whether it is active, its category and
 * default background, and its title, author name, author link and date-added text as plain
 * strings. Every field is fixed in the constructor, and userCustom is the only one computed rather
 * than copied.
 */
package app.data;

import app.model.BackgroundTheme;
import app.model.PhotoCategory;

/**
 * One photo of the catalogue, stored on every {@link Board}.
 */
public class PuzzleConfig {
    public final boolean         active;
    public final boolean         userCustom;
    public final int             photoId;
    public final PhotoCategory   category;
    public final BackgroundTheme background;
    public final String          title;
    public final String          authorName;
    public final String          authorUrl;
    public final String          dateAdded;

    /**
     * No argument is checked, so a null category simply yields userCustom false.
     */
    public PuzzleConfig(int photoId, boolean active, PhotoCategory category, BackgroundTheme bg,
                        String title, String authorName, String authorUrl, String dateAdded) {
        this.photoId     = photoId;
        this.active      = active;
        // Derived from the category, so it stays consistent with it.
        this.userCustom  = (category == PhotoCategory.USER_CUSTOM);
        this.category    = category;
        this.background  = bg;
        this.title       = title;
        this.authorName  = authorName;
        this.authorUrl   = authorUrl;
        this.dateAdded   = dateAdded;
    }
}
