/*
 * Feeds a list view with at most one song header row and one footer row, both built from the
 * Record passed at construction. The header binds a SongViewHolder and wires its buttons to
 * invite, replay or edit the record, join it after an interstitial check, or add it to the
 * sing-later list. The footer says who has sung and offers inviting or singing the duet. Every
 * click handler casts context to Activity, so the adapter needs an Activity context.
 */
package app.invite;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.ads.InterstitialAdManager;
import app.avatar2.EditRecordFragment;
import app.model2.Record;
import app.model2.Playlist;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util.UserNameSpans;

import java.util.ArrayList;
import java.util.List;

public class DuetListAdapter extends BaseAdapter {
    /**
     * Row models in display order; addHeader only adds into an empty list, so a header is always
     * at index 0.
     */
    private List<ListItem> items;
    private UserNameSpans.UserSelectListener listener;
    private Context context;
    private Record song;

    public DuetListAdapter(Context context, UserNameSpans.UserSelectListener listener, Record song) {
        items = new ArrayList<>();
        this.context = context;
        this.listener = listener;
        this.song = song;
    }

    // View type 1 is the song header, type 2 the footer shown below it
    public void addHeader() {
        // Runs only on an empty list, so repeated calls never add a second header.
        if(items.size() == 0) {
            items.add(0, new ListItem(1, song));
        }
    }

    public void addFooter(){
        // Needs at least one row and skips when the last row is already a footer, so calling
        // addHeader then addFooter on each refresh keeps the list at [header, footer].
        if(items.size() > 0) {
            if(items.get(items.size() - 1).getType() != 2) {
                items.add(new ListItem(2, null));
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Returns 3 although only types 1 and 2 occur, because getItemViewType values must lie
        // below this count; type 0 is unused.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        LayoutInflater inflater;
        switch (type) {
            case 1:
                SongViewHolder songViewHolder;
                if(view == null) {
                    inflater = LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.item_semi_header, viewGroup, false);

                    songViewHolder = new SongViewHolder(context, view);
                    view.setTag(songViewHolder);
                } else {
                    songViewHolder = (SongViewHolder) view.getTag();
                }

                // Binds index 0 rather than i, which is the header because addHeader places it
                // first.
                songViewHolder.bind(items.get(0).getSong(), listener);
                // Listeners are reassigned on every getView, so a recycled header view always acts
                // on this adapter's song.
                songViewHolder.inviteUserText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityInviteFriend.start((Activity) context, song);
                    }
                });

                songViewHolder.replayText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditRecordFragment fragment = EditRecordFragment.newInstance(song, (Activity) context);
                        fragment.pendingReload = true;
                        ActivityFragmentCarrier.showFragment((Activity) context, fragment);
                    }
                });

                songViewHolder.editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditRecordFragment fragment = EditRecordFragment.newInstance(song, (Activity) context);
                        ActivityFragmentCarrier.showFragment((Activity) context, fragment);
                    }
                });

                songViewHolder.joinText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When an interstitial is shown the tap is consumed and the user must tap
                        // again to join; otherwise the launch runs 200 ms later.
                        if(InterstitialAdManager.getInstance().show()) return;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Name and song are copied from the header record onto the clone
                                // before the microphone check is launched.
                                Record performance = items.get(0).getSong().clone();
                                performance.name = items.get(0).getSong().name;
                                performance.song = items.get(0).getSong().song;
                                CheckMicroActivity.launchPrepare(performance, (Activity) context);
                            }
                        }, 200);
                    }
                });

                songViewHolder.singLaterText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null errMessage counts as success and shows the add_singlater_success
                        // text; any non-null message is shown as given.
                        AppConfig.getCurrentProfile().levelSettings.addSong((Activity) context, items.get(0).getSong(), new Playlist.ResultCallback() {
                            @Override
                            public void onResult(boolean success, String errMessage) {
                                if (errMessage == null) {
                                    ToastHelper.showErrorToast((Activity) context, context.getString(R.string.add_singlater_success));
                                } else {
                                    ToastHelper.showSuccessToast((Activity) context, errMessage);
                                }
                            }
                        });
                    }
                });

                return view;
            // Footer row; its views are looked up on every call instead of through a holder.
            case 2:
                if(view == null) {
                    inflater = LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.item_no_data_duet, viewGroup, false);
                }

                TextView inviteText = view.findViewById(R.id.tv_invite);
                TextView noOneSangText = view.findViewById(R.id.tv_no_one_sang);

                // The recording's owner sees an invite prompt; anyone else sees the recorder's
                // username and a sing-duet prompt.
                if(AppConfig.getCurrentProfile().isCurrentUserEvent(song)) {
                    noOneSangText.setText(context.getString(R.string.no_one_sang) + ' ' + context.getString(R.string.you2));
                    inviteText.setText(context.getResources().getString(R.string.invite_now));
                    inviteText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityInviteFriend.start((Activity) context, song);
                        }
                    });
                } else {
                    noOneSangText.setText(context.getString(R.string.no_one_sang) + ' ' + song.recorder.username);
                    inviteText.setText(context.getResources().getString(R.string.sing_duet_now));
                    inviteText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(InterstitialAdManager.getInstance().show()) return;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the header path, this clones the constructor's song
                                    // field, then takes name and song from the header row.
                                    Record performance = song.clone();
                                    performance.name = items.get(0).getSong().name;
                                    performance.song = items.get(0).getSong().song;
                                    CheckMicroActivity.launchPrepare(performance, (Activity) context);
                                }
                            }, 200);
                        }
                    });
                }
                return view;
            default:
                break;
        }
        // Reached only for a type other than 1 or 2, which addHeader and addFooter never create.
        return null;
    }
}
