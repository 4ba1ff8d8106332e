/*
 * A passport type that declares no members.
 */
package api;

public interface Passport {
}
