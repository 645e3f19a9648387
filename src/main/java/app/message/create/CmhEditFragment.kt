/*
 * Builds a styled message for a chosen entry. setup passes in the entry type and model, and the
 * user types text into a live preview and picks one of five background styles. The finished
 * ShowRequest is then handed to a TimeSlotFragment. setup must run before onActivityCreated,
 * because setupViews copies type and model into msMessageCMH only once. msMessageCMH is shared
 * state: selectStyle rewrites its backgroundPath on every tap, and sendCmhMessage fills in the
 * text and colours just before pushing the next screen.
 */
package app.message.create

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.messaging.TimeSlotFragment
import app.model2.BaseModel
import app.model2.ShowRequest
import v9.AppConfig
import app.util.ViewUtils
import com.tortefen.mykara.R
import com.tortefen.mykara.cmh.MSCMHView
import com.tortefen.mykara.fragment.BaseFragment

class CmhEditFragment : BaseFragment() {
    /**
     * Entry type from setup, copied into msMessageCMH.entryType; stays 0 if setup is never called.
     */
    private var type = 0                                                 // Loại entry
    private var model: BaseModel? = null                                 // Entry gốc được chọn
    /**
     * Assigned in setupViews, so it exists only once onActivityCreated has run; selectStyle and
     * sendCmhMessage both read and write it.
     */
    lateinit var msMessageCMH: ShowRequest                                   // CMH message đang được tạo
    /**
     * The click listeners keep this in 1..5. A value outside that range would still be stored, but
     * selectStyle's when would change no image or text colour.
     */
    private var selectedStyle = 1                                        // Style CMH được chọn (1-5)

    /**
     * Only stores the values. Calling it after setupViews has run leaves the already built
     * msMessageCMH unchanged.
     */
    fun setup(type: Int, model: BaseModel?) {
        this.type = type
        this.model = model
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cmh_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeaderTitle(getString(R.string.send_cmh_title_fragment))
        imgBack.setOnClickListener { requireActivity().onBackPressed() }

        tvDone.setVisibility(View.VISIBLE)
        tvDone.text = getString(R.string.action_continue)
        // Continue validates the text and moves on through sendCmhMessage, which reads the current
        // edit box and selectedStyle.
        tvDone.setOnClickListener { sendCmhMessage() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Views are wired here, after onViewCreated, so the fragment's view exists for every
        // ViewUtils lookup below.
        setupViews()
    }

    /**
     * Khởi tạo các view và gán giá trị ban đầu.
     */
    private fun setupViews() {
        // Gán text watcher
        val edtCmh = ViewUtils.findEditText(view, R.id.edt_cmh_message)
        val tvCmh = ViewUtils.findTextView(view, R.id.tv_cmh)
        // The watcher only updates the tv_cmh preview; msMessageCMH.message is not set until
        // sendCmhMessage.
        edtCmh.addTextChangedListener(MessageWatcher(tvCmh))

        // Hiển thị CMH mẫu
        msMessageCMH = ShowRequest().apply {
            // The sender is the current profile's user; the entry and its type come from setup.
            user = AppConfig.getCurrentProfile().user
            // The labelled this points at the fragment's fields rather than at the ShowRequest
            // receiver of apply.
            entry = this@CmhEditFragment.model
            entryType = this@CmhEditFragment.type
        }
        val cmhView = ViewUtils.findView(view, R.id.cmh_view) as MSCMHView
        // The close button inside the bound view is then hidden, so the preview shows no dismiss
        // control.
        cmhView.bindMessage(requireActivity(), msMessageCMH, false)
        // Ẩn nút close trong cmh view
        ViewUtils.findView(view, R.id.cmh_view)
            .findViewById<View>(R.id.btn_close_cmh)!!.visibility = View.GONE

        // Gán click listener để chọn style
        ViewUtils.findView(view, R.id.bg_cmh_1).setOnClickListener { selectStyle(1) }
        ViewUtils.findView(view, R.id.bg_cmh_2).setOnClickListener { selectStyle(2) }
        ViewUtils.findView(view, R.id.bg_cmh_3).setOnClickListener { selectStyle(3) }
        ViewUtils.findView(view, R.id.bg_cmh_4).setOnClickListener { selectStyle(4) }
        // Each of the five swatches maps to a fixed style number from 1 to 5.
        ViewUtils.findView(view, R.id.bg_cmh_5).setOnClickListener { selectStyle(5) }

        // Hardcode: chọn bg_cmh_1 mặc định
        selectStyle(1)
        adjustContainerWidth()
    }

    private fun sendCmhMessage() {
        val text = ViewUtils.findEditText(view, R.id.edt_cmh_message)
        // Text of only spaces is rejected: for example "   " trims to empty, shows the
        // empty-message error and stays on this screen.
        if (text.text.toString().trim().isBlank()) {
            showErrorMessage(getString(R.string.err_cmh_message_empty))
            return
        }
        hideKeyboard()
        val fragment = TimeSlotFragment()
        // The trimmed text is stored, matching what MessageWatcher shows in the preview.
        msMessageCMH.message = text.text.toString().trim()
        // Recomputed from selectedStyle, so the request carries the style that was tapped last.
        msMessageCMH.backgroundPath = msMessageCMH.getBackgroundPathForType(selectedStyle)
        msMessageCMH.tintColor = ""
        // Colour resources named by the request are resolved to colour ints with this fragment's
        // context.
        msMessageCMH.setTintColor(ContextCompat.getColor(requireContext(), msMessageCMH.textColorRes))
        msMessageCMH.setTintColor(ContextCompat.getColor(
            requireContext(), msMessageCMH.avatarBorderColorRes
        ))
        fragment.setMsMessage(msMessageCMH)
        // Pushes the time-slot screen on top of this one, carrying the prepared request.
        pushFragment(fragment, true)
    }

    /**
     * Applies a style from 1 to 5 to the preview. It clears the selected state on all five
     * swatches, sets the full background image and the text colour, and marks the tapped swatch.
     * It then updates backgroundPath and repaints both avatar rings. For example, selectStyle(3)
     * shows bg_cmh_full_3 with white text, with only bg3 selected.
     */
    private fun selectStyle(style: Int) {
        selectedStyle = style
        val bg1 = ViewUtils.findView(view, R.id.bg_cmh_1)
        val bg2 = ViewUtils.findView(view, R.id.bg_cmh_2)
        val bg3 = ViewUtils.findView(view, R.id.bg_cmh_3)
        val bg4 = ViewUtils.findView(view, R.id.bg_cmh_4)
        val bg5 = ViewUtils.findView(view, R.id.bg_cmh_5)
        val tvCmh = ViewUtils.findTextView(view, R.id.tv_cmh)
        val imgBgFull = ViewUtils.findImageView(view, R.id.img_bg_cmh_full)

        // Bỏ chọn tất cả các nút bằng selected state
        ViewUtils.findView(view, R.id.bg_cmh_1).isSelected = false
        ViewUtils.findView(view, R.id.bg_cmh_2).isSelected = false
        ViewUtils.findView(view, R.id.bg_cmh_3).isSelected = false
        ViewUtils.findView(view, R.id.bg_cmh_4).isSelected = false
        bg5.isSelected = false

        // Cập nhật style dựa trên lựa chọn
        when (style) {
            // Only style 1 uses its own text colour; styles 2 to 5 all use white.
            1 -> {
                // Full background, màu chữ riêng
                imgBgFull.setImageResource(R.drawable.bg_cmh_full_1)
                tvCmh.setTextColor(ContextCompat.getColor(requireContext(), R.color.cmh_text_color_1))
                bg1.isSelected = true
            }

            2 -> {
                // Full background, chữ trắng
                imgBgFull.setImageResource(R.drawable.bg_cmh_full_2)
                tvCmh.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                bg2.isSelected = true
            }

            3 -> {
                // Full background, chữ trắng
                imgBgFull.setImageResource(R.drawable.bg_cmh_full_3)
                tvCmh.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                bg3.isSelected = true
            }

            4 -> {
                // Full background, chữ trắng
                imgBgFull.setImageResource(R.drawable.bg_cmh_full_4)
                tvCmh.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                bg4.isSelected = true
            }

            5 -> {
                // Full background, chữ trắng
                imgBgFull.setImageResource(R.drawable.bg_cmh_full_5)
                tvCmh.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                bg5.isSelected = true
            }
        }

        // Keeps the request's background in step with the tapped swatch, so the preview and the
        // sent request agree.
        msMessageCMH.backgroundPath = msMessageCMH.getBackgroundPathForType(selectedStyle)

        // Cập nhật màu border cho avatar ngay lập tức
        val colorRes = msMessageCMH.avatarBorderColorRes
        val color = ContextCompat.getColor(requireContext(), colorRes)
        // New oval, stroke-only drawables are built on each call: 3dp around the sender avatar and
        // 2dp around the receiver, both in the same border colour.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(ViewUtils.dpToPx(3), color)
        }
        ViewUtils.findView(view, R.id.img_avatar_sender).background = drawable
        val receiverDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(ViewUtils.dpToPx(2), color)
        }
        ViewUtils.findView(view, R.id.img_avatar_receiver).background =
            receiverDrawable
    }

    /**
     * Sets background_container's width to the larger of the real screen width and the space
     * needed for five 49dp swatches with six 15dp gaps, which is 335dp. If dpToPx(49) gives 147
     * and dpToPx(15) gives 45, the minimum is 735 + 270 = 1005 px. A 1080 px screen then keeps
     * 1080, while a 720 px screen gets 1005.
     */
    private fun adjustContainerWidth() {
        val screenSize = ViewUtils.getRealScreenSize(requireContext())
        val screenWidth = screenSize.x // Lấy từ Point.x
        Log.d("CMHEditFragment", "ScreenWidth = $screenWidth")
        val minContentWidth = ViewUtils.dpToPx(49) * 5 + ViewUtils.dpToPx(15) * 6 // 5 nút icon + margin
        val minWidth = maxOf(screenWidth, minContentWidth)

        val container = ViewUtils.findView(view, R.id.background_container)
        val layoutParams = container.layoutParams
        layoutParams.width = minWidth
        // The params are written back and a layout is requested so that the new width takes
        // effect.
        container.layoutParams = layoutParams
        // Yêu cầu layout lại
        container.requestLayout()
    }

    /**
     * TextWatcher để cập nhật text preview CMH khi nhập tin nhắn.
     */
    private class MessageWatcher(private val textView: TextView) : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?, start: Int, count: Int, after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?, start: Int, before: Int, count: Int
        ) {
        }

        /**
         * Runs after every edit. The preview shows the whole text trimmed, so leading and trailing
         * spaces never appear in it.
         */
        override fun afterTextChanged(s: Editable?) {
            textView.text = s.toString().trim()
        }
    }
}
