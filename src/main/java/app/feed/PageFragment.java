package app.feed;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.fragment.BaseFragment;
import app.util.ViewUtils;
import app.avatar2.ProfileFragment;
import app.model2.UserProfile;
import app.util.UserNameSpans;
import v9.AppConfig;

/**
 * Base for each tab page; subclasses supply the layout, loading and scrolling.
 */
public abstract class PageFragment extends BaseFragment {
    protected PositionListener item;
    protected int index;
    protected UserNameSpans.UserSelectListener callback;
    protected PageListener listener;

    public abstract int getLayoutId();

    /**
     * Only stores the references; nothing loads until load() is called.
     */
    public void init(PositionListener item, int index, UserNameSpans.UserSelectListener callback, PageListener listener) {
        this.item = item;
        this.index = index;
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Rows start below the profile's header, which lies over the list and moves up with it. When viewing another
     * user's profile, the list also gets 80dp bottom padding. Clipping is turned off so rows scroll through the
     * padding instead of being cut at it.
     */
    protected void padUnderHeader(RecyclerView list, UserProfile user) {
        list.setPadding(0, ProfileFragment.calculateAppBarHeight(requireContext(), user), 0,
                user.getId() != AppConfig.getCurrentProfile().user.getId() ? ViewUtils.dpToPx(80) : 0);
        list.setClipToPadding(false);
    }

    /**
     * On the up of a tap (the list still idle, not a drag), the tap goes on to the header lying over the list, at
     * window coordinates as its hit test takes them.
     */
    protected void passTapToHeader(RecyclerView list, MotionEvent up) {
        if (list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            int[] at = new int[2];
            list.getLocationInWindow(at);
            item.onOffsetChanged(at[0] + up.getX(), at[1] + up.getY());
        }
    }

    public abstract void load();
    public abstract void scrollTo(int index);
    public void onShown(){}
}
