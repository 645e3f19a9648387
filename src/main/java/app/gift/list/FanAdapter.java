/*
 * Backs a list of fans with three row layouts picked by each FanItem's view type: 0 inflates
 * item_gift_history, 1 item_gift_top_fan and 2 item_gift_fan_of_entry. getView reuses recycled
 * rows through holders kept in view tags, binds the item, and wires clicks on the follow checkbox,
 * the chat icon and the row itself. A follow click stores the checkbox, position and progress bar
 * on the item and then runs FollowToggleTask. That task swaps the checkbox for the spinner and
 * posts a server action. Its callback restores the row, updates the item's checked state and fan
 * count, and refreshes the list.
 */
package app.gift.list;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.chat.FirebaseChatService;
import app.event.ValueHolder;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util2.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The list shows the items in insertion order, and the position getView receives is an index into
 * items.
 */
public class FanAdapter extends BaseAdapter {
    private Context context;
    private List<FanItem> items = new ArrayList<FanItem>();
    private OnFanSelectListener listener;
    /**
     * Read on every getView, so a change takes effect on the next refresh; when true the item's
     * user must be non-null because chatEnabled is read from it.
     */
    public boolean showStatus = false;

    public FanAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing items without checking for duplicates, then asks the list to
     * rebind.
     */
    public void addItems(List<FanItem> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnFanSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value FanItem.getViewType returns, so items may only use types 0, 1 and
        // 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list only hands back a convertView of the same type, so each case can cast the tag
        // to its own holder class.
        int type = getItemViewType(position);
        View view = null;
        switch (type) {
            case 0: {
                UserItemHolder holder = null;
                // Inflate and look up child views only for a fresh row; a recycled row reuses the
                // holder stored in its tag.
                if (convertView == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_gift_history, null);
                    holder = new UserItemHolder(context, view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (UserItemHolder) view.getTag();
                }

                // Reset on every bind because a recycled row may still show the spinner from an
                // earlier toggle; bindItem can then change this.
                holder.followCheck.setVisibility(View.VISIBLE);
                holder.loadingBar.setVisibility(View.GONE);
                final FanItem item = (FanItem) getItem(position);
                // The item keeps a handle to the progress bar of the row it was last bound to, and
                // FollowToggleTask uses that bar.
                item.setProgressBar(holder.loadingBar);
                holder.bindItem(item);
                holder.followCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox box = (CheckBox) v;
                        // The tag is the FanItem the holder bound; for type 2 rows,
                        // FanRowHolder.bind sets it.
                        FanItem tagItem = (FanItem) box.getTag();
                        tagItem.setCheckBox(box);
                        tagItem.setPosition(position);
                        ProgressBar progress = item.getProgressBar();
                        tagItem.setProgressBar(progress);

                        // The task constructor reads the checkbox and progress bar from the item,
                        // so setCheckBox and setProgressBar must run before it.
                        FollowToggleTask task = new FollowToggleTask(FanAdapter.this, tagItem, position);
                        task.execute();
                    }
                });

                // Opens a chat only when the row has a user; the cast needs the adapter's context
                // to be an Activity.
                view.findViewById(R.id.chat_to_icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getUser() != null) {
                            FirebaseChatService.openConversation(item.getUser(), (Activity) context);
                        }
                    }
                });

                // Only makes the icon visible; when showStatus is false the icon keeps whatever
                // visibility the layout or an earlier bind gave it.
                if (showStatus) {
                    ImageView statusIcon = view.findViewById(R.id.chat_to_status_icon);
                    statusIcon.setVisibility(View.VISIBLE);
                    if (item.getUser().chatEnabled) {
                        statusIcon.setImageResource(R.drawable.chat_status_on);
                    } else {
                        statusIcon.setImageResource(R.drawable.chat_status_off);
                    }
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Record record = null;
                        // Only Record entries open the player; other entries do nothing. The
                        // cast to Activity requires an Activity context.
                        if (item.giftInfo.entry != null && item.giftInfo.entry instanceof Record) {
                            record =(Record) item.giftInfo.entry;
                            PlayerActivity.startWithRecord((Activity) context, record, null);
                            ((Activity)context).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        }
                    }
                });
                break;
            }
            case 1: {
                RankItemHolder holder = null;
                if (convertView == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_gift_top_fan, null);
                    holder = new RankItemHolder(context, view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (RankItemHolder) view.getTag();
                }
                // Rank is shown one-based, so position 0 shows "1".
                holder.indexText.setText((position + 1) + "");
                // The first three rows get the vip3, vip2 and vip1 circles with white text; other
                // rows clear the background and reset the text color, which recycled rows need.
                if (position == 0) {
                    holder.indexBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_vip3));
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.white));
                } else if (position == 1) {
                    holder.indexBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_vip2));
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.white));
                } else if (position == 2) {
                    holder.indexBackground.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_vip1));
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.indexBackground.setBackground(null);
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.kTableViewLabelColor));
                }

                holder.followCheck.setVisibility(View.VISIBLE);
                holder.loadingBar.setVisibility(View.GONE);
                final FanItem item = (FanItem) getItem(position);
                item.setProgressBar(holder.loadingBar);
                holder.bindItem(item);
                holder.followCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox box = (CheckBox) v;
                        FanItem tagItem = (FanItem) box.getTag();
                        tagItem.setCheckBox(box);
                        tagItem.setPosition(position);
                        ProgressBar progress = item.getProgressBar();
                        tagItem.setProgressBar(progress);

                        FollowToggleTask task = new FollowToggleTask(FanAdapter.this, tagItem, position);
                        task.execute();
                    }
                });

                view.findViewById(R.id.chat_to_icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getUser() != null) {
                            FirebaseChatService.openConversation(item.getUser(), (Activity) context);
                        }
                    }
                });

                if (showStatus) {
                    ImageView statusIcon = view.findViewById(R.id.chat_to_status_icon);
                    statusIcon.setVisibility(View.VISIBLE);
                    if (item.getUser().chatEnabled) {
                        statusIcon.setImageResource(R.drawable.chat_status_on);
                    } else {
                        statusIcon.setImageResource(R.drawable.chat_status_off);
                    }
                }

                // Types 1 and 2 hand the row's user to the listener; without a listener the click
                // does nothing.
                view.setOnClickListener(new View.OnClickListener() {
            	    @Override
            	    public void onClick(View v) {
            		    if (listener != null) {
            		        listener.onSelect(item.getUser());
            		    }
            	    }
                });
                break;
            }
            case 2: {
                FanRowHolder holder = null;
                if (convertView == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_gift_fan_of_entry, null);
                    holder = new FanRowHolder(context, view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (FanRowHolder) view.getTag();
                }
                // Same one-based rank and top-three styling as type 1, applied to this layout's
                // index views.
                holder.indexText.setText((position + 1) + "");
                if (position == 0) {
                    holder.background.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_vip3));
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.white));
                } else if (position == 1) {
                    holder.background.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_vip2));
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.white));
                } else if (position == 2) {
                    holder.background.setBackground(context.getResources().getDrawable(R.drawable.bg_circle_vip1));
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.background.setBackground(null);
                    holder.indexText.setTextColor(context.getResources().getColor(R.color.kTableViewLabelColor));
                }

                holder.followBox.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                // Same follow, chat and status wiring as the other types, but bound through
                // FanRowHolder.bind.
                final FanItem item = (FanItem) getItem(position);
                item.setProgressBar(holder.progressBar);
                holder.bind(item);
                holder.followBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox box = (CheckBox) v;
                        FanItem tagItem = (FanItem) box.getTag();
                        tagItem.setCheckBox(box);
                        tagItem.setPosition(position);
                        ProgressBar progress = item.getProgressBar();
                        tagItem.setProgressBar(progress);

                        FollowToggleTask task = new FollowToggleTask(FanAdapter.this, tagItem, position);
                        task.execute();
                    }
                });

                view.findViewById(R.id.chat_to_icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getUser() != null) {
                            FirebaseChatService.openConversation(item.getUser(), (Activity) context);
                        }
                    }
                });

                if (showStatus) {
                    ImageView statusIcon = view.findViewById(R.id.chat_to_status_icon);
                    statusIcon.setVisibility(View.VISIBLE);
                    if (item.getUser().chatEnabled) {
                        statusIcon.setImageResource(R.drawable.chat_status_on);
                    } else {
                        statusIcon.setImageResource(R.drawable.chat_status_off);
                    }
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSelect(item.getUser());
                        }
                    }
                });
                break;
            }
        }
        // Stays null for a view type outside 0 to 2.
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * doInBackground does no work, so the task only orders two UI-thread steps: onPreExecute shows
     * the spinner, then onPostExecute starts the ServerApi2 request whose callback finishes the
     * toggle.
     */
    private class FollowToggleTask extends AsyncTask<Void, Void, Void> {
        FanItem item;
        FanAdapter adapter;
        int position;
        CheckBox box;
        ProgressBar progress;
        /**
         * Set in the constructor. A CheckBox toggles before its click listener runs, so this holds
         * the state the user just chose: true leads to action 2 and a fan count of +1, false to
         * action 6 and -1.
         */
        boolean wasChecked = false;

        public FollowToggleTask(FanAdapter adapter, FanItem item, int position) {
            this.adapter = adapter;
            this.item = item;
            this.position = position;
            this.box = item.getCheckBox();
            this.progress = item.getProgressBar();
            // The box must be non-null, so the item needs setCheckBox called first.
            this.wasChecked = box.isChecked();
        }

        /**
         * When online, posts action 2 for a profile with the given id. On success it posts
         * ValueHolder(16) to EventBus, keeps the chosen state and adds 1 to the fan count. On
         * error it shows the message and stores the opposite state. Offline it shows the offline
         * message and stores the opposite state. Every path puts the checkbox back, hides the
         * spinner and refreshes.
         */
        private void sendGift(String id) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                UserProfile target = new UserProfile();
                // The id arrives as String.valueOf(user.getId()) from onPostExecute and is turned
                // back into an int here.
                target.setId(AppHelper.parseIntSafe(id));
                ServerApi2.sendPostObject((Activity) context, AppConfig.getCurrentProfile(), 2, target, new ServerApi2.ActionCallback2() {
                    @Override
                    public void onActionDone(SessionManager session, int action, BaseModel model, String error) {
                        if (error == null) {
                            EventBus.getDefault().post(new ValueHolder(16));
                            item.setChecked(wasChecked);
                            item.setFanCount(item.getFanCount() + 1);
                        } else {
                            ToastHelper.showSuccessToast((Activity) context, error);
                            item.setChecked(!wasChecked);
                        }
                        box.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);

                        // Refreshing makes getView rebind the checkbox from item.isChecked, so a
                        // stored opposite state shows as an unchecked or rechecked box.
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                ToastHelper.showSuccessToast((Activity) context, context.getResources().getString(R.string.internet_offline));
                item.setChecked(!wasChecked);
                box.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Mirrors sendGift with action 6, subtracts 1 from the fan count on success, and passes
         * null instead of the Activity to sendPostObject. ValueHolder(16) is posted on both
         * success and error.
         */
        private void cancelGift(String id) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                UserProfile target = new UserProfile();
                target.setId(AppHelper.parseIntSafe(id));
                ServerApi2.sendPostObject(null, AppConfig.getCurrentProfile(), 6, target, new ServerApi2.ActionCallback2() {
                    @Override
                    public void onActionDone(SessionManager session, int action, BaseModel model, String error) {
                        if (error == null) {
                            EventBus.getDefault().post(new ValueHolder(16));
                            item.setChecked(wasChecked);
                            item.setFanCount(item.getFanCount() - 1);
                        } else {
                            EventBus.getDefault().post(new ValueHolder(16));
                            ToastHelper.showSuccessToast((Activity) context, error);
                            item.setChecked(!wasChecked);
                        }
                        box.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                ToastHelper.showSuccessToast((Activity) context, context.getResources().getString(R.string.internet_offline));
                item.setChecked(!wasChecked);
                box.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sends only when the item's recorded position still matches the one this task was
            // made for; otherwise no request is made.
            if (this.item.getPosition() == this.position) {
                if (wasChecked) {
                    sendGift(String.valueOf(this.item.getUser().getId()));
                } else {
                    cancelGift(String.valueOf(this.item.getUser().getId()));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the checkbox and shows the spinner under the same position check as
            // onPostExecute.
            if (this.item.getPosition() == this.position) {
                this.box.setVisibility(View.GONE);
                this.progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Receives the clicked row's user for types 1 and 2; that user may be null.
     */
    public interface OnFanSelectListener {
        public void onSelect(UserProfile user);
    }
}
