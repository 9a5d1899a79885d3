/*
 * Marks an Element that can give a text label through getLabel.
 */
package values;

public interface Labeled<T> extends Element {
    public String getLabel();
}
