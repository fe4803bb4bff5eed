package com.evdaro.framework.core.exception;

import com.evdaro.framework.core.domain.Status;

/**
 * Ends a request with the given status instead of a plain error.
 */
public class StatusCodeException extends RuntimeException {

    private final Status statusCode;

    public StatusCodeException(Status statusCode) {
        // The status message doubles as the exception message. A null status throws
        // NullPointerException here.
        super(statusCode.getMsg());
        this.statusCode = statusCode;
    }

    public Status getStatusCode() {
        return statusCode;
    }
}
