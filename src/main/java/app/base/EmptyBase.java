/*
 * Declares an abstract class with no members or constructors.
 */
package app.base;

public abstract class EmptyBase {}
