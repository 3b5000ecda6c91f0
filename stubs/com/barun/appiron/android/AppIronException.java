// Stand-in for the app-integrity service SDK: a failed integrity check.
package com.barun.appiron.android;

public class AppIronException extends Exception {
    private final int errorCode;
    private final String errorMessage;

    public AppIronException(int errorCode, String errorMessage) {
        super(errorCode + " " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
