/*
 * Records one report's outcome: success carries a data map, failure carries a message and a
 * throwable, and the fields that do not apply stay null.
 */
package com.evdaro.framework.core.service.reporter;

import java.util.Map;

public class ReportResult {

    private final boolean success;
    private final Map<String, Object> data;
    private final String message;
    private final Throwable throwable;

    private ReportResult(boolean success, Map<String, Object> data, String message, Throwable throwable) {
        this.success = success;
        this.data = data;
        this.message = message;
        this.throwable = throwable;
    }

    public static ReportResult success(Map<String, Object> data) {
        // The map is stored as passed, not copied, so later changes to it show through getData.
        return new ReportResult(true, data, null, null);
    }

    public static ReportResult error(String message, Throwable throwable) {
        // Message and throwable may both be null; only isSuccess tells the outcome.
        return new ReportResult(false, null, message, throwable);
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
