/*
 * Declares an abstract class that has no fields, methods or declared constructors.
 */
package org.apache.tika.config;

public abstract class a {
}
