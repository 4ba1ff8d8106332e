/*
 * A money value that exposes only its amount, as a double.
 */
package api;

public interface Currency {
    double getAmount();
}
