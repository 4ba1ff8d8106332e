/*
 * A free-text type that declares no members.
 */
package api;

public interface FreeText {
}
