/*
 * Builds a menu frame with one inflated button for each action code in btnList and reports the
 * tapped code to the MenuActionListener. A 0 in the list ends it, so {7, 6, 0, 2} gives only two
 * buttons. Each known code chooses an icon and label; an unknown code gets icon 0 and no text.
 */
package com.tortefen.mykara.recorder.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;

public class RecordMenuView extends FrameLayout
{
	public interface MenuActionListener
	{
		void onAction(final int action);
	}

	public RecordMenuView(Activity act, int[] btnList, final MenuActionListener listener)
	{
		super(act);

		act.getLayoutInflater().inflate(R.layout.view_player_recorder_menu, this);

		ViewGroup frame = (LinearLayout)findViewById(R.id.record_menu_frame);

		// A zero entry works as a terminator, so any codes after it are never shown.
		for (int i=0;i<btnList.length;i++)
		{
			int action = btnList[i];
			if (action == 0)
				break;

			// Inflated with a null root, so the root layout parameters in the button XML are not
			// applied and addView uses the frame's defaults.
			ViewGroup buttonContainer = (ViewGroup)act.getLayoutInflater().inflate(R.layout.view_player_recorder_menu_button, null);
			frame.addView(buttonContainer);
			// The action is read back from the tag on click rather than captured, so each button
			// reports its own code.
			buttonContainer.setTag(action);
			buttonContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					int action = (Integer)v.getTag();
					listener.onAction(action);

				}
			});

			int icon = 0;
			String text = null;
			if (action == 7)
			{
				icon = R.drawable.record_menu_play;
				text = getContext().getResources().getString(R.string.action_continue);
			}
			else if (action == 6)
			{
				icon = R.drawable.record_menu_delete;
				text = getContext().getResources().getString(R.string.action_discard);
			}
			else if (action == 4)
			{
				icon = R.drawable.record_menu_listen;
				// This label is a fixed literal, not a string resource, so it is not translated.
				text = "Preview";
			}
			else if (action == 2)
			{
				icon = R.drawable.record_menu_restart;
				text = getContext().getResources().getString(R.string.action_restart);
			}
			else if (action == 1)
			{
				icon = R.drawable.record_menu_save;
				text = getContext().getResources().getString(R.string.action_save);
			}
			else if (action == 8)
			{
				icon = R.drawable.record_menu_play;
				text = getContext().getResources().getString(R.string.action_resume);
			}
			else
				icon = 0;

			ImageView imgButton = (ImageView)buttonContainer.findViewById(R.id.menu_button_img);
			imgButton.setImageResource(icon);

			TextView titleText = (TextView)buttonContainer.findViewById(R.id.menu_button_title);
			titleText.setText(text);
		}
	};

};
