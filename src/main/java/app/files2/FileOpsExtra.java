/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package app.files2;

public abstract class FileOpsExtra {
}
