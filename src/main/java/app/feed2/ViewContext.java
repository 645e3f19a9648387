/*
 * Pairs a Context with a root View, both public and set by the constructor.
 */
package app.feed2;

import android.content.Context;
import android.view.View;

public class ViewContext {
  public Context context;
  public View rootView;

  public ViewContext(Context context, View rootView) {
    this.context = context;
    this.rootView = rootView;
  }
}
