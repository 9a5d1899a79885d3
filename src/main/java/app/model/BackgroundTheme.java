/*
 * Fixed background colors, each stored as float RGB channels, a six-digit hex string and a libGDX
 * Color, all derived from one packed int.
 */
package app.model;

import com.badlogic.gdx.graphics.Color;

public enum BackgroundTheme {

    BKG_01(-2361636),

    BKG_02(-10446738),

    BKG_03(-16751068),

    BKG_04(-196800),

    BKG_05(-2857113),

    BKG_06(-9763063),

    BKG_07(-196648),

    BKG_08(-11250496),

    BKG_09(-16773016);

    private BackgroundTheme(int rgbColor) {

        // The masks drop the alpha byte; for 0x00FF8000, red is 255 (1.0), green 128 (about 0.502)
        // and blue 0.
        int _red = (rgbColor & 0xFF0000) >> 16;
        int _green = (rgbColor & 0xFF00) >> 8;
        int _blue = rgbColor & 0xFF;

        this.red = _red / 255.0f;
        this.green = _green / 255.0f;
        this.blue = _blue / 255.0f;

        /*
         * Hex string of the RGB part only (alpha ignored), zero-padded to six digits.
         */
        String style = Integer.toHexString(rgbColor & 0x00FFFFFF);
        // Pads with leading zeros so small values still give six digits, e.g. 0xABC becomes
        // "000abc".
        while (style.length() < 6)
            style = "0" + style;
        this.hex = style;
        this.color = Color.valueOf(hex);
    }

    /**
     * Exact, case-sensitive match on the constant name; returns null when none matches.
     */
    public static BackgroundTheme findByName(String name) {
        for (BackgroundTheme theme : BackgroundTheme.values()) {
            if (theme.name().equals(name))
                return theme;
        }
        return null;
    }

    public final float red;

    public final float green;

    public final float blue;

    public final String hex;

    public final Color color;
}
