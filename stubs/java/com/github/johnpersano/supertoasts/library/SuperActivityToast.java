// Stand-in for SuperToasts (com.github.johnpersano:supertoasts, not served): the toast shown inside an activity.
package com.github.johnpersano.supertoasts.library;

import android.content.Context;

public class SuperActivityToast extends SuperToast {

    public SuperActivityToast(Context context) {
        super(context);
    }

    public static SuperActivityToast create(Context context, Style style, int type) {
        return new SuperActivityToast(context);
    }
}
