/*
 * Offers one static method, mark, which does nothing when called.
 */
package app.files2;

public abstract class FileNoOps {
  public static void mark() {
    // Intentionally empty.
  }
}
