package app.photo;

import app.model.PieceCount;
import app.model.PhotoCategory;

/**
 * One saved level record, read from and written to a single text line by parse and serialize.
 */
public class SaveEntry {
    public final int levelNumber;
    public final PhotoCategory stage;
    public final boolean enabled;
    public final PieceCount level;
    public final boolean locked;

    public SaveEntry(int levelNumber, PhotoCategory stage, boolean enabled, PieceCount level, boolean locked) {
        this.levelNumber = levelNumber;
        this.stage = stage;
        this.enabled = enabled;
        this.level = level;
        this.locked = locked;
    }

    /**
     * Returns null when the field count is not five or the stage name or piece count has no match;
     * a non-numeric field throws NumberFormatException instead.
     */
    public static SaveEntry parse(String line) {
        // Five fields joined by "xxx": number, stage name, enabled flag, piece count, locked flag.
        String[] parts = line.split("xxx");
        if (parts.length != 5) return null;
        int levelNumber = Integer.parseInt(parts[0]);
        String stageName = parts[1];
        // Any nonzero integer reads as true, so "2" parses but serializes back as "1".
        boolean enabled = Integer.parseInt(parts[2]) != 0;
        int pieceCount = Integer.parseInt(parts[3]);
        boolean locked = Integer.parseInt(parts[4]) != 0;

        PhotoCategory stage = PhotoCategory.fromName(stageName);
        if (stage == null) return null;
        PieceCount level = PieceCount.fromPieceCount(pieceCount);
        if (level == null) return null;

        return new SaveEntry(levelNumber, stage, enabled, level, locked);
    }

    public String serialize() {
        String levelPart = levelNumber + "";
        String stagePart = stage.name();
        String enabledPart = enabled ? "1" : "0";
        String levelPartStr = level.pieceCount + "";
        String lockedPart = locked ? "1" : "0";
        // The field order must match parse, and the stage name is written as-is, so a name
        // containing "xxx" would not parse back.
        return levelPart + "xxx" + stagePart + "xxx" + enabledPart + "xxx" + levelPartStr + "xxx" + lockedPart;
    }
}
