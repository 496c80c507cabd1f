/*
 * A static factory that creates a WindowInsetsAnimation from an inset type mask, an interpolator
 * and a duration in milliseconds.
 */
package app.compat;

import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class InsetsAnimations {

    public static WindowInsetsAnimation create(int types, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(types, interpolator, durationMillis);
    }
}
