/*
 * Marks a type as both a Callable and a Function yielding R.
 */
package values;

public interface Holder<R> extends Callable<R>, function.Function<R> {
}
