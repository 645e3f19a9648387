package app.feed;

import com.tortefen.mykara.fragment.BaseFragment;
import app.util.UserNameSpans;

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

    public abstract void load();
    public abstract void scrollTo(int index);
    public void onShown(){}
}
