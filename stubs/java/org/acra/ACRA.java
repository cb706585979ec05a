// Stand-in for the outside ACRA crash-report library: gives access to the error reporter.
package org.acra;

public class ACRA {
    private static final ErrorReporter errorReporter = new ErrorReporter();

    public static ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
