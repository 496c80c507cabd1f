/*
 * Throws ClassCastException for any non-null argument and returns normally when given null.
 */
package app.cast;

public abstract class NullChecks {

    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }
}
