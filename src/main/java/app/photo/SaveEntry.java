package app.photo;

import app.model.PieceCount;
import app.model.PhotoCategory;

/**
 * One last-played puzzle: photo id, category, custom flag, piece count and rotation flag, read
 * from and written to a single text line by parse and serialize.
 */
public class SaveEntry {
    public final int photoId;
    public final PhotoCategory category;
    public final boolean custom;
    public final PieceCount pieceCount;
    public final boolean rotation;

    public SaveEntry(int photoId, PhotoCategory category, boolean custom, PieceCount pieceCount, boolean rotation) {
        this.photoId = photoId;
        this.category = category;
        this.custom = custom;
        this.pieceCount = pieceCount;
        this.rotation = rotation;
    }

    /**
     * Returns null when the field count is not five or the category name or piece count has no match;
     * a non-numeric field throws NumberFormatException instead.
     */
    public static SaveEntry parse(String line) {
        // Five fields joined by "xxx": photo id, category name, custom flag, piece count, rotation flag.
        String[] parts = line.split("xxx");
        if (parts.length != 5) return null;
        int photoId = Integer.parseInt(parts[0]);
        String categoryName = parts[1];
        // Any nonzero integer reads as true, so "2" parses but serializes back as "1".
        boolean custom = Integer.parseInt(parts[2]) != 0;
        int count = Integer.parseInt(parts[3]);
        boolean rotation = Integer.parseInt(parts[4]) != 0;

        PhotoCategory category = PhotoCategory.fromName(categoryName);
        if (category == null) return null;
        PieceCount pieceCount = PieceCount.fromPieceCount(count);
        if (pieceCount == null) return null;

        return new SaveEntry(photoId, category, custom, pieceCount, rotation);
    }

    public String serialize() {
        String idPart = photoId + "";
        String categoryPart = category.name();
        String customPart = custom ? "1" : "0";
        String countPart = pieceCount.pieceCount + "";
        String rotationPart = rotation ? "1" : "0";
        // The field order must match parse, and the category name is written as-is, so a name
        // containing "xxx" would not parse back.
        return idPart + "xxx" + categoryPart + "xxx" + customPart + "xxx" + countPart + "xxx" + rotationPart;
    }
}
