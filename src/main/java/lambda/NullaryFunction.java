package lambda;

/**
 * A function of no arguments.
 */
public interface NullaryFunction<R> {
}
