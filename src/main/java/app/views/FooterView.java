/*
 * Shows a single line of footer text, inflated from list_footer; setFooterText replaces the text
 * at any time after construction.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.tordatro.R;

public class FooterView extends LinearLayout {

    private final TextView footerText;

    public FooterView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_footer, this, true);

        this.footerText = (TextView) findViewById(R.id.footerText);
    }

    public void setFooterText(String text) {
        this.footerText.setText(text);
    }
}
