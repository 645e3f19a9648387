/*
 * A Filterable view; ListFilter hands it each filtered item list through updateItems.
 */
package app.friends;

import android.widget.Filterable;

import java.util.List;

public interface FilterableListView<T> extends Filterable {

	void updateItems(List<T> items);
}
