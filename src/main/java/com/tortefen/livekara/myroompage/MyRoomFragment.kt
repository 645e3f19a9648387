/*
 * Shows a list of rooms fetched from ServerApi and turns row taps into joins, enters, shares,
 * account views, melmevan pushes and friend invites. onActivityCreated starts a load and builds
 * the views, and onStart loads again each time the fragment starts. loadRooms fills the shared
 * rooms list and hands it to MyRoomAdapter. Inviting opens a FriendFinderFragment, registers
 * backPressHandler on the hosting BaseActivity, and the chosen friends come back through
 * onFriendsSelected.
 */
package com.tortefen.livekara.myroompage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.dialog2.ShareMenuHelper
import app.friends.FriendFinderFragment
import app.model2.Room
import app.model2.ServerApi
import app.model2.UserProfile
import app.melmevan.MelmeVanFragment
import app.roomlist.RoomAdapter
import v9.AppConfig
import app.util.ToastHelper
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity
import com.tortefen.mykara.activity.MainActivity
import com.tortefen.mykara.fragment.BaseFragment
import com.tortefen.mykara.utils.ActivityFragmentCarrier
import app.util2.AppHelper
import app.util.NetworkUtils
import java.util.Vector

/**
 * Lists the user's rooms and routes row actions to invite, share, join and melmevan screens.
 */
class MyRoomFragment : BaseFragment() {

    companion object Factory {
        fun create(): MyRoomFragment = MyRoomFragment()
    }


    // MARK: - Members
    lateinit var adapter: MyRoomAdapter
    /**
     * Only ever set to 0 here; the load callback reads it to decide whether a result replaces
     * rooms (page 0) or is appended to them.
     */
    var page: Int = 0
        private set

    var scrollPosition = 0
    /**
     * Read only in onActivityCreated, so it must be set before that runs to hide the action bar.
     */
    var hideActionBar = false
    private var needsRefresh = false
    /**
     * Holds the finder last opened by openFriendFinder so backPressHandler can close it.
     */
    private var finder: FriendFinderFragment? = null

    private val screenName = "CreateRoom"


    /**
     * The same list object is handed to the adapter through setRooms. It is cleared only when a
     * page-0 result has at least one room, so an empty result keeps the old rows on screen.
     */
    val rooms = ArrayList<Room>()


    // MARK: - BackPressHandler
    // Closes the friend finder, reloads the list when the user comes back and unregisters itself.
    private val backPressHandler = object : BaseActivity.BackPressHandler {
        // Returning true marks the back press as handled. Removing itself means one registration
        // covers one back press per openFriendFinder call.
        override fun consumeBack(): Boolean {
            finder?.closeFragment(false)
            loadRooms(true)

            (activity as BaseActivity).removeBackPressHandler(this)
            return true
        }
    }

    // MARK: - Data Loading
    private fun loadRooms(reset: Boolean) {

        // Passing false keeps the current page, so a later result is appended to rooms instead of
        // replacing them.
        if (reset) {
            page = 0
        }

        showLoading()

        ServerApi.fetchRoomMembersPage(
            context,
            0,
            object : ServerApi.ListCallback {

                // Both branches hide the loader that showLoading started, so it never stays up
                // after a reply.
                override fun onError(code: Int, message: String?) {
                    hideLoading()
                    ToastHelper.showSuccessToast( activity, message)
                }

                override fun onSuccess(
                    code: Int,
                    hasMore: Boolean,
                    listVtRooms: ArrayList<*>?
                ) {
                    hideLoading()

                    // A null or empty reply leaves rooms and the adapter exactly as they were.
                    if (listVtRooms != null && listVtRooms.size > 0) {

                        if (page == 0) {
                            rooms.clear()
                        }

                        // The cast is unchecked and assumes every element of the reply is a Room.
                        rooms.addAll(listVtRooms as Collection<Room>)
                        adapter.setRooms(rooms)
                    }
                }
            }
        )
    }


    // MARK: - Actions
    private fun onFriendsSelected(vtRoom:Room, vectorAccount: Vector<*>?) {
        // The finder is dismissed first. Invites go out only when at least one account was chosen.
        activity.onBackPressed()
        if (vectorAccount != null && vectorAccount.size > 0) {
            inviteFriends(vectorAccount as Vector<UserProfile>, vtRoom);
        }
    }

    /**
     * Finishes the whole hosting activity, not just this fragment, with the same slide-out
     * animation that MyRoomPageActivity uses.
     */
    private fun onBackClick(view: View){
        requireActivity().finish()
        requireActivity().overridePendingTransition( R.anim.hold, R.anim.slide_out_bottom);
    }

    // MARK: - Setup View
    private fun setupViews(){

        // Relies on view, so this must run after onCreateView has inflated the layout.
        ViewUtils.findView(view, R.id.btn_back).setOnClickListener {
            onBackClick(it)
        }
        ViewUtils.findTextView(view, R.id.tv_title).setText(getString(R.string.my_liveroom))

        // A new adapter is created on every setupViews call and is given the current rooms
        // straight away.
        adapter = MyRoomAdapter()
        adapter.setRooms(rooms)

        /* Setup room listener */
        adapter.itemListener =  object : RoomAdapter.Listener {
            override fun onRoomClick(vtRoom: Room?) {
                joinRoomById(vtRoom);
            }

            override fun onRoomEnter(vtRoom: Room?) {
                enterRoom(vtRoom);
            }

            override fun onRoomShare(vtRoom: Room) {
                ShareMenuHelper.showPlaylistMenu(requireActivity(), vtRoom)
            }

            override fun onAccountClick(vtAccount: UserProfile) {
                ActivityFragmentCarrier.showAccount( activity, vtAccount)
            }
        };

        /* Setup room listener */
        adapter.roomListener =  object : RoomViewHolder.RoomClickListener {
            override fun onMelmevanClick(vtRoom: Room) {
                // Open melmevan fragment
                val melmeVanFragment = MelmeVanFragment.newInstance(vtRoom,null,activity)
                // newInstance may return null, and then nothing is pushed.
                if(melmeVanFragment!=null) {
                    pushFragment(melmeVanFragment, true)
                }
            }

            override fun onShareClick(vtRoom: Room) {
                ShareMenuHelper.showRoomMenu(activity, vtRoom)
            }

            // The host enters her room (joinRoomById offers an expired one's renewal); creating a
            // room (no room tapped) needs a subscribed profile, everyone else gets the VIP prompt.
            override fun onJoinClick(vtRoom: Room?) {
                // Open : vip dialog if required
                val profile = AppConfig.getCurrentProfile()
                // When a room is given, the VIP flag is not checked. When it is null, a non-VIP
                // profile gets showVipDialog instead of a join.
                if( vtRoom != null || profile.isVipUser ){
                    joinRoomById(vtRoom)
                } else {
                    showVipDialog()
                }



            }
            override fun onInviteClick(vtRoom: Room  ) {
                openFriendFinder(vtRoom)
            }
        };

        // Init recyclerview
        val recyclerView = ViewUtils.findRecyclerView(view, R.id.listview)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

    }


    fun openFriendFinder(vtRoom: Room  )
    {
        // Stored in finder before it is shown, so consumeBack can close this instance.
        val fragment = FriendFinderFragment()
        finder = fragment
        // The lambda captures vtRoom, so the chosen friends are invited to the room whose row was
        // tapped.
        fragment.configure(104) { friends -> onFriendsSelected(vtRoom,friends)}
        val activity = activity
        // Under MainActivity or MyRoomPageActivity the finder sits at offset 0. Any other host
        // shifts it down by the status bar height.
        if (activity is MainActivity || activity is MyRoomPageActivity ) {
            fragment.topOffset = 0
        } else {
            fragment.topOffset = ViewUtils.getStatusBarHeight(context)
        }

        fragment.pageKey = vtRoom

        (activity as BaseActivity).addBackPressHandler(backPressHandler)
        showFragment(fragment,true)
    }


    /**
     * The action bar is hidden before the first load and before the list is wired up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (hideActionBar){
            ViewUtils.findView(view, R.id.actionbar).visibility =View.GONE
        }

        loadRooms(true)
        setupViews()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_my_room_page, container, false)
    }

    override fun onStart() {
        super.onStart()
        AppHelper.log("onResume")

        // The flag is cleared before the claim, so one set leads to at most one claim. The claim
        // also needs a network connection and a profile item found by id 1300.
        if (needsRefresh) {
            needsRefresh = false



            val context = requireContext()
            if (NetworkUtils.isNetworkAvailable(context)) {
                val rewardRule =
                    AppConfig.getCurrentProfile().findItemById(1300)
                if (rewardRule != null) {
                    ServerApi.claimReward(
                        requireActivity(),
                        rewardRule,
                        null,
                        RewardSaveCallback()
                    )
                }
            }
        }
        if (adapter != null)  {
            // Row 0 follows the profile as it is now, also when the reload below keeps the rooms.
            adapter.setRooms(rooms)
            // Runs on every start, including the first, so the load from onActivityCreated is
            // followed by a second one from page 0.
            loadRooms(true)
        }
    }
}
