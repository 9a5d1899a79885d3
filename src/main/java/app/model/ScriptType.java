/*
 * Writing systems that a Language names as the script for its text.
 */
package app.model;

/**
 * Script used by a language
 */
public enum ScriptType {

    LATIN,
    RUSSIAN,
    GREEK,
    JAPANESE,
    KOREAN,
    CHINESE_SIMPLIFIED,
    POLISH,
    TURKISH,
    UKRANIAN,
    CZECH,
    ARABIC,
    DEVANAGARI_HINDI,
    CHINESE_TRADITIONAL
}
