/*
 * Exposes three attribute ids from the app's R class as static int constants for other code to
 * reference.
 */
package app.resources;

import de.dorsatro.tordatro.R;

public abstract class ResourceIds {
    public static final int textInputStyle = R.attr.textInputStyle;
    public static final int yearBackground = R.attr.yearBackground;
    public static final int colorOnTertiaryContainer = R.attr.colorOnTertiaryContainer;
}
