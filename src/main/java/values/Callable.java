package values;

/**
 * Anything that can be called for a result of type R.
 */
public interface Callable<R> {
}
