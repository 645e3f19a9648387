/*
 * Feeds the four entries of the sort order grid: like, comment, play and new, each with a text and
 * an icon. getView fills each row and also records that position's order code in selections.
 * getSelection reads the code back when an entry is tapped.
 */
package app.selrovex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueTextView;

public class OrderItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Order codes by position, set by getView: 1 to 4 for positions 0 to 3. A slot stays 0 until
	 * its row has been built, and only the first four of the eight slots are ever written.
	 */
	int[] selections = {0,0,0,0,0,0,0,0};

	

	public OrderItemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public int getSelection(int position) {
		return selections[position];
		
	}

	@Override
	public int getCount() {
		// Fixed at four to match the cases in getView; position 3 falls through to the default
		// branch (new).
		return 4;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: a new row is inflated only when convertView is null, and its holder
		// is kept in the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_grid_item, parent, false);
			holder = new ViewHolder();
			holder.text = convertView.findViewById(R.id.text_view);
			holder.icon  = convertView.findViewById(R.id.image_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Context context = parent.getContext(); 
		switch (position) {
			case 0:
			    holder.text.setText(context.getString(R.string.order_like));
			    holder.icon.setImageResource(R.drawable.section_sheet_order_like);
			    selections[position]=1;
				break;
			case 1:
				 holder.text.setText(context.getString(R.string.order_comment));
				 holder.icon.setImageResource(R.drawable.section_sheet_order_comment);
				 selections[position]=2;
				break;
			case 2:
				 holder.text.setText(context.getString(R.string.order_play));
				 holder.icon.setImageResource(R.drawable.section_sheet_order_play);
				 selections[position]=3;
				break;
			default:
			    holder.text.setText(context.getString(R.string.order_new));
			    holder.icon.setImageResource(R.drawable.section_sheet_order_new);
			    selections[position]=4;
				break;
		}

		
		return convertView;
	}

	static class ViewHolder {
		HelveticaNeueTextView text;
		ImageView icon;
	}

}
