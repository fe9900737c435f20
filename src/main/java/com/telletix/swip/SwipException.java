/*
 * Unchecked base exception for SWIP, extending RuntimeException so callers need not declare it;
 * constructors pass message and cause through.
 */
package com.telletix.swip;

public class SwipException extends RuntimeException {
    private static final long serialVersionUID = 5135617777883159788L;

    public SwipException(String message) {
        super(message);
    }

    public SwipException(Exception ex) {
        super(ex);
    }

    public SwipException(String message, Exception ex) {
        super(message, ex);
    }
}
