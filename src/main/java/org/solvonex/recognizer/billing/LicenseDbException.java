package org.solvonex.recognizer.billing;

/**
 * The license database could not be read (corrupt file or unknown content).
 */
public class LicenseDbException extends Exception {
    public LicenseDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
