/*
 * Shows a live room's pending song and MC requests so they can be approved or rejected. The
 * fragment must be built with newInstance, which hands it the RoomController. onActivityCreated
 * sets up the action bar and then, only when the room is present, builds the TurnListAdapter and
 * observes pendingTurnsData. Each emission refills the list and switches between the list and the
 * empty view. The row buttons report through the TurnListener: a swipe opens a reject or delete
 * confirmation, and a drag approves the request. API results appear as toasts only while the
 * fragment still has an activity.
 */
package songrequest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.image.ResultCallback
import app.liveroom.RoomController
import app.liveroom.queue.TurnListAdapter
import app.model2.ApiError
import app.model2.QueueEntry
import app.util.ToastHelper
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment

class SongRequestFragment : BaseFragment() {
    /**
     * Copied from liveRoom.isMaster() in newInstance; as a plain field it is not kept when the
     * system recreates the fragment.
     */
    private var isHost: Boolean = false
    /**
     * Set only by newInstance and not stored in arguments, so a recreated instance has it unset;
     * hence the isInitialized check below.
     */
    private lateinit var liveRoom: RoomController
    private lateinit var orderSongAdapter: TurnListAdapter

    companion object {
        /**
         * Assigns fields directly rather than through an arguments Bundle, so nothing here
         * survives the system recreating the fragment.
         */
        fun newInstance(liveRoom: RoomController): SongRequestFragment {
            return SongRequestFragment().apply {
                this.liveRoom = liveRoom
                this.isHost = liveRoom.isMaster()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_request_song, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = ViewUtils.findViewById(view, R.id.actionbar)
        val params = actionBar.layoutParams as ConstraintLayout.LayoutParams
        // Moves the action bar below the status bar; the cast above throws if the bar's parent is
        // not a ConstraintLayout.
        params.topMargin = ViewUtils.getStatusBarHeight(requireContext())
        actionBar.layoutParams = params

        val tvTitle = ViewUtils.findTextView(view, R.id.tv_title)
        tvTitle.text = getString(R.string.check_song)

        val swipeRefresh = ViewUtils.findViewById(view, R.id.swipe_refresh_request_song)
        // Pull-to-refresh is turned off; updateList only shows or hides this container.
        swipeRefresh.isEnabled = false

        val btnBack = ViewUtils.findViewById(view, R.id.btn_back)
        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Recreated by the system without its room: only the bare screen is shown.
        if (!::liveRoom.isInitialized) return
        setupAdapter()
        observeTurns()
    }

    private fun setupAdapter() {
        // Configure "No Data" views
        val tvNoData = ViewUtils.findTextView(view, R.id.tv_no_data)
        tvNoData.text = getString(R.string.no_requested_song)

        val songActionListener = object : TurnListAdapter.TurnListener {
            override fun onTurnClick(vtRoomTurn: QueueEntry) {
                // No action for song click
            }

            override fun onAddClick() {
                // No refresh action
            }

            // Every target position is accepted.
            override fun canMoveTo(vtRoomTurn: QueueEntry, position: Int): Boolean = true

            // An entry with index 1 goes to the MC path (approveMc), and any other index to the
            // turn path (approveTurn); the same split is used in onTurnDragged.
            override fun onTurnSwiped(vtRoomTurn: QueueEntry, position: Int) {
                if (vtRoomTurn.index == 1) {
                    showRejectDialog(vtRoomTurn)
                } else {
                    showDeleteDialog(vtRoomTurn)
                }
            }

            override fun onTurnDragged(vtRoomTurn: QueueEntry, position: Int) {
                if (vtRoomTurn.index == 1) {
                    // Approve MC
                    liveRoom.approveMc(vtRoomTurn, true, object : ResultCallback {
                        override fun onLoaded(error: ApiError?) {
                            // The callback can arrive after the fragment has left its activity;
                            // activity is then null and nothing is shown.
                            val act = activity ?: return
                            if (error == null) {
                                // Only the MC branch refreshes the adapter itself; the turn branch
                                // below does not.
                                orderSongAdapter.notifyDataSetChanged()
                                ToastHelper.showErrorToast(
                                    act,
                                    act.getString(R.string.success)
                                )
                            } else {
                                ToastHelper.showSuccessToast(act, error.errorMessage)
                            }
                        }
                    })
                } else {
                    // Approve Turn
                    liveRoom.approveTurn(vtRoomTurn, true, ResultCallback {
                        val act = activity ?: return@ResultCallback
                        if (it == null) {
                            ToastHelper.showErrorToast(
                                act,
                                act.getString(R.string.success)
                            )
                        } else {
                            ToastHelper.showSuccessToast(act, it.errorMessage)
                        }
                    })
                }
            }

            override fun onTurnMoved(vtRoomTurn: QueueEntry, fromPos: Int, toPos: Int) {
                // No move support
            }
        }

        orderSongAdapter = TurnListAdapter(liveRoom, songActionListener, 2)

        val rvRequestSong = ViewUtils.findRecyclerView(view, R.id.rv_request_song)
        rvRequestSong.adapter = orderSongAdapter
        rvRequestSong.layoutManager = LinearLayoutManager(requireContext())
    }

    private fun showDeleteDialog(vtRoomTurn: QueueEntry) {
        // Calls approveTurn with false only after the user confirms; a toast appears only when the
        // call fails.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.delete_song_confirm)
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setPositiveButton(R.string.ok) { dialog, _ ->
                liveRoom.approveTurn(vtRoomTurn, false, ResultCallback { error ->
                    val act = activity ?: return@ResultCallback
                    if (error != null) {
                        ToastHelper.showSuccessToast(act, error.errorMessage)
                    }
                })
            }
            .create()
            .show()
    }

    private fun showRejectDialog(vtRoomTurn: QueueEntry) {
        // The MC counterpart of showDeleteDialog: approveMc with false after confirmation, with a
        // toast only on failure.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.mc_reject_confirm)
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setPositiveButton(R.string.ok) { dialog, _ ->
                liveRoom.approveMc(vtRoomTurn, false, ResultCallback { error ->
                    val act = activity ?: return@ResultCallback
                    if (error != null) {
                        ToastHelper.showSuccessToast(act, error.errorMessage)
                    }
                })
            }
            .create()
            .show()
    }

    private fun observeTurns() {
        // One list is reused for every emission, so updateList always receives this same instance.
        val turns = mutableListOf<QueueEntry>()

        // The observer is bound to the lifecycle of the fragment's view.
        liveRoom.pendingTurnsData.observe(viewLifecycleOwner) { result ->
            turns.clear()
            turns.addAll(result!!)
            updateList(turns)
        }
    }

    private fun updateList(turns: List<QueueEntry>) {
        orderSongAdapter.submitTurns(turns)

        // An empty list shows the no-data view and hides the list container; any entries reverse
        // this.
        if (turns.size == 0) {
            val viewNoData = ViewUtils.findViewById(view, R.id.view_no_data)
            viewNoData.visibility = View.VISIBLE
            val swipeRefresh = ViewUtils.findViewById(view, R.id.swipe_refresh_request_song)
            swipeRefresh.visibility = View.GONE
        } else {
            val viewNoData = ViewUtils.findViewById(view, R.id.view_no_data)
            viewNoData.visibility = View.GONE
            val swipeRefresh = ViewUtils.findViewById(view, R.id.swipe_refresh_request_song)
            swipeRefresh.visibility = View.VISIBLE
        }
    }
}
