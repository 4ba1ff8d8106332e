/*
 * A client type that declares no members.
 */
package api;

public interface Client {
}
