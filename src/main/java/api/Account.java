/*
 * An account type that declares no members.
 */
package api;

public interface Account {
}
