/*
 * Languages the app can offer, each with a display name, an enabled flag and the ScriptType used
 * to render it. matchesLocale maps a system locale string onto a constant, and fromName restores a
 * stored constant name only if that language is enabled.
 */
package app.model;

public enum Language {

    EN("English", true, ScriptType.LATIN),

    PT("Português", true, ScriptType.LATIN),

    DE("Deutsch", true, ScriptType.LATIN),

    FR("Français", true, ScriptType.LATIN),

    ES("Español", true, ScriptType.LATIN),

    NL("Dutch", true, ScriptType.LATIN),

    IT("Italian", true, ScriptType.LATIN),

    RU("Russian", true, ScriptType.RUSSIAN),

    EL("Greek", true, ScriptType.GREEK),

    JA("Japanese", true, ScriptType.JAPANESE),

    KO("Korean", true, ScriptType.KOREAN),

    SV("Swedish", true, ScriptType.LATIN),

    ZH_SIMPLIFIED("Chinese Simplified", true, ScriptType.CHINESE_SIMPLIFIED),

    ZH_TRADITIONAL("Chinese Traditional", true, ScriptType.CHINESE_TRADITIONAL),

    ID("Indonesian", true, ScriptType.LATIN),

    PL("Polish", true, ScriptType.POLISH),

    TR("Turkish", true, ScriptType.TURKISH),

    UK("Ukranian", true, ScriptType.UKRANIAN),

    CS("Czech", true, ScriptType.CZECH);

    Language(String displayName, boolean enabled, ScriptType script) {
        this.displayName = displayName;
        this.enabled = enabled;
        this.script = script;
    }

    public final String displayName;

    /** Whether the language can be selected */
    public final boolean enabled;

    /** Which script should be used for this language */
    public final ScriptType script;

    /**
     * Whether a system locale matches this language
     */
    public boolean matchesLocale(String locale) {
        String name;
        try {
            // Null or one-character locales never match; any exception below is printed and also
            // gives false.
            if (locale == null || locale.length() < 2)
                return false;

            name = name();

            // exact match
            if (name.equalsIgnoreCase(locale))
                return true;

            // on most two letter languages the beggining will work
            if (name.length() == 2) {
                // Two-letter constants compare only the first two locale characters, so EN matches
                // "en_US" and ID matches "in_ID" through the extra IN case.
                if (locale.length() > 2)
                    locale = locale.substring(0, 2);

                if (name.equalsIgnoreCase(locale))
                    return true;

                // Indonesian may also be reported as IN
                if (this == ID && "IN".equalsIgnoreCase(locale))
                    return true;

                return false;
            }

            // some languages also include the region - just check partial followed by
            // complete
            String partialLocale = locale;
            // Only ZH_SIMPLIFIED and ZH_TRADITIONAL reach here; both require the locale to start
            // with "zh" and then decide by region or script tags.
            if (locale.length() > 2)
                partialLocale = locale.substring(0, 2);

            String partialName = name.substring(0, 2);
            // few cases need to specially match

            if (this == ZH_SIMPLIFIED) {
                // "zh_CN" and "zh-Hans-SG" match here, while a plain "zh" does not.
                return partialName.equalsIgnoreCase(partialLocale)
                        && (locale.toUpperCase().contains("CN") || (locale.toUpperCase().contains("HANS")));
            }

            // TW or Hant tags win first; otherwise CN or Hans rule the locale out, and a bare "zh"
            // or another region such as "zh_HK" falls through to true.
            if (this == ZH_TRADITIONAL) {
                if (partialName.equalsIgnoreCase(partialLocale)) {
                    if (locale.toUpperCase().contains("TW") || (locale.toUpperCase().contains("HANT")))
                        return true;

                    if (locale.toUpperCase().contains("TW") || locale.toUpperCase().contains("CN")
                            || locale.toUpperCase().contains("HANS"))
                        return false;

                    if (locale.toUpperCase().contains("HANT"))
                        return false;

                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fallback language, English.
     */
    public static Language getDefault() {
        return EN;
    }

    /**
     * Case-sensitive name match restricted to enabled languages; returns null for unknown or
     * disabled names.
     */
    public static Language fromName(String name) {
        for (Language language : Language.values()) {
            if (language.enabled && language.name().equals(name))
                return language;
        }
        return null;
    }
}
