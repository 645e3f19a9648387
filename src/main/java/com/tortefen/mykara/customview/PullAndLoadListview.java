package com.tortefen.mykara.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.tortefen.mykara.R;

/**
 * ListView with a pull-down refresh header and a pull-up or automatic load-more footer. It
 * registers itself as the real scroll listener and forwards every scroll event to the listener
 * stored by setOnScrollListener.
 */
public class PullAndLoadListview extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Attributes
	 */
	private float lastY = -1; // save event y
	private Scroller scroller; // used for scroll back
	private AbsListView.OnScrollListener scrollListener; // user's scroll
															// listener

	// the interface to trigger refresh and load more.
	private ListViewListener listViewListener;

	// -- header view
	private HeaderView headerView;
	// header view content, use it to calculate the Header's height. And hide it when disable pull refresh.
	private RelativeLayout headerContentLayout;
	// header view content height, use it to calculate the Header's height when
	// onGlobalLayout().
	private int headerContentHeight;

	// -- footer view
	private FooterView footerView;
	private boolean pullLoadEnable;
	private boolean isLoading;
	private int totalItemCount;
	// for scroller, scroll back from header or footer.
	private int scrollBackMode;
	// for check if listview scroll to bottom
	private int lastItemPosition = 0;
	private boolean pullRefreshEnable = true;
	private boolean pullRefreshing = false; // is refreshing.
	// whether the footer view has already been added in setAdapter().
	private boolean footerAdded = false;


	public PullAndLoadListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public PullAndLoadListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	/**
	 * super.setOnScrollListener is required here because this class overrides setOnScrollListener
	 * to only store the user's listener. Calling the override would store this view instead of
	 * registering it.
	 */
	private void initWithContext(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());

		// This list view needs the scroll event, and it will dispatch the event to
		// user's listener (as a proxy).
		super.setOnScrollListener(this);

		// init header view
		headerView = new HeaderView(context);
		// get content(except height) view, and hide it until header's height be
		// updated.
		headerContentLayout = headerView
				.findViewById(R.id.xlistview_header_content);
		addHeaderView(headerView);

		// init footer view
		footerView = new FooterView(context);

		// init header height
		headerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// headerContentHeight stays 0 until the header's first layout, so until then
					// any visible header height counts as past the refresh threshold. The listener
					// removes itself so that later layouts never overwrite the value.
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						headerContentHeight = headerContentLayout.getHeight();
						getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
	}

	private void notifyScrollingListener() {
		if (this.scrollListener instanceof ScrollingListener) {
			((ScrollingListener) this.scrollListener).onScrolling(this);
		}
	}

	/**
	 * Animates the footer's bottom margin back to 0 over 400 ms. scrollBackMode 1 makes
	 * computeScroll apply the scroller value to the footer instead of the header.
	 */
	private void resetFooterHeight() {
		int bottomMargin = footerView.getBottomMargin();
		if (bottomMargin > 0) {
			// update bottom margin
			scrollBackMode = 1;
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
			invalidate();
		}
	}

	/**
	 * While refreshing, a header pulled past its content height springs back to exactly that
	 * height, and a shorter one is left alone. Otherwise the header collapses to 0. Example:
	 * visible 150, content 100, refreshing: the scroll runs from 150 by -50 to 100.
	 */
	private void resetHeaderHeight() {
		int height = headerView.getVisiableHeight();
		if (height == 0) // not visible.
			return;
		// refreshing and header isn't shown fully. do nothing.
		if (pullRefreshing && height <= headerContentHeight) {
			return;
		}
		int finalHeight = 0; /* default: scroll back to dismiss header. */
		// is refreshing, just scroll back to show all the header.
		if (pullRefreshing && height > headerContentHeight) {
			finalHeight = headerContentHeight;
		}
		
		scrollBackMode = 0;
		scroller.startScroll(0, height, 0, finalHeight - height, 400);
		// trigger computeScroll
		invalidate();
	}

	private void startLoadMore() {
		isLoading = true;
		footerView.setState(2);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	/**
	 * The footer state only changes while load-more is enabled and no load is running. The margin
	 * itself always follows the drag. 50 px is the pull distance that switches states.
	 */
	private void updateFooterHeight(float delta) {
		int bottomMargin = footerView.getBottomMargin() + (int) delta;
		if (pullLoadEnable && !isLoading) {
			if (bottomMargin > 50) { // exceed pull to load height.
				footerView.setState(1);
			} else {
				footerView.setState(0);
			}
		}
		footerView.setBottomMargin(bottomMargin);
	}

	private void updateHeaderHeight(float delta) {
		headerView.setVisiableHeight((int) delta
				+ headerView.getVisiableHeight());
		if (pullRefreshEnable && !pullRefreshing) {
			if (headerView.getVisiableHeight() > headerContentHeight) {
				headerView.setState(1);
			} else {
				headerView.setState(0);
			}
		}
		// Keeps the list pinned to its top while the header grows, so the pull stretches the
		// header instead of scrolling the items.
		setSelection(0); // scroll to top each time
	}

	/**
	 * postInvalidate keeps computeScroll being called every frame until the scroller finishes.
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (scrollBackMode == 0) {
				headerView.setVisiableHeight(scroller.getCurrY());
			} else {
				footerView.setBottomMargin(scroller.getCurrY());
			}
			
			postInvalidate();
			notifyScrollingListener();
		}
		super.computeScroll();
	}

    /**
     * A page of fewer than 20 items turns load-more off. A page of 20 or more turns it on and also
     * clears isLoading.
     */
    public void setLoadResultCount(int size) {
        setPullLoadEnable(true);
        if (size < 20) setPullLoadEnable(false);
    }

    public void resetLastItemPosition() {
        this.lastItemPosition = 0;
    }

    /**
     * Only the footer state changes here. isLoading stays true until setPullLoadEnable(true) runs,
     * for example through setLoadResultCount.
     */
    public void stopLoadMore() {
        footerView.setState(3);
    }

	/**
	 * stop refresh, reset header view.
	 */
	public void stopRefresh() {
		if (pullRefreshing == true) {
			pullRefreshing = false;
			resetHeaderHeight();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Cached for the last-item checks in onTouchEvent.
		this.totalItemCount = totalItemCount;
		// send to user's listener
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

        // lastItemPosition holds the last Item that we want to load more items.
        // It's used to prevent loading items twice.
        int lastItem = firstVisibleItem + visibleItemCount;
        // Fires once per list end position. lastItemPosition blocks repeats for the same count
        // until resetLastItemPosition. firstVisibleItem != 0 stops an automatic load when the
        // whole list fits on one screen.
        if (lastItem == totalItemCount && (lastItemPosition != lastItem)) {
            lastItemPosition = lastItem;
            if (pullLoadEnable && !isLoading && firstVisibleItem != 0) {
                startLoadMore();
            }
            resetFooterHeight();
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means no gesture is being tracked. Seeding the value here makes the first MOVE delta
		// 0 when no DOWN was seen.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Finger movement is divided by 1.8 for resistance: a 90 px drag grows the header by
			// 50 px. The progress shown is the visible height minus 50.
			if (getFirstVisiblePosition() == 0
					&& (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                // the first item is showing, header has shown or pull down.
				updateHeaderHeight(deltaY / 1.8f);
                // show the pull progress on the header
                headerView.setCircleProgressBarProgress(headerView.getVisiableHeight() - 50);
				notifyScrollingListener();
			} else if (getLastVisiblePosition() == totalItemCount - 1
					&& (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                // last item, already pulled up or want to pull up.
				updateFooterHeight(-deltaY / 1.8f);
			}
			break;
		// Covers UP, CANCEL and every other non-MOVE action. A refresh starts only if the header
		// was pulled beyond its content height at release.
		default:
			lastY = -1; // reset
			if (getFirstVisiblePosition() == 0) {
				// invoke refresh
				if (pullRefreshEnable
						&& headerView.getVisiableHeight() > headerContentHeight) {
					pullRefreshing = true;
					headerView.setState(2);
					if (listViewListener != null) {
						listViewListener.onRefresh();
						// Lets load-more fire again for the refreshed list even when it ends at
						// the same count. This only happens when a listener is set.
						resetLastItemPosition();
					}
				}
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == totalItemCount - 1) {
				// scroll the footer back.
				resetFooterHeight();
			}
			break;
		}
		// The event always reaches ListView as well, so normal scrolling and item clicks keep
		// working.
		return super.onTouchEvent(ev);
	}

	/**
	 * set the interface to trigger refresh & load more.
	 */
	public void setListViewListener(ListViewListener l) {
		this.listViewListener = l;
	}

	/**
	 * you can listen ListView.OnScrollListener or this one. it will invoke
	 * onScrolling when header/footer scroll back.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * enable or disable pull up load more feature.
	 */
	public void setPullLoadEnable(boolean pullLoadEnable) {
        this.pullLoadEnable = pullLoadEnable;
        if (!this.pullLoadEnable) {
            footerView.setOnClickListener(null);
            footerView.setState(3);
            setFooterDividersEnabled(false);
        } else {
            isLoading = false;
            footerView.setState(0);
            // both "pull up" and "click" will invoke load more.
            setFooterDividersEnabled(true);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

	/*
     * enable or disable pull down refresh feature.
	*/
	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		// INVISIBLE keeps the header's space. The header can still be pulled open, but no refresh
		// is triggered.
		if (!enable) { // disable, hide the content
			headerContentLayout.setVisibility(INVISIBLE);
		} else {
			headerContentLayout.setVisibility(VISIBLE);
		}
	}

	/**
	 * add footer view to ListView
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// add the footer view only once.
		if (!footerAdded) {
			// The flag prevents a second footer when setAdapter is called again. The footer is
			// added before super.setAdapter because older Android versions accept addFooterView
			// only before an adapter is set.
			footerAdded = true;
			addFooterView(footerView);
		}
		super.setAdapter(adapter);
	}

	public interface ListViewListener {
        void onRefresh();
        void onLoadMore();
	}

	/**
	 * you can listen ListView.OnScrollListener or this one. it will invoke
	 * onScrolling when header/footer scroll back.
	 */
	public interface ScrollingListener extends AbsListView.OnScrollListener {
        void onScrolling(View view);
	}
}
