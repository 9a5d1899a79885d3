package app.model;

/** Enum which states each of the loading steps that can happen */
public enum LoadingStep {

    /**
     * Steps of a match load; the order shown is declaration order, not run order.
     */
    WILL_START,

    LOAD_BIG_PHOTO_ALREADY_LOADED,

    LOAD_INTERLOCKS_SYNCHRONOUS,

    WILL_START_LOADING_PIECES,

    WAIT_THREAD_LOADING_PIECES_BLOCK,

    FINISHED,

    WILL_START_NEXT_PIECE_BLOCK
}
