/*
 * Stand-in for CSF's CsfException: a CsfError with its message arguments and an optional cause.
 */
package com.ai.aif.csf.common.exception;

public class CsfException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CsfError error;

    public CsfException(CsfError error, Object... args) {
        super(String.format(error.getMessage(), args));
        this.error = error;
    }

    public CsfException(CsfError error, Object[] args, Throwable cause) {
        super(String.format(error.getMessage(), args), cause);
        this.error = error;
    }

    public CsfError getError() {
        return error;
    }
}
