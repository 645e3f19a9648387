/*
 * Turns an item into the text label that ListFilter matches and resolves.
 */
package app.friends;

public interface LabelProvider<T> {
	String toLabel(T item);
}
