/*
 * A static factory that builds WindowInsetsAnimation.Bounds from lower and upper Insets by passing
 * them to the platform constructor.
 */
package app.compat;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;

public abstract class InsetsAnimationBounds {

    public static WindowInsetsAnimation.Bounds create(Insets lower, Insets upper) {
        return new WindowInsetsAnimation.Bounds(lower, upper);
    }
}
