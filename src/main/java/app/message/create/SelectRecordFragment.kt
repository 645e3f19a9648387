/*
 * Shows two tabs, solo and duet, each a SelectRecordChildFragment inside a ViewPager linked to a
 * TabLayout. The duet child gets mode 2, so it loads through fetchRecords. Tapping a record in
 * either tab opens a CmhEditFragment set up with type 2 and that record. Mode and callbacks are
 * assigned before the children reach the adapter, so each child has them before its own first
 * load.
 */
package app.message.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.util.ViewUtils
import com.google.android.material.tabs.TabLayout
import com.tortefen.mykara.R
import com.tortefen.mykara.fragment.BaseFragment
import adapter.FragmentTabAdapter

class SelectRecordFragment : BaseFragment() {
    private lateinit var adapterRecord: FragmentTabAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_select_record, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeaderTitle(getString(R.string.choose_record))
        imgBack.setOnClickListener { requireActivity().onBackPressed() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // childFragmentManager hosts the tab fragments as children of this fragment.
        adapterRecord = FragmentTabAdapter(childFragmentManager)
        var tabItem: MutableList<FragmentTabAdapter.TabItem> = mutableListOf()
        var solofragment = SelectRecordChildFragment()
        var duetfragment = SelectRecordChildFragment()
        // The solo tab keeps the default mode 1.
        duetfragment.mode = 2
        // Pushes the message editor for the tapped record on top of this screen.
        solofragment.onRecordSelected = { record ->
            val fragment = CmhEditFragment()
            fragment.setup(2,
                record)
            pushFragment(fragment, true)
        }
        duetfragment.onRecordSelected = { record ->
            val fragment = CmhEditFragment()
            fragment.setup(2,
                record)
            pushFragment(fragment, true)
        }
        var titleSolo = getString(R.string.single_record_tab)
        tabItem.add(FragmentTabAdapter.TabItem(solofragment, titleSolo))

        var titleDuet = getString(R.string.duet_record_tab)
        tabItem.add(FragmentTabAdapter.TabItem(duetfragment, titleDuet))

        adapterRecord.setTabs(tabItem)
        var pager: ViewPager = ViewUtils.findViewPager(view, R.id.pager_select_record)
        pager.adapter = adapterRecord
        val tabs = ViewUtils.findView(view, R.id.tab_select_record) as TabLayout
        // Links the tabs and the pager, so tapping a tab changes the page and swiping changes the
        // selected tab.
        tabs.setupWithViewPager(pager, true)

    }
}
