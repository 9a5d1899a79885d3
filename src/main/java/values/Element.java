package values;

/**
 * An element that values describe.
 */
public interface Element {
}
