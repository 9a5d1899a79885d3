package function;

/**
 * A function giving a result of type R.
 */
public interface Function<R> {
}
