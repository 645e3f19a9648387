/*
 * Shows and edits one group chat's settings and leaves or deletes the group. onViewCreated
 * registers the back handler and EventBus, then calls setupMemberList, which draws the shared
 * media list and calls refreshDetails from the cached group. It then asks the server for the group
 * and redraws when the reply arrives. Title and free-invite edits send the server a modified copy
 * of group and leave group itself alone. Leaving or removing first gets the server's result, then
 * clears local chat and profile state and finishes the host activity. newInstance must supply
 * group and conversation, since every method reads both.
 */
package app.groupmembers;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.chat.views.PhotoRowAdapter;
import com.tortefen.mykara.chat.views.PhotoViewer;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.chat.ChatMessage;
import app.chat.ChatNotifier;
import app.chat.ConversationHistory;
import app.chat.FirebaseChatService;
import app.event.ValueHolder;
import app.model2.ApiPaths;
import app.model2.Club;
import app.model2.ServerApi2;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util2.AppHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Properties panel for a group chat: title, member count, shared media list, notification switch
 * and the leave or remove action. refreshDetails picks the admin or member layout. The EventBus
 * registration made in onViewCreated is released in closeProperties, or else when the view is
 * destroyed.
 */
public class GroupChatPropertiesFragment extends BaseFragment
{




	/**
	 * Full-screen container for the photo viewer, hidden once setupMemberList runs.
	 */
	FrameLayout overlay;
	/**
	 * The leave dialog while it is shown; either of its buttons dismisses it and resets this to
	 * null.
	 */
	AlertDialog   dialog;
	ListView listView;

	LinearLayout selectedList;

	ChatNotifier conversation;


	View rootView;
	Club group;
	/**
	 * Consumes every back press and closes the panel through closeProperties; added in
	 * onViewCreated and removed in closeProperties.
	 */
	BaseActivity.BackPressHandler backListener = new BaseActivity.BackPressHandler() {

		@Override
		public boolean consumeBack()
		{
			closeProperties();
			return true;
		}
	};

	/**
	 * Static so callers without this fragment can use it. The listener gets 1 once local cleanup
	 * is done and 0 on any failure. The admin path runs the server call first. The member path
	 * sends notice 20 and cleans up only when that notice reports status 1; it neither clears
	 * history nor posts an event.
	 */
	public static void exitGroup( final ChatNotifier conversation, final Activity activity, final StatusCallback listener ){
		final Club group = conversation.getGroup();
		// Whether the current user is the group admin chooses between the server-side request and
		// the notice.
		if( group.getAdmin().isSelf() ){
			ServerApi2.sendChatGroupObject(activity, group, new ServerApi2.StatusCallback() {
				@Override
				public void onResult(int status, String message) {
					if( status == ApiPaths.stateActive ){
						try {
							conversation.clearHistory();
							FirebaseChatService.getInstance().clearLastMessage(conversation.getGroupId());
							FirebaseChatService.getInstance().deleteRecent(conversation.conversation);
							AppConfig.getCurrentProfile().removeGroupById( group.getId() );
							AppConfig.getCurrentProfile().saveGroups();

							// The listener is told of success before event 95 is posted.
							listener.onStatus(1,null);

							EventBus.getDefault().post(new ValueHolder(95, null));



						}
						catch( Throwable t ){
							t.getMessage();
							listener.onStatus(0,null);
						}
					}
					else{
						ToastHelper.showSuccessToast(activity, message);
						listener.onStatus(0,null);
					}
				}
			});
		}
		else {
			conversation.sendNotice(AppConfig.getCurrentProfile().user.username, 20, new StatusCallback() {
				@Override
				public void onStatus(int status, String message) {
					if (status == 1) {
						FirebaseChatService.getInstance().clearLastMessage(conversation.getGroupId());
						FirebaseChatService.getInstance().deleteRecent(conversation.conversation);
						AppConfig.getCurrentProfile().removeGroupById(group.getId());
						AppConfig.getCurrentProfile().saveGroups();

						listener.onStatus(1, null);
					} else {
						ToastHelper.showSuccessToast(activity, message);
						listener.onStatus(0, null);
					}
				}
			});
		}
	}

	/**
	 * The only place group and conversation are set; nothing else checks them for null.
	 */
	public static GroupChatPropertiesFragment newInstance(Club group, ChatNotifier conv ){
		GroupChatPropertiesFragment instance = new GroupChatPropertiesFragment();
		instance.group = group;
		instance.conversation = conv;
		return instance;
	}

	/**
	 * Unregisters here, so onDestroyView's isRegistered check skips a second unregister.
	 */
	void closeProperties( ){

		((BaseActivity)activity).removeBackPressHandler(backListener );
		closeFragment(false);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Sends preventInvite to the server first, and only a stateActive reply starts the leave. The
	 * local cleanup below runs right after the notice is sent, without waiting for its callback.
	 * onGroupLeft then runs on the UI thread whatever status the notice reports, so loading is
	 * never hidden on this path because the activity finishes.
	 */
	void leaveGroup( boolean preventInvite ){
		showLoading();
		ServerApi2.setGroupPreventAdd(activity, group, preventInvite, new ServerApi2.StatusCallback() {
			@Override
			public void onResult(int status, String message) {
				if( status == ApiPaths.stateActive ){
					conversation.sendNotice(AppConfig.getCurrentProfile().user.username, 12, new StatusCallback(){
						@Override
						public void onStatus(int status, String message) {

							activity.runOnUiThread( new Runnable() {
								@Override
								public void run() {

									onGroupLeft();

								}
							});
						}
					});
					// Keys are taken from the group's cache name and id string here, while
					// exitGroup uses the conversation's group id.
					FirebaseChatService.getInstance().clearLastMessage(group.getCacheName());

					FirebaseChatService.getInstance().getChatRecents().remove( group.getCacheName());
					ConversationHistory.deleteHistory( group.getIdString() );
					AppConfig.getCurrentProfile().removeGroupById(group.getId() );
					AppConfig.getCurrentProfile().saveGroups();
				}
				else {

					// Only the rejected path hides the loading indicator, because on success the
					// activity finishes.
					hideLoading();
					ToastHelper.showSuccessToast( activity, message);
				}
			}
		});
	}
	/**
	 * Fills the list with the conversation's link messages of kind 0. A tapped row of message type
	 * 1 opens in the photo viewer, and any other type opens as a recording. An empty list swaps to
	 * the no-data text. It ends with refreshDetails, so the details are first drawn from the
	 * cached group before the server replies.
	 */
	void setupMemberList() {

		listView = rootView.findViewById(R.id.listview);
		ArrayList<ChatMessage> members = conversation.currentMessages().getLinkMessages(0);
		PhotoRowAdapter adapter = new PhotoRowAdapter();
		adapter.setRecords(members);
		adapter.setListener(new ResultCallback(){

			@Override
			public void onResult(Object selection, int error, Object info){
				PhotoRowAdapter.PhotoItem item = (PhotoRowAdapter.PhotoItem)info;

				if( item.message.getType() == 1 )
					showMemberPanel(item.path);
				else
					openRecording( item.message );
			}

		});
		listView.setAdapter(adapter);

		if( members.size() == 0 ){
			listView.setVisibility( View.GONE );
			rootView.findViewById(R.id.tvNodata).setVisibility(View.VISIBLE);
		}
		overlay = rootView.findViewById(R.id.overlay);
		overlay.setVisibility( View.GONE  );

		refreshDetails();
	}


	/**
	 * Compares the trimmed text with the current name, so an unchanged title returns without a
	 * request. Lengths 5 to 50 inclusive are sent; for example "Band" (4 chars) or a 51-char title
	 * shows the error dialog, whose message is formatted with 50.
	 */
	void saveGroupTitle(){
		String newTitle = ((EditText)rootView.findViewById(R.id.tvGroupTitleEdit)).getText().toString().trim();
		if( newTitle.compareTo(group.getName()) == 0 )
			return;

		if( newTitle.length() < 5 || newTitle.length() > 50 ) {

			String msg = String.format(getString(R.string.gc_name_too_long), 50);
			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			adb.setTitle( R.string.error );
			adb.setMessage(msg );
			adb.setNegativeButton( R.string.close, null);
			adb.show();
			return;
		}

		showLoading();
		// The original group and an edited copy go to the server; group itself keeps its old name
		// here.
		final Club changedGroup = new Club();
		changedGroup.parseFrom(group);
		changedGroup.setName( newTitle );
		ServerApi2.editChatGroup(activity, group, changedGroup, new ServerApi2.ResultCallback() {
			@Override
			public void onSuccess(int status, Object result) {
				if( status == ApiPaths.stateActive ){
					// The new title is broadcast as notice 10 only after the server accepts the
					// edit.
					conversation.sendNotice(newTitle, 10, new StatusCallback() {
						@Override
						public void onStatus(int status, String message) {
							activity.runOnUiThread( new Runnable()	 {
								@Override
								public void run() {
									hideLoading();
									ToastHelper.showErrorToast(activity, getString(R.string.success ));
									// Passing the group's own name makes updateModifyButtons take
									// its equal branch, showing buttonModify0.
									updateModifyButtons(group.getName());
								}
							});

						}
					});
				}
			}

			@Override
			public void onError(int status, String message) {
				hideLoading();
				ToastHelper.showSuccessToast(activity, message);
			}
		});
	}

	/**
	 * Reads the current flag and sends a copy with it inverted. On stateActive the checkbox is
	 * redrawn from group.isFreeInvite(), so it shows whatever value group holds after the request.
	 */
	void toggleFreelyAddMember(){
		final boolean isFreeInvite = group.isFreeInvite();

		final Club changedGroup = new Club();
		changedGroup.parseFrom(group);
		changedGroup.setFreeInvite( !isFreeInvite );
		showLoading();
		ServerApi2.editChatGroup(activity, group, changedGroup, new ServerApi2.ResultCallback() {

			@Override
			public void onSuccess(int status, Object result) {
				hideLoading();
				if( status == ApiPaths.stateActive ){

					syncFreelyAddCheckbox();

				}
				else {
					ToastHelper.showSuccessToast(activity, result.toString());
				}
			}

			@Override
			public void onError(int status, String message) {
				hideLoading();
				ToastHelper.showSuccessToast(activity, message);
			}
		});

		group.isFreeInvite();
	}

	/**
	 * Kept so the leave button's handler can read the prevent-adding checkbox inside the dialog.
	 */
	View leaveDialog;

	/**
	 * dialog is assigned from adb.show() after both handlers are attached; the handlers reach the
	 * dialog only through that field.
	 */
	void showLeaveDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());

		View layout = LayoutInflater.from(getContext()).inflate(R.layout.chat_dialog_leavegroup, null);
		adb.setView(layout);
		leaveDialog = layout;

		layout.findViewById(R.id.buttonLeave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ctv = leaveDialog.findViewById(R.id.cbPreventAdding);
				// The prevent-adding checkbox state becomes leaveGroup's preventInvite.
				leaveGroup(ctv.isChecked());
				dialog.dismiss();
				dialog = null;
			}
		});
		layout.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog = null;
			}
		});
		dialog = adb.show();
	}

	/**
	 * On confirm, runs exitGroup for this conversation. Status 1 finishes the activity; status 0
	 * only hides loading, and any server message was already toasted by exitGroup.
	 */
	void showRemoveDialog(){
		final AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		adb.setTitle(R.string.warning);
		adb.setMessage(R.string.gc_remove_group_confirm);
		adb.setNegativeButton(R.string.cancel, null);
		adb.setPositiveButton(R.string.gc_remove_group_confirm_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				showLoading();
				exitGroup( conversation, getActivity(), new StatusCallback() {
					@Override
					public void onStatus(int status, String message) {
						hideLoading();
						if( status == 1 )
							activity.finish();
					}
				});
			}
		});

		adb.show();
	}
	/**
	 * A checked box means notifications are on, so the inverse goes to setOffNotification.
	 */
	void toggleNotification( ){
		AppCompatCheckBox ctv = rootView.findViewById(R.id.cbTurnOnNoti);

		conversation.setOffNotification( !ctv.isChecked() );
	}

	void openAddMember(){

		openFragment(GroupMembersFragment.newInstance( group, conversation ), true);
	}

	/**
	 * Runs once from setupMemberList and again after the server reply, setting the texts,
	 * visibility and click handlers each time. The member count uses the singular string up to 1
	 * and the plural above it: 1 gives gc_members_count1 and 3 gives gc_members_count.
	 */
	void refreshDetails(){
		TextView tvTitle = rootView.findViewById(R.id.tvGroupTitle);
		EditText etTitle = rootView.findViewById(R.id.tvGroupTitleEdit);
		tvTitle.setText( group.getName() );
		TextView tvMembers = rootView.findViewById(R.id.tvMembers);
		tvMembers.setText( group.getCurrentMembers() <= 1 ?
				String.format( getString( R.string.gc_members_count1), group.getCurrentMembers() )
				: String.format( getString( R.string.gc_members_count), group.getCurrentMembers() ));

		rootView.findViewById(R.id.vViewAddMember).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddMember();
			}
		});
		// The owner gets the editable title, the remove frame and the free-add row. Everyone else
		// gets the read-only title and the leave frame, and sees the free-add row only as a
		// moderator.
		if( group.isOwnedByMe() ){
			rootView.findViewById(R.id.titleAdmin).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.titleNonAdmin).setVisibility(View.GONE);

			etTitle.setText(group.getName());
			updateModifyButtons(group.getName());

			rootView.findViewById(R.id.buttonModify).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveGroupTitle();
				}
			});

			etTitle.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each keystroke compares the text with the current name to pick which modify
					// button shows.
					updateModifyButtons(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			rootView.findViewById(R.id.removeGroupFrame).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.leaveGroupFrame).setVisibility(View.GONE);
			rootView.findViewById(R.id.removeGroupFrame).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRemoveDialog();
				}
			});
			rootView.findViewById(R.id.vFreelyAddingMember).setVisibility( View.VISIBLE );
		}
		else {

			rootView.findViewById(R.id.titleAdmin).setVisibility(View.GONE);
			rootView.findViewById(R.id.titleNonAdmin).setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.buttonModify).setVisibility(View.GONE);
			rootView.findViewById(R.id.removeGroupFrame).setVisibility(View.GONE);
			rootView.findViewById(R.id.leaveGroupFrame).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.leaveGroupFrame).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLeaveDialog();
				}
			});
			if( group.isModerator( AppConfig.getCurrentProfile().user ))
				rootView.findViewById(R.id.vFreelyAddingMember).setVisibility( View.VISIBLE );
			else
				rootView.findViewById(R.id.vFreelyAddingMember).setVisibility( View.GONE );

		}


		syncFreelyAddCheckbox();

		CheckBox cbFreelyAdd = rootView.findViewById(R.id.cbFreelyAddMember);

		cbFreelyAdd.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleFreelyAddMember();

			}
		});

		CheckBox ctv = rootView.findViewById(R.id.cbTurnOnNoti) ;
		// Set before the listener is attached so that the first setChecked does not call
		// toggleNotification.
		ctv.setChecked( conversation.active );
		ctv.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				toggleNotification( );
			}
		});

		// setChecked in this callback fires the change listener only if the value differs, and the
		// listener then writes it back through setOffNotification.
		conversation.refresh(new StatusCallback() {
			@Override
			public void onStatus(int status, String message) {
				((CheckBox)rootView.findViewById(R.id.cbTurnOnNoti)).setChecked(conversation.active);
			}
		});

	}

	/**
	 * An unchanged name hides buttonModify and shows buttonModify0; any difference does the
	 * reverse.
	 */
	void updateModifyButtons( String newName ){
		if( newName.compareTo( group.getName()) == 0 ) {
			rootView.findViewById(R.id.buttonModify).setVisibility(View.GONE);
			rootView.findViewById(R.id.buttonModify0).setVisibility(View.VISIBLE);
		}
		else {
			rootView.findViewById(R.id.buttonModify).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.buttonModify0).setVisibility(View.GONE);
		}
	}
	/**
	 * Removes the current user from the cached group, saves the profile's groups, stops listening
	 * and finishes the activity.
	 */
	void	onGroupLeft(){
		group.removeMember( AppConfig.getCurrentProfile().user );
		AppConfig.getCurrentProfile().saveGroups();
		conversation.stopListening();
		activity.finish();

	}

	void openRecording( ChatMessage message ){
		PlayerActivity.startWithRecord(activity, message.media, null);
	}

	/**
	 * Shows only the given path at index 0 in a new viewer. Any earlier viewer is removed before
	 * the new one is added, and the viewer's own dismiss handler empties and hides the overlay.
	 * The entry animation is set to 300 ms.
	 */
	void showMemberPanel( String fpath ){

		conversation.currentMessages().getLinkMessages(1);



		ArrayList<String> files = new ArrayList<>();
		files.add(fpath );
		PhotoViewer photoViewer = new PhotoViewer( 0, files, getActivity() );
		photoViewer.dismissListener = new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				overlay.removeAllViews();
				overlay.setVisibility( View.GONE );
			}
		};
		overlay.removeAllViews();
		overlay.setVisibility( View.VISIBLE );
		overlay.addView(photoViewer.getView());
		Animation topToBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_view_bottom_top);
		topToBottom.setDuration( 300 );

		photoViewer.getView().startAnimation(topToBottom);

	}

	/**
	 * Finds the checkbox inside vFreelyAddingMember and sets it to the group's current free-invite
	 * flag.
	 */
	void syncFreelyAddCheckbox(){
		((CheckBox) rootView.findViewById(R.id.vFreelyAddingMember).findViewById(R.id.cbFreelyAddMember))
				.setChecked( group.isFreeInvite() );
	}

	@Override
	public void onUserVisible()
	{
		AppHelper.logError("onVisibility");
	}
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate(R.layout.fragment_properties_group_chat, null);
		selectedList = rootView.findViewById(R.id.listSelected);

		return rootView;
	}

	/**
	 * Events 108 and 93 redraw the member count with the same singular and plural rule as
	 * refreshDetails. Other numbers are ignored, and any exception while redrawing is dropped.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ValueHolder event) {
		try {

			switch ((event.number)) {

			case 108:
			case 93: {
				((TextView) rootView.findViewById(R.id.tvMembers)).setText(group.getCurrentMembers() <= 1 ?
						String.format(getString(R.string.gc_members_count1), group.getCurrentMembers())
						: String.format(getString(R.string.gc_members_count), group.getCurrentMembers()));
			}
			break;

		}
		}
		catch( Throwable t ){

		}
	}


	/**
	 * The order is back button, back handler, EventBus registration, a first draw, then the server
	 * request. A successful reply redraws through refreshDetails; an error only hides loading and
	 * keeps the first draw.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeProperties();

			}
		});

		((BaseActivity)activity).addBackPressHandler(backListener );

		setTitle( getResources().getString(R.string.information ).toUpperCase() );

		EventBus.getDefault().register(this);

		setupMemberList();
		showLoading();
		ServerApi2.sendChatGroupRequest(activity, group, new ServerApi2.ResultCallback() {

			@Override
			public void onSuccess(int status, Object result) {
				hideLoading();
				refreshDetails();

			}

			@Override
			public void onError(int status, String message) {
				hideLoading();
			}
		});


	}

	@Override
	public void onDestroyView()
	{
		// Leaving or removing the group finishes the activity without closeProperties.
		if( EventBus.getDefault().isRegistered(this) )
			EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

}
