/*
 * Inflates view_loading into this LinearLayout, starts it hidden and lets callers toggle it with
 * show and hide.
 */
package app.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.dorsatro.tordatro.R;

/**
 * Shows or hides an inflated loading layout.
 */
public class LoadingView extends LinearLayout {

    private View progressView = null;

    public LoadingView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root, which is this view, so show and hide
        // change the visibility of this LoadingView itself.
        progressView = inflater.inflate(R.layout.view_loading, this, true);
        progressView.setVisibility(GONE);
    }

    public void hide() {
        progressView.setVisibility(GONE);
    }

    public void show() {
        progressView.setVisibility(VISIBLE);
    }
}
