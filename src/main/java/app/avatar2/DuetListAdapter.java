/*
 * Fills a duet screen list from four row kinds: a header for one fixed recording, a no-data
 * prompt, and two kinds of recording rows. Each row's kind comes from its own getType() value. The
 * recording given to the constructor backs both the header and the no-data row. The list rows come
 * from the inherited items vector. Taps either open the invite, edit, microphone-check or player
 * screens, or go to the itemListener and playListener set through setListeners. Each navigating
 * tap first gives InterstitialAdManager a chance to take the tap.
 */
package app.avatar2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.ads.InterstitialAdManager;
import app.invite.SongViewHolder;
import v9.AppConfig;
import app.model2.Record;
import app.model2.Playlist;
import app.util.ToastHelper;

import java.util.Vector;

public class DuetListAdapter extends RecordingListAdapter {

    /**
     * These constants are the getType() values of the items, and they are compared against them in
     * getView. Value 3 has no constant and is matched as a literal.
     */
    final int HEADER_TYPE = 0;
    final int NO_DATA_TYPE = 1;
    final int PLAY_LIST = 2;
    /**
     * The record shown in the header, and the one whose owner the no-data row checks. It is fixed
     * for the adapter's life.
     */
    private Record recording;

    public DuetListAdapter(Context context, Record record) {
        super(context);

        this.recording = record;
    }

    @Override
    public int getViewTypeCount() {
        // ListView only recycles views whose type falls between 0 and this count minus one. Every
        // getType() value must therefore be 0, 1, 2 or 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind comes from the item itself, so a list can mix header, no-data and recording
        // rows in any order.
        return items.get(position).getType();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Each case builds or reuses a view for its kind. A recycled view always comes from the
        // same type, so the tag cast back in each branch matches the holder stored there.
        int type = getItemViewType(i);
        switch (type) {
            case HEADER_TYPE:  //show header item
                SongViewHolder songHolder;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_semi_header,
                            viewGroup, false);
                    songHolder = new SongViewHolder(context, view);

                    view.setTag(songHolder);
                } else {
                    songHolder = (SongViewHolder) view.getTag();
                }

                // All header listeners below are set again on every call. They only capture the
                // fixed recording field, so setting them again is harmless.
                songHolder.bind(recording, playListener);

                songHolder.inviteUserText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityInviteFriend.start((Activity) context, recording);
                    }
                });

                songHolder.replayText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditRecordFragment fragment =
                                EditRecordFragment.newInstance(recording,
                                        (Activity) context);
                        // Only the replay action asks the edit fragment to reload; the edit action
                        // below launches the same fragment without this flag.
                        fragment.pendingReload = true;

                        ActivityFragmentCarrier.launch((Activity) context, fragment);
                    }
                });

                songHolder.editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditRecordFragment fragment =
                                EditRecordFragment.newInstance(recording,
                                        (Activity) context);
                        ActivityFragmentCarrier.launch((Activity) context, fragment);
                    }
                });

                songHolder.joinText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When the ad manager reports that it showed an ad, the tap is used up and
                        // the user must tap again to proceed.
                        if (InterstitialAdManager.getInstance().show()) {
                            return;
                        }
                        // The toast and early return happen when the master record reports
                        // isPublic(), or when this record's security equals
                        // Record.publicSecurityLevel. Otherwise the join flow continues.
                        if(recording.masterRecord != null && recording.masterRecord.isPublic()
                                || recording.security == Record.publicSecurityLevel){
                            ToastHelper.showSuccessToast((Activity) context, context.getString(R.string.mess_duet_private));
                            return;
                        }

                        // A no-argument Handler posts to the calling thread's looper, here the UI
                        // thread. The microphone check starts 200 ms after the tap.
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        // The join copy keeps the recording's own name and sets
                                        // type6 to 2 before launching. These fields are set on the
                                        // clone, not on the header recording.
                                        Record record = recording.clone();
                                        record.name = recording.name;
                                        record.song = recording.song;
                                        record.type6=2;
                                        CheckMicroActivity.launchPrepare(record, (Activity) context);
                                    }
                                }, 200);
                    }
                });
                songHolder.singLaterText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Playlist playlist = AppConfig.getCurrentProfile()
                                .levelSettings;

                        playlist.addSong((Activity) context, recording, new Playlist.ResultCallback() {
                            @Override
                            public void onResult(boolean res, String mess) {
                                // A null message means the song was added, so the fixed
                                // add_singlater_success text is shown. Any non-null message is
                                // shown as it is.
                                if (mess == null) {
                                    ToastHelper.showErrorToast((Activity) context,
                                            context.getString(R.string.add_singlater_success));
                                } else {
                                    ToastHelper.showSuccessToast((Activity) context,
                                            mess);
                                }
                            }
                        });
                    }
                });

                // The header case returns here, while the other cases break and return at the end
                // of the method.
                return view;

            case NO_DATA_TYPE:
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_no_data_duet,
                            viewGroup, false);
                }

                TextView inviteText = view.findViewById(R.id.tv_invite);
                TextView noOneSangText = view.findViewById(R.id.tv_no_one_sang);

                // The wording and action depend on ownership. The owner sees "no one sang"
                // followed by the you2 string and gets an invite action. Anyone else sees the
                // recorder's username and gets a sing-duet action.
                boolean isOwnTrack = AppConfig.getCurrentProfile().isRelatedToUser(recording);

                if (isOwnTrack) {
                    noOneSangText.setText(context.getString(R.string.no_one_sang) + " " +
                            context.getString(R.string.you2));
                    inviteText.setText(context.getResources().getString(R.string.invite_now));

                    inviteText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityInviteFriend.start((Activity) context, recording);
                        }
                    });
                } else {
                    noOneSangText.setText(context.getString(R.string.no_one_sang) + " " +
                            recording.recorder.username);
                    inviteText.setText(context.getResources().getString(R.string.sing_duet_now));

                    inviteText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (InterstitialAdManager.getInstance().show()) {
                                return;
                            }
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            // Unlike the header's join action, this copy is named
                                            // after the song and leaves type6 untouched.
                                            Record record = recording.clone();
                                            record.name = recording.song.name;
                                            record.song = recording.song;
                                            CheckMicroActivity.launchPrepare(record, (Activity) context);
                                        }
                                    }, 200);
                        }
                    });
                }
                break;
            case PLAY_LIST:
                RecordingItemHolder recordingHolder;
                final TransferItem item;

                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_activity_recorded, null);

                    recordingHolder = new RecordingItemHolder(view);

                    view.setTag(recordingHolder);
                } else {
                    recordingHolder = (RecordingItemHolder) view.getTag();
                }

                // This position's item is held in a final local so that the listeners below act on
                // this row even after the view is reused.
                item = (TransferItem) getItem(i);

                recordingHolder.bind(item);
                recordingHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is read when the tap happens, so a later setListeners call
                        // also affects rows already on screen; with none set, the tap does
                        // nothing.
                        OnItemClickListener listener = itemListener;

                        if (listener != null) {
                            listener.onItemClick(item.resolveDetail());
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        OnItemClickListener listener = itemListener;

                        if (listener != null) {
                            listener.onItemClick(item.resolveDetail());
                        }

                        // Returning true consumes the long press, so the plain click listener does
                        // not fire as well.
                        return true;
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any Throwable from the ad check, the Activity cast or the player launch
                        // is printed instead of crashing the tap.
                        try {
                            if (InterstitialAdManager.getInstance().show()) {
                                return;
                            }
                            Activity host = (Activity) context;
                            // The player gets the whole items vector, not only the tapped record.
                            PlayerActivity.startWithRecord(host, item.resolveDetail(), items);
                            host.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            // Type 3 rows use the complete layout and a RecordItemHolder that also takes
            // playListener. They wire the same more, long-press and player taps as type 2.
            case 3:
                RecordItemHolder completeHolder;
                final TransferItem completeItem;

                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_activity_recorded_complete, null);

                    completeHolder = new RecordItemHolder(view);

                    view.setTag(completeHolder);
                } else {
                    completeHolder = (RecordItemHolder) view.getTag();
                }

                completeItem = (TransferItem) getItem(i);

                completeHolder.bind(completeItem,playListener);
                completeHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnItemClickListener listener = itemListener;

                        if (listener != null) {
                            listener.onItemClick(completeItem.resolveDetail());
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        OnItemClickListener listener = itemListener;

                        if (listener != null) {
                            listener.onItemClick(completeItem.resolveDetail());
                        }

                        return true;
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (InterstitialAdManager.getInstance().show()) {
                                return;
                            }
                            Activity host = (Activity) context;
                            PlayerActivity.startWithRecord(host, completeItem.resolveDetail(), items);
                            host.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
        return view;

    }

    /**
     * Returns the adapter's own vector, so changes made by the caller skip notifyDataSetChanged
     * until some adapter method calls it.
     */
    public Vector<TransferItem> getItems() {
        return items;
    }
}
