package app.api;

/**
 * Parameters of one command to the game's server; sent as JSON.
 */
public abstract class ApiParams {
}
