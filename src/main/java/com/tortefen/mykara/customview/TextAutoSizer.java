package com.tortefen.mykara.customview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.ui.StyleableIds;

import java.util.ArrayList;

/**
 * Shrinks a TextView's text size so its text fits the available width within maxLines. Sizes range
 * from minTextSize up to maxTextSize, which starts as the view's original size.
 */
public class TextAutoSizer {

  private boolean autoSizeEnabled;
  private float maxTextSize;
  private float minTextSize;
  private float originalTextSize;
  private float precision;
  private TextPaint textPaint;
  private TextView textView;

  private int maxLines;

  private ArrayList<OnTextSizeChangeListener> listeners;

  private boolean updatingText;

  private TextWatcher textWatcher = new AutoSizeTextWatcher();

  private View.OnLayoutChangeListener layoutChangeListener = new LayoutChangeListener();

  private TextAutoSizer(TextView textView) {
    DisplayMetrics displaymetrics = textView.getContext().getResources().getDisplayMetrics();
    float density = displaymetrics.scaledDensity;

    this.textView = textView;

    this.textPaint = new TextPaint();

    setOriginalTextSize(textView.getTextSize());

    this.maxLines = resolveMaxLines(textView);
    // 8 scaled pixels. With scaledDensity 2 this is 16 px.
    this.minTextSize = 8 * density;
    this.maxTextSize = this.originalTextSize;
    this.precision = 0.5f;
  }

  /**
   * Auto size the text, performing a check for the current state first.
   */
  private void performAutoSize() {
    final float textSizeBefore = textView.getTextSize();

    // The flag makes setTextSizeWithUnit ignore the size set during this pass, so originalTextSize
    // keeps the caller's size.
    updatingText = true;

    autoSizeText(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);

    updatingText = false;

    final float textSizeAfter = textView.getTextSize();

    // Listeners hear only about actual changes, receiving the new size first and the old size
    // second.
    if (textSizeAfter != textSizeBefore) {
      notifyListeners(textSizeAfter, textSizeBefore);
    }
  }

  /**
   * Throws the given text at the given TextView to auto size it based on the current dimensions.
   *
   * @param textView The TextView to size.
   * @param textPaint A new TextPaint matching the given TextView's.
   * @param minTextSize The minimum text size allowed.
   * @param maxTextSize The maximum text size specified.
   * @param maxLines The max lines to be shown in the given TextView. Use -1 for no max lines.
   * @param precision The precision to fit in the text to the TextView's width. Smaller numbers result in
   *                 more precision but more processing.
   */
  private static void autoSizeText(TextView textView, TextPaint textPaint, float minTextSize,
                                   float maxTextSize, int maxLines, float precision) {
    // Without a finite positive line limit there is nothing to fit against, so the size is left
    // unchanged.
    if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) return;

    final int targetWidth = textView.getWidth() - textView.getPaddingLeft() -
            textView.getPaddingRight();
    // Before layout the width is 0 or less. Sizing is skipped until a layout change triggers it
    // again.
    if (targetWidth <= 0) return;

    CharSequence text = textView.getText();
    final TransformationMethod method = textView.getTransformationMethod();
    if (method != null) {
      // The text is measured as displayed. For example, a single-line transformation changes what
      // is laid out.
      text = method.getTransformation(text, textView);
    }

    final Context context = textView.getContext();
    final Resources r = context == null ? Resources.getSystem() : context.getResources();
    final DisplayMetrics displayMetrics = r.getDisplayMetrics();

    // Copy the TextView's paint
    textPaint.set(textView.getPaint());
    // Set the given max size
    textPaint.setTextSize(maxTextSize);

    // Search for a smaller size only if the text overflows at the max size.
    if ((maxLines == 1 && textPaint.measureText(text, 0, text.length()) > targetWidth)
            || getLineCountForSize(text, textPaint, maxTextSize, targetWidth, displayMetrics) > maxLines) {
      // The search runs from 0 up to the max size. A result below minTextSize is raised to it on
      // the next line.
      maxTextSize = findMaxTextSize(text, textPaint, targetWidth, maxLines, 0.0f, maxTextSize,
              precision, displayMetrics);
    }

    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize < minTextSize ? minTextSize : maxTextSize);
  }

  public static TextAutoSizer create(TextView textView, AttributeSet attrs, int defStyleAttr) {
    TextAutoSizer autoSizer = new TextAutoSizer(textView);

    boolean autoSize = true;

    if (attrs != null) {
      final Context context = textView.getContext();

      final int minTextSize = (int) autoSizer.getMinTextSize();

      final float precision = autoSizer.getPrecision();

      TypedArray a = context.obtainStyledAttributes(
              attrs,
              StyleableIds.AUTO_SIZE_TEXT_VIEW, defStyleAttr, 0);

      // Styleable indices: 0 minimum size, 1 precision, 2 enabled flag. Defaults are the values
      // set in the constructor.
      autoSize = a.getBoolean(2, true);

      final int minTextSizeValue = a.getDimensionPixelSize(0, minTextSize);

      final float precisionValue = a.getFloat(1, precision);

      a.recycle();

      autoSizer.setMinTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, minTextSizeValue)
              .setPrecision(precisionValue);
    }

    // autoSizeEnabled starts false, so enabling here attaches the listeners and runs the first
    // pass. Disabling here changes nothing.
    autoSizer.setEnabled(autoSize);

    return autoSizer;
  }

  /**
   * This is a binary search. It is recursive.
   *
   */
  private static float findMaxTextSize(CharSequence text, TextPaint textPaint,
                                       float targetWidth, int maxLines, float low, float high, float precision,
                                       DisplayMetrics displayMetrics) {
    float mid = (low + high) / 2.0f;
    int lineCount = 1;
    StaticLayout layout = null;

    // With COMPLEX_UNIT_PX, applyDimension returns mid unchanged.
    textPaint.setTextSize(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));

    // For one line no layout is built. lineCount stays 1 and only the measured width decides the
    // direction of the search.
    if (maxLines != 1) {
      layout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,
              0.0f, true);
      lineCount = layout.getLineCount();
    }

    if (lineCount > maxLines) {
      // The text is too big and we should look lower
      if ((high - low) < precision) {
        // Once the interval is narrower than precision, low is returned. For example, from 0–48
        // with precision 0.5, this takes about 7 halvings.
        return low;
      }
      return findMaxTextSize(text, textPaint, targetWidth, maxLines, low, mid, precision,
              displayMetrics);
    } else if (lineCount < maxLines) {
      // The text may be too small and we should look higher
      return findMaxTextSize(text, textPaint, targetWidth, maxLines, mid, high, precision,
              displayMetrics);
    } else {
      // Our current text size fits and may be too small
      // so we search (higher) for a better text size
      float maxLineWidth = 0.0f;
      if (maxLines == 1) {
        maxLineWidth = textPaint.measureText(text, 0, text.length());
      } else {
        for (int i = 0; i < lineCount; i++) {
          if (layout.getLineWidth(i) > maxLineWidth) {
            maxLineWidth = layout.getLineWidth(i);
          }
        }
      }

      if ((high - low) < precision) {
        return low;
      } else if (maxLineWidth > targetWidth) {
        return findMaxTextSize(text, textPaint, targetWidth, maxLines, low, mid, precision,
                displayMetrics);
      } else if (maxLineWidth < targetWidth) {
        return findMaxTextSize(text, textPaint, targetWidth, maxLines, mid, high, precision,
                displayMetrics);
      } else {
        // An exact width match ends the search at mid.
        return mid;
      }
    }
  }

  private static int getLineCountForSize(CharSequence text, TextPaint textPaint, float textSize,
                                         float targetWidth, DisplayMetrics displayMetrics) {
    // This leaves textPaint at textSize, which later measurements in autoSizeText rely on.
    textPaint.setTextSize(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));
    StaticLayout layout = new StaticLayout(text, textPaint, (int) targetWidth,
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
    return layout.getLineCount();
  }

  private static int resolveMaxLines(TextView textView) {
    final TransformationMethod method = textView.getTransformationMethod();
    // A single-line transformation forces one line whatever getMaxLines reports.
    return (method != null && method instanceof SingleLineTransformationMethod) ? 1
            : textView.getMaxLines();
  }

  private void notifyListeners(float newTextSize, float oldTextSize) {
    if (listeners == null) return;

    for (OnTextSizeChangeListener listener : listeners) {
      listener.onTextSizeChanged(newTextSize, oldTextSize);
    }
  }

  private void setMaxTextSizePx(float maxTextSize) {
    // Setting the same value again skips a redundant resize pass.
    if (maxTextSize != this.maxTextSize) {
      this.maxTextSize = maxTextSize;

      performAutoSize();
    }
  }

  private void setMinTextSizePx(float minTextSize) {
    if (minTextSize != this.minTextSize) {
      this.minTextSize = minTextSize;

      performAutoSize();
    }
  }

  private void setOriginalTextSize(float originalTextSize) {
    if (this.originalTextSize != originalTextSize) {
      this.originalTextSize = originalTextSize;
    }
  }

  /**
   * Adds listener for text size changes.
   */
  public TextAutoSizer addListener(OnTextSizeChangeListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<>();
    }

    listeners.add(listener);

    return this;
  }

  /**
   * Gets the maximum text size to be used for auto size calculations.
   *
   * <br><br>
   *
   * <p>Note:</p> the {@link TextView}'s original text size may be greater
   * than this value, the size will only be adjusted as specified.
   */
  public float getMaxTextSize() {
    return maxTextSize;
  }

  /**
   * Gets the minimum text size to be used for auto size calculations.
   */
  public float getMinTextSize() {
    return minTextSize;
  }

  /**
   * Gets the precision to be used for auto size calculations.
   */
  public float getPrecision() {
    return precision;
  }

  /**
   * Sets whether the auto resizing is enabled.
   *
   * Disabling this feature will restore
   * the {@link TextView}'s text original size.
   *
   */
  public TextAutoSizer setEnabled(boolean enabled) {
    if (autoSizeEnabled != enabled) {
      autoSizeEnabled = enabled;

      if (autoSizeEnabled) {
        textView.addTextChangedListener(textWatcher);
        textView.addOnLayoutChangeListener(layoutChangeListener);
        performAutoSize();
      } else {
        textView.removeTextChangedListener(textWatcher);
        textView.removeOnLayoutChangeListener(layoutChangeListener);

        // Disabling removes both triggers and restores the last recorded original size in px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
      }
    }

    return this;
  }

  /**
   * Sets the maximum number of lines to be used for auto size calculations.
   *
   */
  public TextAutoSizer setMaxLines(int maxLines) {
    if (this.maxLines != maxLines) {
      this.maxLines = maxLines;

      performAutoSize();
    }

    return this;
  }

  /**
   * Sets the maximum text size, in sp, to be used for auto size calculations.
   *
   */
  public TextAutoSizer setMaxTextSizeSp(float maxTextSizeSp) {
    return setMaxTextSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, maxTextSizeSp);
  }

  /**
   * Sets the maximum text size to be used for auto size calculations.
   *
   * @param unit The desired dimension unit.
   * @param maxTextSize The maximum text size to be used for auto size calculations.
   */
  public TextAutoSizer setMaxTextSizeWithUnit(int unit, float maxTextSize) {
    final Context context = textView.getContext();
    final Resources r = context == null ? Resources.getSystem() : context.getResources();

    setMaxTextSizePx(TypedValue.applyDimension(
            unit, maxTextSize, r.getDisplayMetrics()));

    return this;
  }

  /**
   * Sets the minimum text size to be used for auto size calculations.
   *
   * @param unit The desired dimension unit.
   * @param minTextSize The minimum text size to be used for auto size calculations.
   */
  public TextAutoSizer setMinTextSizeWithUnit(int unit, float minTextSize) {
    final Context context = textView.getContext();
    final Resources r = context == null ? Resources.getSystem() : context.getResources();

    setMinTextSizePx(TypedValue.applyDimension(
            unit, minTextSize, r.getDisplayMetrics()));

    return this;
  }

  /**
   * Sets the precision to be used for auto size calculations.
   *
   * The lower this is, the more calculations will be necessary.
   *
   */
  public TextAutoSizer setPrecision(float precision) {
    if (this.precision != precision) {
      this.precision = precision;

      performAutoSize();
    }

    return this;
  }

  /**
   * Records the {@link TextView}'s original text size, unless an auto size is in progress.
   *
   * @param unit The desired dimension unit.
   * @param size The desired text size in the given unit.
   */
  public void setTextSizeWithUnit(int unit, float size) {
    // Sizes applied by an auto-size pass are not recorded as the original size.
    if (updatingText) return;

    final Context context = textView.getContext();
    final Resources r = context == null ? Resources.getSystem() : context.getResources();

    final float originalTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());

    setOriginalTextSize(originalTextSize);
  }

  /**
   * Interface definition to be invoked when the {@link TextView}'s text size
   * is changed.
   */
  public interface OnTextSizeChangeListener {
    /**
     * Called when the {@link TextView}'s text size changes.
     *
     * @param textSize The new text size.
     * @param oldTextSize The TextView old text size.
     */
    void onTextSizeChanged(float textSize, float oldTextSize);
  }

  private class AutoSizeTextWatcher implements TextWatcher {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Every text edit reruns the fit against the current width.
      performAutoSize();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }

  private class LayoutChangeListener implements View.OnLayoutChangeListener {
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
      // Width changes alter targetWidth, so each layout change refits the text.
      performAutoSize();
    }
  }
}
