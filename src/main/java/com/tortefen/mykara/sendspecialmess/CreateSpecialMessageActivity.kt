/*
 * Starts SpecialMessageFragment with messages staged in a companion field rather than in the
 * intent. Callers set the messages first and then start the activity; the fragment is created only
 * on a fresh start and receives the staged list with the step from the intent.
 */
package com.tortefen.mykara.sendspecialmess

import android.os.Bundle
import app.model2.ChatMessage
import app.special.SpecialMessageFragment
import com.tortefen.mykara.activity.BaseActivity

/**
 * Hosts SpecialMessageFragment full screen. The messages are handed over through the companion
 * before the start; the intent extra "type" is the fragment's step (1 create, 2 receive, 3 reply).
 */
class CreateSpecialMessageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            val step = intent.getIntExtra("type", SpecialMessageFragment.STEP_CREATE)
            val fragment = SpecialMessageFragment()
            fragment.setMessages(pendingMessages, step)
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, "specialMessageFragment")
                .commit()
        }
    }

    fun showProgressDialog() {
        showLoading()
    }

    fun hideProgressDialog() {
        hideLoading()
    }

    companion object {
        /**
         * Shared by every instance and kept after use, so a start without a new setMessages call
         * reuses the last list.
         */
        private var pendingMessages: List<ChatMessage> = ArrayList()

        @JvmStatic
        fun setMessages(messages: List<ChatMessage>) {
            // The copy keeps later changes to the caller's list from reaching the fragment.
            pendingMessages = ArrayList(messages)
        }

        /**
         * Another name for setMessages, as is setPendingEffects below.
         */
        fun setEffectList(messages: List<ChatMessage>) {
            setMessages(messages)
        }

        fun setPendingEffects(messages: List<ChatMessage>) {
            setMessages(messages)
        }
    }
}
