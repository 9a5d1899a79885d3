/*
 * Platforms the app runs on: Android, desktop and iOS.
 */
package app.model;

public enum Platform {

    ANDROID,

    DESKTOP,

    IOS
}
