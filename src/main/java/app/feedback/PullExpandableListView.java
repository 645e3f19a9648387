/*
 * Expandable list of comments and their replies, with a pull-down header that reloads and a footer
 * that loads more. The constructor creates a CommentListAdapter for the given Record and starts
 * the first load. Reload and load-more both report back through loadListener, which settles the
 * header and footer and decides whether more pages can be pulled. Touch handling grows the header
 * or footer as the finger moves. On release, a Scroller animates them back, and computeScroll
 * applies each step to whichever view scrollTarget names. Tapping a collapsed comment that has
 * replies fetches those replies page by page.
 */
package app.feedback;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.FooterView;
import com.tortefen.mykara.customview.HeaderView;

import app.model2.Comment;
import app.model2.Record;
/**
 * Custom expandable listview with pull refresh and load more comments
 */
public class PullExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    private float lastTouchY = -1;                      // last y on screen
    private int lastScrollPosition = 0;                   // last visible item position reached at the bottom
    private Scroller scroller;                      // used for scroll back

    // view to show head ref
    private HeaderView headerView;
    // header view content, use it to calculate the Header's height. And hide it
    // when disable pull refresh.
    private RelativeLayout headerContent;
    /**
     * Measured once after the first layout. Dragging the header taller than this arms a refresh,
     * and during a refresh the header settles at this height.
     */
    private int headerContentHeight;
    // footer view
    private FooterView footerView;
    // is loading more.
    private boolean loadingMore;
    // total item count
    private int totalItemCount;
    // for even handling
    private boolean pullLoadEnabled;
    private boolean pullRefreshEnabled = true;
    /**
     * Names the view the running Scroller animation drives: 0 for the header's height, 1 for the
     * footer's bottom margin.
     */
    private int scrollTarget;
    CommentListAdapter adapter;

    public PullExpandableListView(Activity activity, Record performance, boolean isWaitingResult) {
        super(activity);
        setGroupIndicator(null);
        setChildDivider(activity.getResources().getDrawable(android.R.color.white));
        setDivider(activity.getResources().getDrawable(android.R.color.white));
        super.setOnScrollListener(this);

        // init header view
        scroller = new Scroller(activity, new DecelerateInterpolator());
        headerView = new HeaderView(activity);
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        addHeaderView(headerView);

        // init footer view
        footerView = new FooterView(activity);
        // The header's content height is unknown until layout, so it is read on the first global
        // layout. The listener then removes itself so the height is read only once.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerContentHeight = headerContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        addFooterView(footerView);

        // adapter
        adapter = new CommentListAdapter(activity, performance.recorder, performance, isWaitingResult);
        setAdapter(adapter);
        // Gives the adapter a reference back to this list.
        adapter.listView = this;
        // Returning false in every case lets the default group click expand or collapse the group.
        // An already expanded group is left to collapse without loading, and errors during loading
        // are swallowed so a tap never crashes the list.
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    if (isGroupExpanded(groupPosition)) return false;
                    Comment comment = ((CommentListAdapter) parent.getExpandableListAdapter()).getCommentAt(groupPosition);
                    if (comment != null && comment.subComments.size() > 0) {
                        expandGroupAndLoad(groupPosition);
                    }
                } catch (Throwable err) {}
                return false;
            }
        });
        setOnScrollListener(this);
        setPullLoadEnable(true);
        setPullRefreshEnable(true);
        adapter.reloadComments(loadListener);
    }

    /**
     * Requests the next page of replies and calls itself from the callback while the adapter
     * reports more pages. It stops once the comment holds 256 or more replies. Each page refreshes
     * the list through notifyDataSetChanged.
     */
    void expandGroupAndLoad(final int groupPosition) {
        try {
            final CommentListAdapter adapter = ((CommentListAdapter) getExpandableListAdapter());
            final Comment comment = adapter.getCommentAt(groupPosition);
            adapter.loadCommentReplies(comment, new CommentListAdapter.OnDoneListener() {
                @Override
                public void onDone(boolean hasMore) {
                    adapter.notifyDataSetChanged();
                    if (hasMore) {
                        if (comment.subComments.size() < 256) {
                            expandGroupAndLoad(groupPosition);
                        }
                    }
                }
            });
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Shared by reload and load-more. Whichever one finished, both indicators are stopped, and
     * pull-load stays on only if the adapter reports more pages.
     */
    CommentListAdapter.OnDoneListener loadListener = new CommentListAdapter.OnDoneListener() {
        @Override
        public void onDone(boolean hasMore) {
            onLoadComplete();
            setPullLoadEnable(hasMore);
        }
    };


    void onLoadComplete() {
        stopLoadMore();
        stopRefresh();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while the animation runs. postInvalidate requests another
        // frame, so this method keeps being called until the animation finishes.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == 0) {
                headerView.setVisiableHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            onScrollUpdate();
        }
        super.computeScroll();
    }


    public void startRefresh() {
        // Pull-load is turned back on before the reload, which clears loadingMore. loadListener
        // then sets it again from the new result.
        setPullLoadEnable(true);
        adapter.reloadComments(loadListener);
    }

    public void refreshAdapter() {
        adapter.loadGifted();
    }

    public void stopLoadMore() {
        loadingMore = false;
        footerView.setState(3);
    }

    public void stopRefresh() {
        refreshing = false;
        resetHeader();
    }


    @Override
    public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount,
                         int totalItemCount) {
        this.totalItemCount = totalItemCount;
        // This is the bottom index seen on screen; it equals totalItemCount when the last row, the
        // footer, is visible. For example, first 5 and visible 6 with total 11 gives 11, so the
        // block runs once and not again until the bottom index changes.
        int currentScrollPosition = firstVisiableItem + visibleItemCount;
        if (currentScrollPosition == totalItemCount && lastScrollPosition != currentScrollPosition) {

            lastScrollPosition = currentScrollPosition;

            if (pullLoadEnabled && !loadingMore) {
                // Skipped when the list starts at position 0, so a list short enough to show
                // everything at once does not start loading on its own.
                if (firstVisiableItem != 0) {
                    startLoadMore();
                }
            }
            resetFooter();
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // -1 means no gesture is being tracked. The first event after a reset seeds the position,
        // so the first delta is zero.
        if (lastTouchY == -1) {
            lastTouchY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger travel is divided by OFFSET_RADIO, so 90 pixels of downward drag grow the
                // header by 50.
                final float deltaY = ev.getRawY() - lastTouchY;
                lastTouchY = ev.getRawY();
                if (getFirstVisiblePosition() == 0
                        && (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                    // the first item is showing, header has shown or pull down.
                    updateHeader(deltaY / OFFSET_RADIO);
                    // Progress is the header height minus 50, so the indicator starts moving only
                    // once the header passes that height.
                    headerView.setCircleProgressBarProgress(headerView.getVisiableHeight() - 50);
                    onScrollUpdate();
                } else if (getLastVisiblePosition() == totalItemCount - 1
                        && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // last item, already pulled up or want to pull up.
                    updateFooter(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Any other action, such as up or cancel, ends the drag. If refresh is enabled and
                // the header was pulled past its content height, a refresh starts; then the header
                // or footer is animated back.
                lastTouchY = -1; // reset
                if (getFirstVisiblePosition() == 0) {
                    // invoke refresh
                    if (pullRefreshEnabled && headerView.getVisiableHeight() > headerContentHeight) {
                        refreshing = true;
                        headerView.setState(2);
                        startRefresh();
                    }
                    resetHeader();
                } else if (getLastVisiblePosition() == totalItemCount - 1) {
                    resetFooter();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        loadingMore = true;
        footerView.setState(2);
        adapter.loadMore(10, loadListener);
    }

    private void updateHeader(float delta) {
        // The new height is applied before the state check, so the state reflects it. States are
        // left alone during a refresh.
        headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());
        if (pullRefreshEnabled && !refreshing) {
            // update the header state
            if (headerView.getVisiableHeight() > headerContentHeight) {
                headerView.setState(1);
            } else {
                headerView.setState(0);
            }
        }
        setSelection(0); // scroll to top each time
    }

    private void updateFooter(float delta) {
        int height = footerView.getBottomMargin() + (int) delta;
        if (pullLoadEnabled && !loadingMore) {
            // Above 50 the footer shows its armed state, but releasing does not load. Only the
            // footer click and the bottom check in onScroll start a load.
            if (height > 50) {
                footerView.setState(1);
            } else {
                footerView.setState(0);
            }
        }
        footerView.setBottomMargin(height);
    }

    private void resetFooter() {
        int height = footerView.getBottomMargin();
        if (height > 0) {
            scrollTarget = 1;
            // Animates the margin from its current value down to 0 over 400 ms; computeScroll
            // applies each step.
            scroller.startScroll(0, height, 0, -height, 400);
            invalidate();
        }
    }

    private boolean refreshing = false;
    private boolean pendingFlag = false;

    /**
     * Example: with height 150 and content height 100 while refreshing, the header animates down
     * to 100 and stays there while the refresh runs. When not refreshing, it collapses to 0.
     */
    private void resetHeader() {
        int height = headerView.getVisiableHeight();
        if (height == 0) // not visible.
            return;
        // refreshing and header isn't fully shown, do nothing.
        if (refreshing && height <= headerContentHeight) {
            return;
        }
        int finalHeight = 0; // default: scroll back to dismiss header.
        // is refreshing, just scroll back to show all the header.
        if (refreshing && height > headerContentHeight) {
            finalHeight = headerContentHeight;
        }
        scrollTarget = 0;
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
        // trigger computeScroll
        invalidate();
    }

    /**
     * Forwards the listener to the adapter, replacing any listener set before.
     */
    public void setOnSendGiftButtonListener(CommentListAdapter.ActionListener listener) {
        adapter.listener = listener;
    }


    /**
     * enable or disable pull up load more feature.
     *
     * @param enable
     */
    public void setPullLoadEnable(boolean enable) {
        // Enabling also clears loadingMore and turns the footer itself into a load-more button.
        // Disabling removes that click handler.
        pullLoadEnabled = enable;
        if (!pullLoadEnabled) {
            footerView.setOnClickListener(null);
            // disable load more
            footerView.setState(3);
            setFooterDividersEnabled(false);
        } else {
            loadingMore = false;
            footerView.setState(0);
            setFooterDividersEnabled(true);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * enable or disable pull down refresh feature.
     *
     * @param enabled
     */
    public void setPullRefreshEnable(boolean enabled) {
        pullRefreshEnabled = enabled;
        if (!pullRefreshEnabled) {
            // INVISIBLE hides the content without removing its space from the header layout.
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    private void onScrollUpdate() {}



    // constants
    private static final float OFFSET_RADIO = 1.8f;
}
