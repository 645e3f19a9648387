/*
 * Adapts a vector of chat history records to a list with two row layouts, one for group
 * conversations and one for one-to-one conversations. setItems stores the source vector, and every
 * notifyDataSetChanged rebuilds a separate visible copy. That copy drops groups with no club name
 * and no message text and sorts the newest message first, and all positions refer to it. Row
 * binding reads names and avatars from the current profile's groups and from ActivityStore.
 * Missing users are added as placeholders, their info is requested from the server, and the list
 * is redrawn when it arrives. Clicks open the conversation, and long presses go to the listener
 * the owner sets.
 */
package com.tortefen.mykara.chat;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.chat.ChatMessage;
import app.chat.ChatObject;
import app.chat.HistoryRecord;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestOptions;
import app.model2.ActivityStore;
import app.model2.BaseModel;
import app.model2.Club;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.ThemeHelper;
import app.util.TimeFormatter;
import app.util2.AppHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ConversationAdapter extends BaseAdapter {
	
	/**
	 * Set by the owner after construction; used as the context for server requests and for opening
	 * conversations.
	 */
	public Activity activity;
	/**
	 * conversations is the caller's vector and is only read here; visibleConversations is the
	 * filtered, sorted copy that getCount, getItem and getView use.
	 */
	Vector<HistoryRecord> conversations, visibleConversations;

    public interface LongPressListener {
        void onLongPress(View view, HistoryRecord conversation);
    }

	/**
	 * notifyLongPress calls this without a null check, so it must be set before any row is
	 * long-pressed.
	 */
	LongPressListener listener;

    public ConversationAdapter()
	{
        visibleConversations = new Vector<HistoryRecord>();
	}
	
    /**
     * Ids are positions, so they change whenever a rebuild reorders the rows.
     */
    @Override 
    public long getItemId(int position) 
    {
        return position;
    }
    
    @Override
    public int getCount() {
        return visibleConversations.size();
    }
    
    @Override
    public Object getItem(int position) 
    {
		return visibleConversations.elementAt(position);
    }

	/**
	 * Returns 1 for groups and 0 otherwise, matching the two types from getViewTypeCount, so
	 * recycled views come back with the right layout.
	 */
	@Override
	public int getItemViewType(int position) {
		HistoryRecord item = (HistoryRecord)getItem(position);
		return (item.isGroup() ? 1 : 0);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Group row. The name comes from the club in the current profile's groups, or the
	 * deleted-group text when there is no club. The avatar is the club admin's, loaded through
	 * Glide with avatarVersion as the cache signature, so a new version skips the cached image.
	 */
	View getGroupView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			view = li.inflate(R.layout.chat_recent_item_group, null);
		}

		final HistoryRecord record = (HistoryRecord)getItem(position);

		ImageView avatarImage = view.findViewById(R.id.avatar);
        TextView nameLabel = view.findViewById(R.id.tvFUserName);
        final ImageView imgStatus = view.findViewById(R.id.imgOnline);

        TextView detailLabel = view.findViewById(R.id.tvLastMessage);
        TextView timeLabel = view.findViewById(R.id.tvTime);

		// get group name
		final Club club = AppConfig.getCurrentProfile().findGroupById(record.peerId);
		if (club != null) {
			nameLabel.setText(club.getName());
		}
		else {
			nameLabel.setText(view.getContext().getString(R.string.gc_deleted));
		}

		// load admin's avatar
		boolean isLoaded = false;
		ChatMessage chatMessage = record.lastMessage;

		// Message details, the admin avatar and the sender lookup are bound only when the last
		// message has a sender id above zero; otherwise the row is reset to a default avatar and
		// empty texts.
		if (chatMessage != null && chatMessage.getSenderUserId() > 0L) {
			long senderUserId = chatMessage.getSenderUserId();
			if (senderUserId > 0L) {
				// get user info from user id
				UserProfile userProfile = ActivityStore.findById(senderUserId);
				// An unknown sender is cached and saved at once as a placeholder holding only its
				// id, so later binds find it and the request goes out once per sender. A null
				// reply message triggers a redraw. A message containing "exist" after its first
				// character stores the returned profile with username ".".
				if (userProfile == null) {
					userProfile = new UserProfile();
					userProfile.setId(senderUserId);
					userProfile.started = true;
					ActivityStore.add(userProfile);
					ActivityStore.save();

					// refresh user info
					ServerApi2.refreshUserInfo(activity, userProfile, new ServerApi2.ItemListCallback3() {
						@Override
						public void onItemList(BaseModel item, String message) {
							if (message == null) {
								notifyDataSetChanged();
							} else if (message.indexOf("exist") > 0 && item instanceof UserProfile) {
								UserProfile tmp = (UserProfile) item;
								tmp.setUsername(".");
								ActivityStore.add(tmp);
								ActivityStore.save();
							}
						}
					});
				}
			}

			if (club != null) {
				UserProfile admin = club.getAdmin();
				if (admin != null) {
					if (!AppHelper.isEmptyOrNull(admin.getAvatar())) {
						Glide.with(view.getContext()).load(admin.getAvatar())
								.apply(new RequestOptions().signature(new ObjectKey(admin.avatarVersion))
										.placeholder(R.drawable.avatar_default_red))
								.into(avatarImage);
						isLoaded = true;
					}
				}
			}

			// Uses the default image when there is no club, no admin, or an empty admin avatar.
			if (!isLoaded) {
				avatarImage.setImageResource(R.drawable.avatar_default_red);
			}

			detailLabel.setText(ChatObject.describeMessage(true, record.lastMessage));

			// highlighted style
			if (record.unread) {
				detailLabel.setTextColor(ThemeHelper.getActionBarColor(view.getContext()));
				detailLabel.setTypeface(null, Typeface.BOLD);
				nameLabel.setTypeface(null, Typeface.BOLD);
			} else {
				detailLabel.setTextColor(AppUtils.getColor(view.getContext(), R.color.kTableViewDetailLabelColor));
				detailLabel.setTypeface(null, Typeface.NORMAL);
				nameLabel.setTypeface(null, Typeface.NORMAL);
			}

			view.findViewById(R.id.imgNotificationOff).setVisibility(record.visible ? View.GONE : View.VISIBLE);
			// For example, a time of 100.5 becomes (long) 978307300.5, which is 978307300 Unix
			// seconds. The else branch clears the label because the row view may be recycled.
			if (record.lastMessage.getTime() > 0.0) {
				// message time counts seconds from 2001-01-01 UTC
				long msdt = (long) (chatMessage.getTime() + 978307200.0);
				timeLabel.setText(TimeFormatter.timeAgo(msdt, parent.getContext()));
			} else {
				timeLabel.setText("");
			}

		} else {
			// Glide.clear cancels any load still aimed at this recycled view before the default
			// image is set, so an earlier row's avatar cannot appear here.
			Glide.with(view.getContext()).clear(avatarImage);
			avatarImage.setImageResource(R.drawable.avatar_default_red);
			detailLabel.setText("");
			detailLabel.setTypeface(null, Typeface.NORMAL);
			timeLabel.setText("");
		}

		// Listeners are set again on every bind so that they capture this row's record rather than
		// the record of the row the view was recycled from.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				notifyLongPress(view, record);
				return true;
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (record != null) {
					ActivityChatConversation.tryOpenConversation(record, activity, true);
				}
			}
		});

		return view;
	}
    	
    /**
     * One-to-one row. The record's peerId is used as the other user's id, and a non-empty
     * avatar replaces that user's stored avatar whenever the two differ, ignoring case.
     */
    View getItemView(int position, View listView, ViewGroup parent) 
    {
		if (listView == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
            listView = li.inflate(R.layout.chat_recent_item, null);
		}

		final HistoryRecord conversation = (HistoryRecord)getItem(position);
		AvatarImage avatarImage = listView.findViewById(R.id.imgFAvatar);
        TextView nameLabel = listView.findViewById(R.id.tvFUserName);
        final ImageView imgStatus = listView.findViewById(R.id.imgOnline);

        TextView detailLabel = listView.findViewById(R.id.tvLastMessage);
        TextView timeLabel = listView.findViewById(R.id.tvTime);

        //set avatar and name to friend list

        UserProfile userProfile = ActivityStore.findById(conversation.peerId);
        if (userProfile != null) {
            if (userProfile.isSelf()) {
                userProfile = AppConfig.getCurrentProfile().user;
            }
            else {
                if (!AppHelper.isEmptyOrNull(conversation.avatar)) {
                    if (userProfile.getAvatar() == null
                        || userProfile.getAvatar().compareToIgnoreCase(conversation.avatar) != 0) {
                        // refresh avatar
                        userProfile.setAvatar(conversation.avatar);
                        userProfile.started = true;
                        ActivityStore.save();
                    }
                }
            }
        }

        // An unknown peer gets a placeholder cached at once, without a save. The server reply
        // redraws the list and then copies the record's non-empty avatar into the stored profile.
        // In this bind, the avatar view is not updated.
        if (userProfile == null) {
            userProfile = new UserProfile();
            userProfile.setId(conversation.peerId);
            userProfile.started = true;
            ActivityStore.add(userProfile);

            ServerApi2.refreshUserInfo(activity, userProfile, new ServerApi2.ItemListCallback3() {
                @Override
                public void onItemList(BaseModel item, String message) {
                    notifyDataSetChanged();

                    if (!AppHelper.isEmptyOrNull(conversation.avatar)) {
                        // refresh avatar
                        UserProfile up = ActivityStore.findById(conversation.peerId);
                        up.setAvatar(conversation.avatar);
                    }
                }
            });
        }
        else {
            // A missing username falls back to the record title, written onto the cached profile
            // itself.
            if (AppHelper.isEmptyOrNull(userProfile.username)) {
                userProfile.username = conversation.title;
            }

            avatarImage.setMsAccount(userProfile);
            avatarImage.reloadAvatar(false, true);
        }

        nameLabel.setText(userProfile.username);
        nameLabel.setTypeface(null, (conversation.unread ? Typeface.BOLD : Typeface.NORMAL));

        listView.findViewById(R.id.imgNotificationOff).setVisibility(conversation.visible ? View.GONE : View.VISIBLE);
        
        
        if (conversation.isSelected()) {
        	imgStatus.setImageResource(R.mipmap.me_stt_on);
        }
        else {
        	imgStatus.setImageResource(R.mipmap.me_stt_off);
        }
        
        ChatMessage chatMessage = conversation.lastMessage;
        // Every field is rewritten in both branches because the row view may be recycled from
        // another record.
        if (chatMessage != null) {
        	detailLabel.setText(ChatObject.describeMessage(true, chatMessage));

            // highlighted style
            if (conversation.unread) {
                detailLabel.setTextColor(ThemeHelper.getActionBarColor(listView.getContext()));
                detailLabel.setTypeface(null, Typeface.BOLD);
            }
            else {
                detailLabel.setTextColor(AppUtils.getColor(listView.getContext(), R.color.kTableViewDetailLabelColor));
                detailLabel.setTypeface(null, Typeface.NORMAL);
            }
            if (conversation.lastMessage.getTime() > 0.0) {
                // message time counts seconds from 2001-01-01 UTC
                long msdt = (long) (chatMessage.getTime() + 978307200.0);
                timeLabel.setText(TimeFormatter.timeAgo(msdt, parent.getContext()));
            }
            else {
                timeLabel.setText("");
            }
        }
        else {
        	detailLabel.setText("");
        	detailLabel.setTextColor(AppUtils.getColor(listView.getContext(), R.color.kTableViewDetailLabelColor));
        	detailLabel.setTypeface(null, Typeface.NORMAL);
        	timeLabel.setText("");
        }

		listView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				notifyLongPress(view, conversation);
				return true;
			}
		});

		listView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (conversation != null) {
					ActivityChatConversation.tryOpenConversation(conversation, activity, true);
				}
			}
		});

		return listView;
    }

    /**
     * Keeps a reference to the given vector rather than a copy, then rebuilds the visible rows; a
     * later notifyDataSetChanged rebuilds them again from the same vector.
     */
    public void setItems(Vector<HistoryRecord> conversations) {
		this.conversations = conversations;
        this.rebuildVisibleItems();
    }

    public void setLongPressListener(LongPressListener listener) {
        this.listener = listener;
    }

    void notifyLongPress(View view, HistoryRecord conversation) {
        listener.onLongPress(view, conversation);
    }

    /**
     * Copies the source vector, removes hidden groups and sorts what remains. After each removal
     * the scan restarts from index 0, so it ends after one full pass without a removal; two hidden
     * groups take three passes.
     */
    void rebuildVisibleItems()
    {
        visibleConversations.removeAllElements();
        for (HistoryRecord conv : conversations) {
            visibleConversations.add(conv);
        }

        // drop group items without a known name and without message text
        boolean requireUpdated = true;
        while (requireUpdated) {
            requireUpdated = false;
            for (int i = 0; i < visibleConversations.size(); i++) {
                HistoryRecord tmpConv = visibleConversations.elementAt(i);
                if (tmpConv.isGroup()) {
                    Club club = AppConfig.getCurrentProfile().findGroupById(tmpConv.peerId);
                    if (club == null || AppHelper.isEmptyOrNull(club.getName())) {
                        if (tmpConv.lastMessage == null
                                || tmpConv.lastMessage.getText() == null
                                || tmpConv.lastMessage.getText().length() == 0) {
                            visibleConversations.removeElementAt(i);
                            requireUpdated = true;
                            break;
                        }
                    }
                }
            }
        }

        Collections.sort(visibleConversations, new Comparator<HistoryRecord>(){
            @Override
            public int compare(HistoryRecord lhs, HistoryRecord rhs) {
                if (lhs.lastMessage != null && rhs.lastMessage != null) {
                    return Double.compare(rhs.lastMessage.getTime(), lhs.lastMessage.getTime());
                }
                // Example: lhs without a message and rhs with one gives 1 - 0 = 1, placing lhs
                // later. Two records without messages give 0, and because Collections.sort is
                // stable they keep their source order.
                return (lhs.lastMessage == null ? 1 : 0) - (rhs.lastMessage == null ? 1 : 0);
            }
        });
    }


    /**
     * Chooses the group or one-to-one binder by view type; the view passed in was recycled from a
     * row of the same type.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View tmpView = null;
        int itemType = getItemViewType(position);
        if (itemType == 1) {
            tmpView = getGroupView(position, view, parent);
        }
        else {
            tmpView =  getItemView(position, view, parent);
        }
		return tmpView;
    }

	/**
	 * Every redraw request rebuilds from the source vector first, so new records and club names
	 * fetched since the last rebuild appear.
	 */
	@Override
	public void notifyDataSetChanged() {
		rebuildVisibleItems();
		super.notifyDataSetChanged();
	}

}
