/*
 * Binds one owned-effect row from a LevelState's reward. The effect is previewed either as a
 * Lottie animation, for type 6, or on an avatar built from the current user's profile. The row
 * also shows the effect name, a remaining-time label and a use/cancel button pair. The adapter
 * creates the holder, calls bind for each position and then attaches click handlers to the buttons
 * it gets from getUseButton and getCancelButton, so bind itself sets no listeners.
 */
package app.asset

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model2.Effect
import app.model2.EffectManager
import app.model2.UserProfile
import v9.AppConfig
import com.tortefen.mykara.R
import com.tortefen.mykara.customview.AvatarImage
import com.tortefen.mykara.utils.LottieAnimationViewEx

class EffectViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    private val lottieView: LottieAnimationViewEx
    private val nameView: TextView
    private val timeView: TextView
    private var useButton: TextView
    private var cancelButton: TextView
    private var avatarView: AvatarImage
    /**
     * Cached from the item view so bind can look up strings and pass a Context to
     * EffectManager.playEffect without reaching through itemView each time.
     */
    private val context: Context
    private val rootView: View

    /**
     * Each view is looked up once per holder rather than on every bind. The !! makes a layout that
     * lacks any of these ids fail here, at creation, instead of later inside bind.
     */
    init {
        context = itemView.context
        rootView = itemView
        lottieView = itemView.findViewById(R.id.lottie_view)!!
        nameView = itemView.findViewById(R.id.tv_effect_name)!!
        timeView = itemView.findViewById(R.id.tv_time_remain)!!
        useButton = itemView.findViewById(R.id.btn_use_effect)!!
        cancelButton = itemView.findViewById<TextView>(R.id.btn_cancel_effect)!!
        avatarView = itemView.findViewById<AvatarImage>(R.id.imgFAvatar)!!
    }

    /**
     * Exposed so the adapter can replace the click listener each time the row is rebound to a new
     * position.
     */
    fun getCancelButton(): TextView {
        return cancelButton
    }

    fun getUseButton(): TextView {
        return useButton
    }

    /**
     * Does nothing when the reward or its effect is null, so a recycled row then keeps whatever
     * its previous binding showed. Otherwise every view is set on each call, because holders are
     * reused across positions and any view left unset would show stale data.
     */
    fun bind(assetComponent: LevelState) {
        val reward = assetComponent.reward
        if (reward != null) {
            val effect: Effect? = reward.effect
            if (effect != null) {
                // Only type 6 effects are played as an animation in the Lottie view. Every other
                // type is shown on the avatar, and exactly one of the two views is visible.
                if (effect.type == 6) {
                    lottieView.visibility = View.VISIBLE
                    avatarView.visibility = View.GONE
                    EffectManager.playEffect(
                        context,
                        reward.effect,
                        lottieView,
                        EffectManager.isAboveAndroid7()
                    )
                } else {
                    lottieView.visibility = View.GONE
                    avatarView.visibility = View.VISIBLE
                    // Builds a throwaway profile that copies the signed-in user's avatar and
                    // avatarVersion and carries this effect, so AvatarImage renders the user's own
                    // picture with the effect applied.
                    val user = AppConfig.getCurrentProfile().user
                    val fakeUser = UserProfile()
                    fakeUser.setAvatar(user.getAvatar())
                    fakeUser.avatarVersion = user.avatarVersion
                    fakeUser.effectIdAvatar = effect.id
                    fakeUser.avatarEffect = effect
                    fakeUser.setId(0L)
                    avatarView.setMsAccount(fakeUser)
                    avatarView.loadAvatar()
                }
                nameView.text = effect.name
                // An expired reward shows the forever string only when it is of the special type;
                // otherwise the time label is hidden.
                if (reward.isExpired) {
                    if (reward.isSpecialType) {
                        timeView.visibility = View.VISIBLE
                        timeView.text = context.getString(R.string.forever)
                    } else {
                        timeView.visibility = View.GONE
                    }
                } else {
                    // Splits seconds into days, hours within the day and minutes within the hour.
                    // For example, 90061 s gives 1 day, 3661 % 86400 / 3600 = 1 hour and 61 / 60 =
                    // 1 minute, while 5400 s gives 0 days, 1 hour and 30 minutes.
                    val remainSeconds = reward.remainingSeconds
                    if (remainSeconds > 0) {
                        timeView.visibility = View.VISIBLE
                        val remainingDays = (remainSeconds / 86400).toInt()
                        val remainingHours = ((remainSeconds % 86400) / 60 /
                                60).toInt()
                        val remainingMinutes = (remainSeconds % 3600 / 60).toInt()
                        val remainText = context.getString(R.string.remaining_time_effect)
                        // The plural resource is chosen only for counts above 1, so both 0 and 1
                        // use the singular string.
                        val dayText =
                            context.getString(if (remainingDays > 1) R.string.days else R.string.day)
                        val hourText =
                            context.getString(if (remainingHours > 1) R.string.hours else R.string.hour1)
                        val minuteText =
                            context.getString(if (remainingMinutes > 1) R.string.mins else R.string.min1)
                        // Shows days and hours when at least one full day remains, and hours and
                        // minutes otherwise. The 5400 s case therefore reads as 1 hour and 30 of
                        // the minutes unit, with no days shown.
                        if (remainingDays > 0) {
                            val time = String.format(
                                "%s: %d %s %d %s",
                                remainText,
                                remainingDays,
                                dayText,
                                remainingHours,
                                hourText
                            )
                            timeView.text = time
                        } else {
                            val time = String.format(
                                "%s: %d %s %d %s",
                                remainText,
                                remainingHours,
                                hourText,
                                remainingMinutes,
                                minuteText
                            )
                            timeView.text = time
                        }
                    } else {
                        timeView.visibility = View.GONE
                    }
                }
                // Exactly one of the two buttons is visible: cancel for the effect already in use,
                // use for any other.
                if (effect.isSelected) {
                    cancelButton.visibility = View.VISIBLE
                    useButton.visibility = View.GONE
                } else {
                    cancelButton.visibility = View.GONE
                    useButton.visibility = View.VISIBLE
                }
            }
        }
    }
}
