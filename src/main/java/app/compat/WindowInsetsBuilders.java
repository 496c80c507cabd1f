/*
 * A static factory that returns a WindowInsets.Builder made with its no-argument constructor.
 */
package app.compat;

import android.view.WindowInsets;

public abstract class WindowInsetsBuilders {

    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }
}
