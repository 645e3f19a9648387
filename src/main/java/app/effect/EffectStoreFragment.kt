/*
 * Shows an effect store for one effect type and reports a result code when it closes. The type is
 * stored in the arguments by newInstance or setType and read back in onActivityCreated. That
 * method registers a back handler and builds the grid with EffectAdapter. Tapping an item opens an
 * EffectDetailView overlay inside fragment_root, and the overlay's callback updates resultCode.
 * dismissWithResult passes that code to onFragmentDismissed, unregisters the handler and closes
 * the fragment.
 */
package app.effect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.event.ValueHolder
import app.model2.Effect
import app.model2.Subscription2
import v9.AppConfig
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.activity.BaseActivity
import com.tortefen.mykara.fragment.BaseFragment
import org.greenrobot.eventbus.EventBus

class EffectStoreFragment: BaseFragment(){


    lateinit var adapterEffect: EffectAdapter
    private var type:Int = 0
    /**
     * Stays 0 unless the detail view reports something. It becomes 1 after result 3 and 2 after
     * result 1, and the last write wins.
     */
    private var resultCode:Int = 0
    lateinit var onFragmentDismissed:(Int) -> Unit

    fun setType(type:Int){
        // Writing the type into the arguments bundle keeps it across fragment re-creation, because
        // Android restores arguments; onActivityCreated reads it back.
        this.type = type
        (arguments ?: Bundle().also { arguments = it }).putInt(ARG_TYPE, type)
    }


    fun setResultCode(code:Int){
        resultCode = code
    }
    var buyDialog: EffectDetailView? = null
        private set
    /**
     * Starts from a Subscription2 with type 0 and state 0. If findEffectItem finds a matching
     * record, its type, state and expiry are copied in, so an owned effect opens with its current
     * status.
     */
    private fun showBuyDialog(effect: Effect) {
        var subscription = Subscription2()
        subscription.subscriptedType = 0
        subscription.state = 0
        val foundEffect = AppConfig.getCurrentProfile().client.findEffectItem(effect)
        if (foundEffect != null) {
            subscription.subscriptedType = foundEffect.subscriptedType
            subscription.state = foundEffect.state
            subscription.expiredTime = foundEffect.expiredTime
        }
        subscription.effect = effect

        // The overlay is added as a child view of fragment_root rather than shown as a separate
        // window, which is why closing it uses removeView.
        val content = requireView().findViewById<ViewGroup>(R.id.fragment_root)!!
        buyDialog = EffectDetailView.create(this, subscription) { result ->
            (activity as BaseActivity).backEnabled = true
            when (result) {
                // Result 3 keeps the overlay open and re-renders it with the refreshed record. If
                // the lookup returns null, the previous subscription is kept.
                3 -> {
                    subscription = AppConfig.getCurrentProfile().client.findEffectItem(effect) ?: subscription
                    buyDialog?.renderEffect(effect, subscription)
                    setResultCode(1)
                }
                else -> {
                    // Any other result closes the overlay. Result 1 also posts a ValueHolder event
                    // on the default EventBus and records code 2.
                    if (result == 1) {
                        EventBus.getDefault().post(ValueHolder(58, null))
                        setResultCode(2)
                    }
                    buyDialog?.let { dialog ->
                        dialog.release()
                        content.removeView(dialog.view)
                    }
                }
            }
        }
        content.addView(buyDialog!!.view)
    }

    /**
     * The handler is removed after reporting, so a later back press does not report again; the
     * store closes (it was shown without a back stack entry). The result is reported only when
     * onFragmentDismissed is set.
     */
    fun dismissWithResult(){
        if (::onFragmentDismissed.isInitialized) onFragmentDismissed(resultCode)
        (activity as BaseActivity).removeBackPressHandler(backPressListener)
        closeFragment(true)
    }
    /**
     * Calls dismissWithResult and returns true, reporting the back press as consumed.
     */
    private val backPressListener = object: BaseActivity.BackPressHandler {
        override fun consumeBack(): Boolean {
            dismissWithResult()
            return true
        }

    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Falls back to the current field value when the arguments are missing or lack the key.
        type = arguments?.getInt(ARG_TYPE, type) ?: type
        (activity as BaseActivity).addBackPressHandler(backPressListener)
        val actionbar = ViewUtils.findView(view, R.id.actionbar)
        val btnBack = ViewUtils.findView(view, R.id.btn_back)
        val tvTitle = ViewUtils.findTextView(view, R.id.tv_title)
        val listView = ViewUtils.findRecyclerView(view, R.id.listView)

        val params = actionbar.layoutParams as FrameLayout.LayoutParams
        // Moves the action bar down by the status bar height so it sits below the status bar.
        params.topMargin = ViewUtils.getStatusBarHeight(requireContext())
        actionbar.layoutParams = params

        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        tvTitle.text = getString(R.string.effect_store)

        // loadEffects runs before the adapter is attached, so effects is set when the RecyclerView
        // first asks for the count. onBuyClick is a no-op, but the lateinit still needs a value
        // because every item bind passes it.
        adapterEffect = EffectAdapter().apply {
            loadEffects(type)
            onBuyClick = {
            }
            onClickItem = {
                showBuyDialog(it)
            }
        }

        listView.adapter = adapterEffect



        // Example: types 2, 3 and 4 get two columns, and every other type, such as 0, 1 or 5, gets
        // three.
        var column = 3
        if(type == 3 || type ==4 || type == 2){
            column = 2
        }
        val staggedLayoutManager = StaggeredGridLayoutManager(column, StaggeredGridLayoutManager.VERTICAL)
        listView.layoutManager = staggedLayoutManager


    }


    companion object {

        private const val ARG_TYPE = "type"

        fun newInstance(type:Int):EffectStoreFragment{
            return EffectStoreFragment().apply {
                setType(type)
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.effect_type_forbuying_view, container, false)
    }


}
