/*
 * Read-only view of a postal address as six text parts.
 */
package api;

public interface Address {
    String getLine1();

    String getLine2();

    String getSuburb();

    String getPostCode();

    String getState();

    String getCountry();
}
