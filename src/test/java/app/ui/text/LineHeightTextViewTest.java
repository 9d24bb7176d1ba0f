package app.ui.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import de.dorsatro.tordatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineHeightTextViewTest {

    // Material's test styles: TestStyleWithLineHeight sets lineHeight to 200px.
    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    @Test
    public void takesTheLineHeightFromItsTextAppearance() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TestStyleWithLineHeight").build();
        assertEquals(200, new LineHeightTextView(themed(R.style.TestThemeWithLineHeight), attrs).getLineHeight());

        // Set later, the appearance's line height comes through a theme attribute.
        Context context = themed(R.style.TestThemeWithLineHeight);
        LineHeightTextView later = new LineHeightTextView(context, null);
        later.setTextAppearance(context, R.style.TestStyleWithThemeLineHeightAttribute);
        assertEquals(200, later.getLineHeight());

        // A theme that turns the feature off keeps the font's own line height.
        assertNotEquals(200, new LineHeightTextView(themed(R.style.TestThemeWithLineHeightDisabled), attrs).getLineHeight());
    }
}
