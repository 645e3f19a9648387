/*
 * Backs a selectable list of languages for a list widget. addLanguages fills the list from a flat
 * vector of name/code pairs, getView binds each row, and a row tap reports the language code to
 * the registered listener and moves the single checked mark. The selected position lives in
 * selectedIndex, which setSelectedIndex, getView and the click handler all share. Each change
 * calls notifyDataSetChanged so every visible row redraws its checkbox.
 */
package com.tortefen.mykara.login;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tortefen.mykara.R;

import account.LanguageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class LanguageSongAdapter extends BaseAdapter {
	private Context context;
	private List<LanguageItem> languages = new ArrayList<>();

	private int selectedIndex = 0;
	private LayoutInflater inflater;

	private OnLanguageSelectedListener selectionListener;

	public interface OnLanguageSelectedListener {
		void onLanguageSelected(String code);
	}

	public LanguageSongAdapter(Context context) {
		this.context = context;
		// The cast requires the context to be an Activity; passing any other Context throws
		// ClassCastException here.
		inflater = ((Activity) context).getLayoutInflater();
	}

	// the vector holds name/code pairs
	public void addLanguages(Vector languages) {


		// Reads two entries per step, with the name at i and the code at i + 1, so a vector of 6
		// entries gives 3 items. An odd size makes the last get(i + 1) throw. Items are appended,
		// so repeated calls keep the earlier ones.
		for (int i = 0; i < languages.size(); i += 2) {
			LanguageItem li = new LanguageItem();
			// Concatenating with "" turns each element into its string form.
			li.setName("" + languages.get(i));
			li.setCode("" + languages.get(i + 1));
			this.languages.add(li);
		}




		notifyDataSetChanged();

	}

	public void setSelectionListener(OnLanguageSelectedListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * No bounds check is made; an index outside the list leaves every row unchecked.
	 */
	public void setSelectedIndex(int idx) {
		this.selectedIndex = idx;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return languages == null ? 0 : languages.size();
	}

	@Override
	public Object getItem(int position) {
		return languages == null ? null : languages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LanguageViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_language_song, null);
			viewHolder = new LanguageViewHolder();
			viewHolder.languageView = convertView
					.findViewById(R.id.tvLanguage);
			viewHolder.regionView = convertView
					.findViewById(R.id.tvRegion);
			viewHolder.checkView = convertView
					.findViewById(R.id.cbCheck);
			// The checkbox is not clickable, so taps reach the row's click listener, which owns
			// the selection.
			viewHolder.checkView.setClickable(false);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (LanguageViewHolder) convertView.getTag();
		}

		LanguageItem item = (LanguageItem) getItem(position);
		viewHolder.languageView.setText(item.getName());
		// Builds a Locale from the stored code and asks for the language name written in that
		// language itself, so the code "de" shows "Deutsch".
		Locale languageLocale = new Locale(item.getCode());
		String languageName = languageLocale.getDisplayLanguage(languageLocale);
		if (languageName == null)
			languageName = item.getCode();
		viewHolder.regionView.setText(languageName);
		// The item's own selected flag is set here, but the branch below sets the box again, so
		// selectedIndex alone decides what shows.
		viewHolder.checkView.setChecked(item.isSelected());
		
		if (position == selectedIndex) {
			viewHolder.checkView.setChecked(true);
		} else {
			viewHolder.checkView.setChecked(false);
		}
		// A new listener is attached on every bind because recycled rows change position. The
		// captured position is the one this row shows now. The listener fires before selectedIndex
		// moves.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectionListener != null)
					selectionListener.onLanguageSelected(languages.get(position).getCode());
				
				selectedIndex = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	private class LanguageViewHolder {
		TextView languageView;
		TextView regionView;
		CheckBox checkView;
	}

}
