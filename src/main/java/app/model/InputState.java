package app.model;

/**
 * This enum is used to store the current touch state.
 */
public enum InputState {

    /**
     * No touch is in progress.
     */
    NONE,

    /** User is panning the screen */
    PANNING_SCREEN,

    /** User is dragging a piece */
    DRAGGING_PIECE,

    /** User is pinching and zooming on the screen */
    ZOOMING_SCREEN
}
