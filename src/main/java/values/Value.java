/*
 * Marks a Callable as a value of type V, adding no members.
 */
package values;

public interface Value<V> extends Callable<V> {

}
