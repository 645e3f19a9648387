/*
 * Lets a View subtype apply its own styled attributes from a TypedArray.
 */
package app.util;

import android.content.res.TypedArray;
import android.view.View;

public interface AttributeApplier<T extends View> {
    void applyAttributes(TypedArray attrs);
}
