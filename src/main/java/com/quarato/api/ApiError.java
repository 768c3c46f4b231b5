package com.quarato.api;

/**
 * Error payload holder; only the message has a getter here.
 */
public class ApiError {

    // variables
    private String message;
    private Object data;

    // constructor
    public ApiError() {

    }

    // methods

    /**
     * Gets the description od the error.
     *
     * @return The description of the error.
     */
    public String getMessage() {
        return message;
    }
}
