/*
 * A static factory that returns a WindowInsets.Builder set up from an existing WindowInsets
 * instance.
 */
package app.compat;

import android.view.WindowInsets;

public abstract class WindowInsetsCopyBuilders {

    public static WindowInsets.Builder newBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

}
