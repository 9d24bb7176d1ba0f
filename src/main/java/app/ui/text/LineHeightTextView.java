/*
 * Applies a line height taken from text-appearance style attributes to an AppCompat text view, on
 * top of what the base class already sets up. Construction wraps the context with
 * ThemeWrapperHelper. readLineHeightAttrs then checks a theme feature flag and stops if the view's
 * attributes already carry a presence value. Otherwise it resolves a referenced style and hands it
 * to applyLineHeight. setTextAppearance sends its resource through the same applyLineHeight path.
 * Every TypedArray is recycled as soon as its value is read.
 */
package app.ui.text;

import styleable.TextAppearanceAttrs;

import styleable.ThemeAttrs;

import attribute.FeatureFlags;

import attribute.AttributeReader;

import theming.ThemeWrapperHelper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LineHeightTextView extends AppCompatTextView {
  public LineHeightTextView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.textViewStyle);
  }

  private void applyLineHeight(Resources.Theme theme, int id) {
    TypedArray textAppearanceLineHeightStyledAttrs =
        theme.obtainStyledAttributes(id, TextAppearanceAttrs.TEXT_APPEARANCE_LINE_HEIGHT_STYLEABLE);
    int lineHeight = getFirstLineHeight(getContext(), textAppearanceLineHeightStyledAttrs, TextAppearanceAttrs.LINE_HEIGHT_ATTR, TextAppearanceAttrs.LINE_HEIGHT_FALLBACK_ATTR);
    textAppearanceLineHeightStyledAttrs.recycle();

    // A negative result means neither attribute was set, so the line height set by the base class
    // is kept.
    if (lineHeight >= 0) {
      setLineHeight(lineHeight);
    }
  }

  private static boolean isLineHeightEnabled(Context context) {
    return FeatureFlags.isEnabled(context, ThemeAttrs.LINE_HEIGHT_ENABLED, true);
  }

  private static int findLineHeightStyle(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray lineHeightStyledAttrs = theme.obtainStyledAttributes(attrs, TextAppearanceAttrs.LINE_HEIGHT_STYLE_ATTRS, defStyleAttr, defStyleRes);
    int textAppearanceLineHeightEnabledResourceId = lineHeightStyledAttrs.getResourceId(TextAppearanceAttrs.LINE_HEIGHT_STYLE_ATTR_INDEX, -1);
    lineHeightStyledAttrs.recycle();
    return textAppearanceLineHeightEnabledResourceId;
  }

  private void readLineHeightAttrs(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    Context context = getContext();
    if (!isLineHeightEnabled(context)) {
      return;
    }

    Resources.Theme theme = context.getTheme();
    // A set presence attribute means the line height is left alone and no style lookup runs.
    if (hasLineHeightAttrs(context, theme, attrs, defStyleAttr, defStyleRes)) {
      return;
    }

    int id = findLineHeightStyle(theme, attrs, defStyleAttr, defStyleRes);
    // -1 from findLineHeightStyle means no style was referenced at that index.
    if (id != -1) {
      applyLineHeight(theme, id);
    }
  }

  // Returns the first non-negative value of the given attributes, or -1 if none is set
  private static int getFirstLineHeight(Context context, TypedArray styledAttrs, int... ids) {
    int result = -1;
    for (int i = 0; i < ids.length; i++) {
      // The check comes before the read, so the first id is always read. For example, ids A and B
      // with A reading 12 return 12 without reading B, while A reading -1 falls through to B.
      if (result >= 0) {
        break;
      }

      result = AttributeReader.read(context, styledAttrs, ids[i], -1);
    }

    return result;
  }

  private static boolean hasLineHeightAttrs(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray lineHeightStyledAttrs = theme.obtainStyledAttributes(attrs, TextAppearanceAttrs.LINE_HEIGHT_STYLE_ATTRS, defStyleAttr, defStyleRes);
    int lineHeightFirstBaselineToTopHeight = getFirstLineHeight(context, lineHeightStyledAttrs, TextAppearanceAttrs.LINE_HEIGHT_PRESENCE_ATTR, TextAppearanceAttrs.LINE_HEIGHT_PRESENCE_FALLBACK_ATTR);
    lineHeightStyledAttrs.recycle();

    // Only exactly -1 counts as absent; any other value read counts as present.
    boolean hasLineHeightAttrs = lineHeightFirstBaselineToTopHeight != -1;
    return hasLineHeightAttrs;
  }

  @Override
  public void setTextAppearance(Context context, int resId) {
    // Super runs first, so the line height from the same resource overrides whatever the base
    // appearance set.
    super.setTextAppearance(context, resId);
    if (!isLineHeightEnabled(context)) {
      return;
    }

    applyLineHeight(context.getTheme(), resId);
  }

  public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    // The context must be wrapped before super, because the base class is built with it.
    // readLineHeightAttrs runs afterwards and sees the wrapped context through getContext.
    super(ThemeWrapperHelper.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
    readLineHeightAttrs(attrs, defStyleAttr, 0);
  }
}
