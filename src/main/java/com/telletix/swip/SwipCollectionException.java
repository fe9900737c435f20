/*
 * Unchecked exception for failures while collecting data; it extends SwipException, and its
 * constructors pass a message, a cause, or both to it.
 */
package com.telletix.swip;

public class SwipCollectionException extends SwipException {
    private static final long serialVersionUID = 513561888888159788L;

    public SwipCollectionException(Exception ex) {
        super(ex);
    }

    public SwipCollectionException(String message) {
        super(message);
    }

    public SwipCollectionException(String message, Exception ex) {
        super(message, ex);
    }
}
