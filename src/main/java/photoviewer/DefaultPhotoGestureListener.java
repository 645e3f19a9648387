/*
 * Swipe listener bound to a pager, built with a null Context.
 */
package photoviewer;

import android.content.Context;

class DefaultPhotoGestureListener extends PhotoPagerView.SwipeTouchListener {


    protected DefaultPhotoGestureListener(PhotoPagerView view) {
        view.super((Context) null);
    }
}
