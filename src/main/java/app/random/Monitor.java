/*
 * Declares an empty final class that has no members.
 */
package app.random;

public final class Monitor {
}
