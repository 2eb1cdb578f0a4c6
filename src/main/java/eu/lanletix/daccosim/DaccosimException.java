/*
 * Unchecked error for bad graph input, unreadable files and failed steps.
 */
package eu.lanletix.daccosim;

public class DaccosimException extends RuntimeException {

    public DaccosimException(String message) {
        super(message);
    }
}
