/*
 * Declares an abstract class that has no fields, methods or declared constructors.
 */
package app.nio;

public abstract class ReservedFilesEta {
}
