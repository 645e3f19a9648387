/*
 * Maps swipe gestures on the photo to paging: a right swipe shows the previous photo and a left
 * swipe shows the next, both through the owning pager.
 */
package photoviewer;

import android.content.Context;

class PagerSwipeListener extends PhotoPagerView.SwipeTouchListener {

    final PhotoPagerView pager;


    PagerSwipeListener(PhotoPagerView view, Context context) {
        view.super(context);
        this.pager = view;
    }

    @Override
    public void onSwipeRight() {
        pager.showPrevious();
    }

    @Override
    public void onSwipeLeft() {
        pager.showNext();
    }
}
