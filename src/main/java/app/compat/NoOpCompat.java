/*
 * Provides one static method whose body is empty, so calling it has no effect.
 */
package app.compat;

public abstract class NoOpCompat {

    public static void doNothing() {
    }
}
