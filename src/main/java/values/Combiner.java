/*
 * Combines a left input of type D and a right input of type E into one V.
 */
package values;

import lambda.BinaryFunction;

public interface Combiner<D, E, V> extends Value<V>, BinaryFunction<D, E, V> {
    Pair<D, E, V> asPair();
    V combine(D left, E right);

    interface Pair<D, E, V> extends Holder, BinaryFunction<D, E, V> {}
}
