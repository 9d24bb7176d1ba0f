/*
 * Applies a line height taken from text-appearance style attributes to an AppCompat text view, on
 * top of what the base class already sets up. Construction wraps the context with
 * MaterialThemeOverlay. readLineHeightAttrs then checks a theme feature flag and stops if the view's
 * attributes already carry a presence value. Otherwise it resolves a referenced style and hands it
 * to applyLineHeight. setTextAppearance sends its resource through the same applyLineHeight path.
 * Every TypedArray is recycled as soon as its value is read.
 */
package app.ui.text;

import de.dorsatro.tordatro.R;

import com.google.android.material.resources.MaterialAttributes;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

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
        theme.obtainStyledAttributes(id, R.styleable.MaterialTextAppearance);
    int lineHeight = getFirstLineHeight(getContext(), textAppearanceLineHeightStyledAttrs, R.styleable.MaterialTextAppearance_android_lineHeight, R.styleable.MaterialTextAppearance_lineHeight);
    textAppearanceLineHeightStyledAttrs.recycle();

    // A negative result means neither attribute was set, so the line height set by the base class
    // is kept.
    if (lineHeight >= 0) {
      setLineHeight(lineHeight);
    }
  }

  private static boolean isLineHeightEnabled(Context context) {
    return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
  }

  private static int findLineHeightStyle(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray lineHeightStyledAttrs = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
    int textAppearanceResId = lineHeightStyledAttrs.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
    lineHeightStyledAttrs.recycle();
    return textAppearanceResId;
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

      result = MaterialResources.getDimensionPixelSize(context, styledAttrs, ids[i], -1);
    }

    return result;
  }

  private static boolean hasLineHeightAttrs(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray lineHeightStyledAttrs = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
    int lineHeight = getFirstLineHeight(context, lineHeightStyledAttrs, R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);
    lineHeightStyledAttrs.recycle();

    // Only exactly -1 counts as absent; any other value read counts as present.
    return lineHeight != -1;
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
    super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
    readLineHeightAttrs(attrs, defStyleAttr, 0);
  }
}
