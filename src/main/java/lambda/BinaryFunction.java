package lambda;

/**
 * A function of two arguments.
 */
public interface BinaryFunction<A, B, R> {
}
