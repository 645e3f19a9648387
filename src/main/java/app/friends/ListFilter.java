/*
 * Filters a list of items by text query, matching against one label per item. The first
 * performFiltering call builds and caches the labels. Each query then keeps labels whose whole
 * text, or any space-separated word, starts with the query, ignoring case. publishResults maps the
 * kept labels back to items from the original list, hands them to the list view and notifies the
 * adapter. The lock guards the cached labels while they are built and copied.
 */
package app.friends;

import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListFilter<T> extends Filter {

	/**
	 * The list given at construction; results are always resolved against it, while items is
	 * replaced by each published result.
	 */
	private List<T> allItems;
	private List<T> items;
	/**
	 * Built once, from items, on the first filter; every later query matches against this same
	 * snapshot.
	 */
	private List<String> labels;
	private BaseAdapter adapter;
	private FilterableListView<T> listView;
	private LabelProvider<T> labeler;
	private CharSequence lastQuery;
	private final Object lock = new Object();

	public ListFilter(List<T> items, BaseAdapter adapter, FilterableListView<T> listView,
			LabelProvider<T> labeler) {
		this.items = items;
		this.allItems = items;
		this.adapter = adapter;
		this.listView = listView;
		this.labeler = labeler;		
	}
	
	/**
	 * For each label, takes the first item in allItems whose label is equal. Two items both
	 * labeled "Ann" therefore resolve to the first one twice. Runs in labels × items comparisons.
	 */
	private List<T> itemsForLabels(List<String> labels) {
		List<T> result = new ArrayList<T>();
		if (labels != null) {
			for (String str : labels) {
				for (T t : allItems) {
					if (labeler.toLabel(t).equals(str)) {
						result.add(t);
						break;
					}
				}
			}
		}
		return result;
	}
	
	private List<String> labelsOf(List<T> items) {
		List<String> result = new ArrayList<String>();
		if (items != null) {
			for (T t : items) {
				result.add(labeler.toLabel(t));
			}
		}
		return result;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		lastQuery = constraint;

		FilterResults flrResult = new FilterResults();

		if (labels == null) {
			synchronized (lock) {
				labels = labelsOf(items);
			}
		}

		// A null or empty query returns a copy of every cached label, so all items come back.
		if ((constraint != null) && (constraint.length() != 0)) {
			// Query and labels are both lowercased with the UK locale. Query "jo" keeps "John
			// Smith" (whole-label prefix) and "Mary Jones" (word prefix), but not "Bjorn".
			String prefixString = constraint.toString().toLowerCase(Locale.UK);

			ArrayList<String> values;
			synchronized (lock) {
				values = new ArrayList<String>(labels);
			}

			final int count = values.size();

			final ArrayList<String> newValues = new ArrayList<String>();

			for (int i = 0; i < count; i++) {
				final String value = values.get(i);
				final String valueText = value.toString().toLowerCase(
						Locale.UK);

				if (valueText.startsWith(prefixString)) {
					newValues.add(value);
				} else {
					// Splits on single spaces only; a label is added at most once thanks to the
					// break.
					final String[] words = valueText.split(" ");

					for (String word : words) {
						if (word.startsWith(prefixString)) {
							newValues.add(value);
							break;
						}
					}
				}
			}

			flrResult.values = newValues;
			flrResult.count = newValues.size();
		} else {
			ArrayList<String> values;
			synchronized (lock) {
				values = new ArrayList<String>(labels);
			}

			flrResult.values = values;
			flrResult.count = values.size();
		}

		return flrResult;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint,
			FilterResults results) {
		// results.values arrives as labels and is replaced by the matching items before anything
		// else reads it.
		results.values = itemsForLabels((List<String>) results.values);
		listView.updateItems((List<T>) results.values);
		items = (List<T>) results.values;
		// A zero count calls notifyDataSetInvalidated instead of notifyDataSetChanged.
		if (results.count > 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyDataSetInvalidated();
		}
	}
}
