/*
 * Handles the server's answer to a removal request started by GroupMembersFragment.removeMember.
 * On the active state it drops the member from the group and from the fragment's members list,
 * saves the profile's groups, asks the chat service for the member's kicked status, and posts
 * event 108. The spinner stays up until that lookup answers. Any other code hides the spinner and
 * shows the error.
 */
package app.groupmembers;

import app.chat.FirebaseChatService;
import app.event.ValueHolder;
import app.model2.ApiPaths;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;

class RemoveMemberCallback implements ServerApi2.StatusCallback {
    final GroupMembersFragment fragment;
    final UserProfile member;

    RemoveMemberCallback(GroupMembersFragment fragment, UserProfile member) {
        this.fragment = fragment;
        this.member = member;
    }

    @Override
    public void onResult(int responseCode, String errorMessage) {

        if (responseCode == ApiPaths.stateActive) {
            fragment.group.removeMember(member);
            fragment.members.remove(member);

            AppConfig.getCurrentProfile().saveGroups();

            RemoveMemberUnregisterCallback unregisterCallback = new RemoveMemberUnregisterCallback(this);
            FirebaseChatService.getInstance().loadKickedStatus(member.getId(), fragment.group.getIdString(), unregisterCallback);

            // event 108: a group member was removed
            EventBus.getDefault().post(new ValueHolder(108, null));
        } else {
            fragment.hideLoading();
            ToastHelper.showErrorToast(fragment.activity, errorMessage);
        }

    }
}
