/*
 * Builds the list rows for an event registration screen in three headed sections: profile inputs,
 * the user's recording, and the sharing actions. The constructor inflates the three text-input
 * rows once and prefills them from the owning fragment's registration, so getItemView returns the
 * same views each time and typed text stays in them. Section sizes and row choices both depend on
 * whether the current profile is Vietnamese, which adds an address row. The share section has one
 * row per event action plus a connect row and a closing note. Clicks are handed back to the owning
 * fragment, and readOnly disables inputs and hides change controls as rows are built.
 */
package app.event3;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import app.model2.Event;
import app.model2.UserProfile3;
import app.pager.SectionedAdapter;
import v9.AppConfig;

public class RegisterSectionAdapter extends SectionedAdapter {
    /**
     * Receives every click from these rows and answers isFbConnected and hasRecordOfType while
     * rows are bound.
     */
    EventRegisterFragment owner;

    UserProfile3 registration;
    Activity activity;
    /**
     * Copied from the static field once at construction, so a different event assigned there later
     * is not seen by this adapter.
     */
    Event form;
    /**
     * Built once and reused on every call, unlike the other rows, which are inflated fresh each
     * time.
     */
    View nameView, addressView, telView;

    EditText nameInput;
    EditText telInput;
    EditText addressInput;
    /**
     * Section rows read this only while they are being built, so changing it takes effect on rows
     * built afterwards. Share-action clicks instead check it at click time.
     */
    public boolean readOnly;

    public RegisterSectionAdapter(EventRegisterFragment fragment) {
        owner = fragment;
        registration = fragment.registration;
        activity = fragment.activity;
        form = EventRegisterFragment.event;

        // Inflated with a null parent, so the root's layout params from the XML are not applied.
        nameView = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_textinput, null);
        ((TextView)nameView.findViewById(R.id.event_register_textinput_title)).setText(activity.getString(R.string.noti_reg_name));
        nameInput = nameView.findViewById(R.id.event_register_textinput);
        if (registration.username != null)
            nameInput.setText(registration.username);

        // Same layout as the name row; the title asks for a phone number on a Vietnamese profile
        // and an e-mail otherwise, but the field is prefilled from registration.tel in both cases.
        telView = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_textinput, null);
        TextView tv = ((TextView)telView.findViewById(R.id.event_register_textinput_title));
        if (AppConfig.getCurrentProfile().isVietnamese())
            tv.setText(activity.getString(R.string.noti_reg_tel));
        else
            tv.setText(activity.getString(R.string.noti_reg_email));
        telInput = telView.findViewById(R.id.event_register_textinput);
        if (registration.tel != null)
            telInput.setText(registration.tel);

        // Built even when the profile is not Vietnamese and no address row is shown, so
        // addressInput is never null when readOnly disables it.
        addressView = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_textinput, null);
        ((TextView)addressView.findViewById(R.id.event_register_textinput_title)).setText(activity.getString(R.string.noti_reg_addr));
        addressInput = addressView.findViewById(R.id.event_register_textinput);
        if (registration.getAddress() != null)
            addressInput.setText(registration.getAddress());
    }

    @Override
    public boolean hasHeaders() {
        return true;
    }

    @Override
    public int getSectionCount() {
        return 3;
    }

    @Override
    public int getSectionSize(int i) {
        // Vietnamese profiles get name, phone, address and a help row (4); others drop the address
        // (3). This must match the row mapping in getItemView.
        if (i==0)
            return AppConfig.getCurrentProfile().isVietnamese() ? 4 : 3;
        if (i == 1) //my song
            return 1;
        // For example, 3 actions give 5 rows: row 0 connects Facebook, rows 1 to 3 are the
        // actions, and row 4 is the note.
        if (i == 2)
            return form.actions.size()+1+1;
        return 0;
    }

    @Override
    public View getItemView(int sec, int row, View view) {
        // profile
        if (sec == 0) {
            // A row past the mapped ones leaves view as passed in, which may be a recycled view or
            // null.
            if (AppConfig.getCurrentProfile().isVietnamese()) {
                if (row == 0)
                    view = nameView;
                else if (row == 1)
                    view = telView;
                else if (row == 2)
                    view = addressView;
                else if (row == 3)
                    view = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_texthelp, null);
            } else {
                if (row == 0) //name
                    view = nameView;
                else if (row == 1) //telephone or e-mail
                    view = telView;
                else if (row == 2)
                    view = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_texthelp, null);
            }
            // Disables all three inputs whichever row is being built, so building any profile row
            // is enough.
            if (readOnly) {
                nameInput.setEnabled(false);
                telInput.setEnabled(false);
                addressInput.setEnabled(false);
            }

        }
        // my song
        else if (sec == 1) {
            if (row == 0) {
                view = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_banthu, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        owner.openEditForm();
                    }
                });

                // An id of 0 shows the first icon and the record prompt, and hides the change
                // label with INVISIBLE, which keeps its space. Any other id shows the record's
                // name.
                if (registration.record.getId() == 0) {
                    ((ImageView) view.findViewById(R.id.imgChuaThu)).setImageResource(R.drawable.noti_icon_chuathu3x);
                    setTextFromResource(R.string.noti_reg_rec, view, R.id.tvRegisterSong);
                    view.findViewById(R.id.tvChangeSong).setVisibility(View.INVISIBLE);
                } else {
                    ((ImageView) view.findViewById(R.id.imgChuaThu)).setImageResource(R.drawable.noti_icon_dathu3x);
                    setTextFromString(registration.record.name, view, R.id.tvRegisterSong);
                    view.findViewById(R.id.tvChangeSong).setVisibility(View.VISIBLE);
                }

                // GONE removes the change label's space entirely. A disabled view does not deliver
                // clicks, so openEditForm is not reached.
                if (readOnly) {
                    view.findViewById(R.id.tvChangeSong).setVisibility(View.GONE);
                    view.setEnabled(false);
                }
            }
        }
        // share
        else if (sec == 2) {
            if (row == 0) { //share fb
                view = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_fbconnect, null);

                view.findViewById(R.id.tvAccountFb).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        owner.fetchFacebookInfo();
                    }
                });
                view.findViewById(R.id.tvChangeAccount).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        owner.showChangeAccountDialog();
                    }
                });


                // When connected, the account label shows the Facebook user name and the change
                // link is offered; otherwise the label prompts a connect and the link keeps its
                // space but is hidden.
                if (owner.isFbConnected()) {
                    setTextFromString(registration.fbUsername, view, R.id.tvAccountFb);
                    view.findViewById(R.id.tvChangeAccount).setVisibility(View.VISIBLE);
                } else {
                    setTextFromResource(R.string.noti_reg_connect_fb, view, R.id.tvAccountFb);
                    view.findViewById(R.id.tvChangeAccount).setVisibility(View.INVISIBLE);
                }

                if (readOnly) {
                    view.findViewById(R.id.tvChangeAccount).setVisibility(View.GONE);
                    view.setEnabled(false);
                }
            }
            else if (row < form.actions.size()+1) {
                view = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_sharefb, null);
                bindShareItem(form.actions.elementAt(row-1), view);
            }
            else {
                // The last row is always the note, drawn in opaque red.
                view = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_texthelp, null);
                TextView text = view.findViewById(R.id.event_register_texthelp);
                text.setText(activity.getString(R.string.noti_reg_note2));
                text.setTextColor(0xFFD73E56);
            }
        }

        // If no branch chose a view and none was passed in, an empty placeholder is returned
        // rather than null.
        if (view == null) {
            view = new View(activity);
        }

        return view;
    }

    @Override
    public View getHeaderView(int sec) {
        String headerText;
        // Any section index other than 0 or 1 falls through to the connect header.
        if (sec == 0)
            headerText = activity.getString(R.string.noti_reg_pro);
        else if (sec == 1)
            headerText = activity.getString(R.string.noti_reg_my_rec);
        else
            headerText = activity.getString(R.string.noti_reg_connect);

        View out = activity.getLayoutInflater().inflate(R.layout.fragment_events_register_section, null);
        ((TextView)out.findViewById(R.id.event_register_section_title)).setText(headerText);
        return out;
    }

    void onShareItemClick(SafeJsonObject actionObj) {
        // Checked at click time, so an already-bound share row stops reacting once readOnly is
        // set.
        if (readOnly)
            return;

        owner.onItemClicked(actionObj);
    }

    void bindShareItem(SafeJsonObject actionObj, View view) {
        ImageView img = view.findViewById(R.id.event_register_share_icon);
        TextView text = view.findViewById(R.id.event_register_share_title);

        // The action is kept as the view's tag and read back in the listener, so the click always
        // passes the object this row was last bound to.
        view.setTag(actionObj);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareItemClick((SafeJsonObject) view.getTag());
            }
        });

        int type = actionObj.readInt("type");
        // The "min" value picks the wording. A value of 0 selects the plain string, and any other
        // value is formatted into the counted one: type 10 with min 3 formats comment_tag1 with 3.
        int tag = actionObj.readInt("min");
        // Types not listed below keep this dash and the icon from the layout.
        String textString = "-";

        if (type == 1) {
            img.setImageResource(R.drawable.noti_icon_like3x);
            textString = activity.getString(R.string.noti_reg_action_like_fb);
        } else if (type == 10) {
            img.setImageResource(R.drawable.noti_icon_comment3x);
            textString = (tag == 0) ?
                    activity.getString(R.string.noti_reg_action_comment_tag0) :
                    String.format(activity.getString(R.string.noti_reg_action_comment_tag1), tag);
        } else if (type == 2) {
            img.setImageResource(R.drawable.noti_icon_share3x);
            textString = activity.getString(R.string.noti_reg_action_share_record);
        } else if (type == 3) {
            img.setImageResource(R.drawable.noti_icon_tag3x);
            textString = (tag == 0) ?
                    activity.getString(R.string.noti_reg_action_share_record_tag0) :
                    String.format(activity.getString(R.string.noti_reg_action_share_record_tag1), tag);
        } else if (type == 4) {
            img.setImageResource(R.drawable.noti_icon_invite3x);
            textString = (tag == 0) ?
                    activity.getString(R.string.noti_reg_action_invite0) :
                    String.format(activity.getString(R.string.noti_reg_action_invite1), tag);
        } else if (type == 5) {
            img.setImageResource(R.drawable.noti_icon_share_event3x);
            textString = activity.getString(R.string.noti_reg_action_share_event);
        } else if (type == 6) {
            img.setImageResource(R.drawable.noti_icon_tag3x);
            textString = (tag == 0) ?
                    activity.getString(R.string.noti_reg_action_share_event_tag0) :
                    String.format(activity.getString(R.string.noti_reg_action_share_event_tag1), tag);
        } else if (type == 7) {
            img.setImageResource(R.drawable.noti_icon_review3x);
            textString = activity.getString(R.string.noti_reg_action_review_app);
        } else if (type == 8) {
            img.setImageResource(R.drawable.noti_icon_share_event3x);
            textString = activity.getString(R.string.noti_reg_action_share_app);
        } else if (type == 9) {
            img.setImageResource(R.drawable.noti_icon_tag3x);
            textString = (tag == 0) ?
                    activity.getString(R.string.noti_reg_action_share_app_tag0) :
                    String.format(activity.getString(R.string.noti_reg_action_share_app_tag1), tag);
        }

        text.setText(textString);
        // Grey if the owner already has a record of this action type, otherwise partly transparent
        // black.
        if (owner.hasRecordOfType(type))
            text.setTextColor(0xFF888888);
        else
            text.setTextColor(0xBC000000);
    }

    void setTextFromResource(int resourceId, View view, int viewId) {
        // Any Throwable is swallowed. For instance, a missing view id makes findViewById return
        // null, and the text is left unchanged instead of crashing the row.
        try {
            TextView textView = view.findViewById(viewId);
            textView.setText(activity.getString(resourceId));
        } catch (Throwable e) {

        }
    }

    void setTextFromString(String string, View view, int viewId) {
        // Same silent handling as setTextFromResource; a null string is passed straight to
        // setText.
        try {
            TextView textView = view.findViewById(viewId);
            textView.setText(string);
        } catch (Throwable e) {

        }
    }
}
