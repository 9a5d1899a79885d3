package app.model;

/**
 * Kind of touch event received.
 */
public enum TouchAction {

    /** User stopped touching the screen */
    TOUCH_UP,

    /** User started touching the screen */
    TOUCH_DOWN,

    /** Touch position moved */
    TOUCH_MOVE
}
