package values;

/**
 * A value that can be read without arguments.
 *
 * @param <V> type of the value
 */
public interface Source<V> extends Value<V>, lambda.NullaryFunction<V> {
    /**
     * Returns the current value.
     */
    V get();
}
