/*
 * Shows a full-screen dialog for searching users and picking moderators for a room, without going
 * over the room's maxMod limit. An IME search action stores the trimmed query, clears the loaded
 * lists and calls fetchMods. fetchMods asks ServerApi2 for a page of users, and showResults turns
 * each page into AccountItem rows in the shared items list. Scrolling near the end loads further
 * pages while hasMore is true. The select button passes the picked account ids to the onModAdded
 * callback and closes the dialog. setupViews needs the inflated view, so it runs from
 * onActivityCreated, after onCreateView.
 */
package com.tortefen.livekara.create

import app.accountlist.AccountAdapter
import app.accountlist.AccountItem
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortefen.mykara.R
import app.model2.ActivityStore
import app.model2.BaseModel
import app.model2.LocationInfo
import app.model2.Membership
import app.model2.Room
import app.model2.ServerApi2
import app.model2.UserProfile
import app.util.NetworkUtils
import app.util.LinearLoadMoreListener
import app.util.LoadingDialog
import app.util.ThemeHelper
import app.util.ToastHelper
import app.util.ViewUtils
import java.util.ArrayList
import java.util.Vector

class AddModDialog : DialogFragment() {
    /**
     * Supplies modIds, maxMod and members; it is read throughout but never changed here.
     */
    private lateinit var vtRoom: Room
    private var multiSelect = false
    /**
     * Filled from ThemeHelper.getActionBarColor and handed to the adapter as textColor.
     */
    private var spanCount = 0
    private lateinit var addAdapter: AccountAdapter
    private lateinit var progress: LoadingDialog
    private var hasMore = false
    private lateinit var onModAdded: (ArrayList<Long>) -> Unit
    /**
     * Rows shown in the adapter, built up across pages, minus users who are already room members.
     */
    private val items: MutableList<AccountItem> = ArrayList()
    /**
     * Every profile returned so far, members included; its size is sent with each fetch and
     * decides the offline and empty-state branches.
     */
    private val selectedMods = mutableListOf<UserProfile>()

    private var searchText = ""

    companion object {
        fun newInstance(
            activity: Activity,
            room: Room,
            multiSelect: Boolean,
            onModAdded: (ArrayList<Long>) -> Unit
        ): AddModDialog {
            // Fields are assigned on the new instance here; setupViews and later calls read them.
            val factory = AddModDialog()
            factory.vtRoom = room
            factory.multiSelect = multiSelect
            factory.onModAdded = onModAdded
            factory.spanCount = ThemeHelper.getActionBarColor(activity)
            return factory
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ReportDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_mod_dialog, container, false)
    }

    private fun setupViews() {
        progress = LoadingDialog(requireContext())
        // Setup recycler view
        addAdapter = AccountAdapter().apply {
            textColor = spanCount
            // Seeds the adapter's selectedIndex with the current moderator count, the same value
            // the limit label starts from.
            selectedIndex = vtRoom.modIds.size
            updateLimitText(vtRoom.modIds.size)
            // The adapter calls this with a count and keeps the check only if it returns true.
            // With maxMod 5, a count of 6 returns false and the label stays at its last value. The
            // select button is visible only while the count is above zero.
            onAccountCheck = {
                if (it <= vtRoom.maxMod) updateLimitText(it)
                if (it > 0) ViewUtils.findView(view, R.id.btn_select).visibility = View.VISIBLE
                else ViewUtils.findView(view, R.id.btn_select).visibility = View.GONE
                it <= vtRoom.maxMod
            }
        }

        ViewUtils.findRecyclerView(view, R.id.rv_mod_search).run {
            // Clears older listeners first, so only one load-more listener ever calls fetchMods.
            clearOnScrollListeners()
            adapter = addAdapter

            val manager = LinearLayoutManager(requireContext())
            layoutManager = manager
            addOnScrollListener(LinearLoadMoreListener(manager, object : LinearLoadMoreListener.LoadMoreListener {
                override fun onLoadMore(currentPage: Int, totalItemCount: Int) {
                    // Further pages are requested only while the last response reported more data.
                    if (hasMore) fetchMods()
                }
            }))
        }

        // Setup search info
        ViewUtils.findEditText(view, R.id.edt_search_mod).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Only the IME search action starts a query; typing alone triggers nothing.
        ViewUtils.findEditText(view, R.id.edt_search_mod).setOnEditorActionListener(::onSearchAction)

        // Focus the search field
        ViewUtils.findEditText(view, R.id.edt_search_mod).requestFocus()

        ViewUtils.findView(view, R.id.btn_exit).setOnClickListener(::onExitClick)
        ViewUtils.findView(view, R.id.btn_select).setOnClickListener(::onSelectClick)
        // Hidden until the adapter reports at least one checked account.
        ViewUtils.findView(view, R.id.btn_select).visibility = View.GONE
    }

    private fun onSearchAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Returning false for other actions leaves them to the default editor handling.
        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchText = v.text.toString().trim()

            // Hide the input method
            hideKeyboard()
            // Restart the search
            resetAndFetch()

            true
        } else {
            false
        }
    }

    private fun onExitClick(v: View) {
        dismiss()
    }

    private fun onSelectClick(v: View) {
        addSelectedMods()
    }

    /**
     * Moderator total counts current room moderators plus the new picks against maxMod. For example,
     * 3 moderators plus 3 picks with maxMod 5 gives 6, so nothing is added and the dialog stays open.
     */
    private fun addSelectedMods() {
        // This limit check comes before any side effect, so a rejected pick leaves the store and
        // the callback untouched.
        val selectedAccounts = addAdapter.getSelectedAccounts()
        val totalMods = vtRoom.modIds.size + selectedAccounts.size
        if (totalMods > vtRoom.maxMod) {
            ToastHelper.showSuccessToast(requireActivity(), getString(R.string.mod_count_over_max))
            return
        }
        hideKeyboard()
        // With nothing picked, the keyboard is hidden but the dialog stays open.
        if (selectedAccounts.size > 0) {
            // Each picked account is passed to ActivityStore.addEntry before the caller gets the
            // ids.
            selectedAccounts.forEach { ActivityStore.addEntry(it, true) }

            onModAdded.invoke(ArrayList(selectedAccounts.map { it.id }))

            // Close this dialog
            dismiss()
        }
    }

    private fun fetchMods() {
        // With no network, no request is made and the progress indicator is dismissed.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            showProgress()
            ServerApi2.fetchNearbyUsers(
                requireActivity(),
                searchText,
                selectedMods.size,
                object : ServerApi2.HistoryCallback {
                    override fun onListLoaded(
                        response: Vector<BaseModel>?,
                        statusCode: String?,
                        statusId: Long,
                        hasMore: Boolean,
                        message: String?
                    ) {
                        // Any server message is shown before the results are processed. A null
                        // response still dismisses progress but leaves the views unchanged.
                        message?.let { ToastHelper.showSuccessToast(requireActivity(), message) }
                        dismissProgress()
                        if (response != null) {
                            val list = ArrayList<BaseModel>()
                            list.addAll(response)
                            showResults(hasMore, list)
                        }
                    }

                    override fun onFailure(
                        response: Vector<BaseModel>?,
                        value: Double,
                        location: LocationInfo?,
                        statusId: Long,
                        hasMore: Boolean,
                        message: String?
                    ) {
                        dismissProgress()
                        message?.let { ToastHelper.showSuccessToast(requireActivity(), message) }
                    }
                }
            )
        } else {
            dismissProgress()

            // If profiles are already loaded, the list stays on screen and only a toast appears;
            // otherwise the offline view replaces everything.
            if (selectedMods.size > 0) {
                ToastHelper.showSuccessToast(requireActivity(), getString(R.string.internet_offline))
            } else {
                // Update states
                ViewUtils.findView(view, R.id.view_init).visibility = View.GONE
                ViewUtils.findView(view, R.id.rv_mod_search).visibility = View.GONE
                ViewUtils.findView(view, R.id.view_offline).visibility = View.VISIBLE
                ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE
            }
        }
    }

    private fun resetAndFetch() {
        // A blank query returns before clearing, so the previous results stay on screen.
        if (searchText.isBlank()) {
            return
        }
        // Clearing both lists makes the next fetch send a count of 0, so it starts from the first
        // page.
        selectedMods.clear()
        items.clear()
        fetchMods()
    }

    private fun showResults(hasMore: Boolean, users: ArrayList<*>?) {
        dismissProgress()

        // Update states
        ViewUtils.findView(view, R.id.view_init).visibility = View.GONE
        ViewUtils.findView(view, R.id.rv_mod_search).visibility = View.VISIBLE
        ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
        ViewUtils.findView(view, R.id.view_no_data).visibility = View.GONE

        // Removes the loading row added after the previous page; a new one is added at the end
        // only if hasMore is true.
        addAdapter.removeLoadingItem()
        this.hasMore = hasMore
        users?.run {
            if (users.size > 0) {
                for (user in users) {
                    if (user is Membership) {
                        // Membership results are unwrapped to their account, which must be
                        // non-null.
                        val account = user.account!!
                        selectedMods.add(account)
                        var shouldAdd = true
                        // Skips users already in the room. For example, if a page returns A and B
                        // and B is a member, both go into selectedMods but only A becomes a row.
                        vtRoom.members?.forEach {
                            if (it.id == account.id) {
                                shouldAdd = false
                            }
                        }

                        if (shouldAdd) {
                            val oneItem = AccountItem(account)
                            oneItem.state = AccountItem.State.DEFAULT
                            items.add(oneItem)
                        }
                    } else if (user is UserProfile) {
                        selectedMods.add(user)

                        // Should remove existing room members
                        var shouldAdd = true
                        vtRoom.members?.forEach {
                            if (it.id == user.id) {
                                shouldAdd = false
                            }
                        }

                        if (shouldAdd) {
                            val oneItem = AccountItem(user)
                            oneItem.state = AccountItem.State.DEFAULT
                            items.add(oneItem)
                        }
                    }
                }

                // The count and label are reset to the existing moderator count after each
                // non-empty page.
                addAdapter.selectedIndex = vtRoom.modIds.size
                updateLimitText(vtRoom.modIds.size)
                addAdapter.updateAccounts(items)
            } else if (selectedMods.size == 0) {
                addAdapter.updateAccounts(items)
                addAdapter.selectedIndex = vtRoom.modIds.size
                updateLimitText(vtRoom.modIds.size)

                // Update states
                ViewUtils.findView(view, R.id.view_init).visibility = View.GONE
                ViewUtils.findView(view, R.id.rv_mod_search).visibility = View.GONE
                ViewUtils.findView(view, R.id.view_offline).visibility = View.GONE
                ViewUtils.findView(view, R.id.view_no_data).visibility = View.VISIBLE
            }

            if (hasMore) {
                addAdapter.addLoadingItem()
            }
        }
    }

    private fun showProgress() {
        try {
            if (!progress.isShowing)
                // Keeps the instance returned by showNewLoading, so later isShowing and dismiss
                // calls act on the dialog that is actually showing.
                progress = progress.showNewLoading(false)
        } catch (ex: Throwable) {

        }
    }

    private fun dismissProgress() {
        try {
            // Called from several paths, including the success, failure and offline branches; the
            // isShowing check keeps repeat calls from dismissing twice.
            if (progress.isShowing)
                progress.dismiss()
        } catch (ex: Throwable) {

        }
    }

    private fun updateLimitText(count: Int) {
        view?.findViewById<TextView>(R.id.tv_limit)?.run {
            // For example, a count of 2 with maxMod 5 shows "2/5". If the view is gone, nothing is
            // updated.
            text = "${count}/${vtRoom.maxMod}"
        }
    }

    private fun hideKeyboard() {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            // Toggles the soft input with HIDE_NOT_ALWAYS only while the input method manager
            // reports itself active.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
