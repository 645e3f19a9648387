/*
 * Shows a one-to-one chat's settings, with the shared media list, the notification switch and
 * deletion of the conversation. newInstance supplies the conversation, and onViewCreated closes at
 * once without one; otherwise it adds the back handler and builds everything in setupMemberList.
 * The back handler and the overlay share state: a visible photo overlay is closed before the panel
 * itself. Deletion passes through a confirm dialog, sends a notice, clears local chat and profile
 * state and finishes the activity.
 */
package app.groupmembers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.chat.views.PhotoRowAdapter;
import com.tortefen.mykara.chat.views.PhotoViewer;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.recorder.PlayerActivity;

import app.chat.ChatConversation;
import app.chat.ChatMessage;
import app.chat.FirebaseChatService;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.model2.UserProfile;
import v9.AppConfig;
import java.util.ArrayList;

public class PrivateChatPropertiesFragment extends BaseFragment  {

	ViewGroup overlay;
	ListView listView;

	LinearLayout selectedList;

	ChatConversation conversation;


	View rootView;
	UserProfile privateChat;
	/**
	 * Always consumes the back press: a visible photo overlay is emptied and hidden first, and the
	 * panel closes only on the next press.
	 */
	BaseActivity.BackPressHandler backListener = new BaseActivity.BackPressHandler() {

		@Override
		public boolean consumeBack()
		{
			if( overlay.getVisibility() == View.VISIBLE ){
				overlay.removeAllViews();
				overlay.setVisibility( View.GONE  );
				return true;
			}
			closeProperties();
			return true;
		}
	};

	/**
	 * The UserProfile argument is stored as privateChat.
	 */
	public static PrivateChatPropertiesFragment newInstance(UserProfile group, ChatConversation conv ){
		PrivateChatPropertiesFragment instance = new PrivateChatPropertiesFragment();
		instance.privateChat = group;
		instance.conversation = conv;
		return instance;
	}



	/**
	 * Shows the one tapped path at index 0; the overlay is cleared before the viewer is added.
	 */
	void showMemberPanel( String path){
		conversation.currentMessages().getLinkMessages(1);



		ArrayList<String> files = new ArrayList<>();
		files.add(path );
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

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		rootView = inflater.inflate(R.layout.fragment_properties_private_chat, null);
		selectedList = rootView.findViewById(R.id.listSelected);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Closing here happens before the back handler is added, so closeProperties has nothing to
		// undo.
		if( conversation == null ){
			closeFragment(false);
			return;
		}

		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeProperties();

			}
		});

		((BaseActivity)activity).addBackPressHandler(backListener );

		setTitle( getResources().getString(R.string.information ).toUpperCase() );


		setupMemberList();


	}

	/**
	 * Only removes the back handler, since this panel never registers with EventBus.
	 */
	void closeProperties( ){

		((BaseActivity)activity).removeBackPressHandler(backListener );
		closeFragment(false);
	}

	/**
	 * Sends notice 20, then cleans up whatever status comes back. Loading is hidden on the UI
	 * thread, and the history, the last message keyed by user key, the recent entry and the
	 * profile entry keyed by peer id are cleared before the activity finishes. An exception hides
	 * loading and leaves the activity open.
	 */
	void deleteConversation(){
		showLoading();
		conversation.sendNotice(AppConfig.getCurrentProfile().user.username, 20, new StatusCallback() {
			@Override
			public void onStatus(int status, String message) {
				try{
					activity.runOnUiThread( new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					});



					conversation.clearHistory();

					FirebaseChatService.getInstance().clearLastMessage(conversation.getUserKey());
					FirebaseChatService.getInstance().deleteRecent(conversation.conversation);

					// The peer id is the key for this chat's entry in the profile's group list.
					AppConfig.getCurrentProfile().removeGroupById(conversation.conversation.peerId);
					AppConfig.getCurrentProfile().saveGroups();

					activity.finish();
				}
				catch( Throwable t ){
					hideLoading();
					t.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same media list and tap rules as the group panel, plus wiring for the delete frame and the
	 * notification switch.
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


		rootView.findViewById(R.id.removeGroupFrame).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.removeGroupFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 showDeleteDialog();
			}
		});

		CheckBox ctv = rootView.findViewById(R.id.cbTurnOnNoti) ;
		// Set before the listener is attached so the first value is not written back.
		ctv.setChecked( conversation.active );
		ctv.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Checked means notifications are on, so the inverse is stored.
				conversation.setOffNotification( !buttonView.isChecked() );
			}
		});

		// The refreshed value can fire the listener above when it differs from the box.
		conversation.refresh(new StatusCallback() {
			@Override
			public void onStatus(int status, String message) {
				((CheckBox)rootView.findViewById(R.id.cbTurnOnNoti)).setChecked(conversation.active);
			}
		});

	}

	/**
	 * deleteConversation runs only from the positive button; cancel just closes the dialog.
	 */
	void showDeleteDialog(){
		AlertDialog.Builder adb = new AlertDialog.Builder( getContext() );
		adb.setTitle( R.string.warning );
		adb.setMessage( R.string.gc_remove_a_conversation );
		adb.setNegativeButton( R.string.cancel, null);
		adb.setPositiveButton( R.string.delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						deleteConversation();
					}
				});

		adb.show();
	}

	void openRecording( ChatMessage message ){
		PlayerActivity.startWithRecord(activity, message.media, null);
	}

}
