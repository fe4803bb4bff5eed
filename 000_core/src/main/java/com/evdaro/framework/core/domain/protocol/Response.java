package com.evdaro.framework.core.domain.protocol;

import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.exception.StatusCodeException;

/**
 * The body of a JSON answer: code, message and data.
 */
public class Response<T> {

    private final int code;
    private final String msg;
    private final T data;

    private Response(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> Response<T> success(T data) {
        // Always code 0 with the message "success".
        return new Response<>(Status.SUCCESS_CODE, "success", data);
    }

    public static <T> Response<T> error(String msg) {
        return new Response<>(Status.ERROR_CODE, msg, null);
    }

    /**
     * A status code exception keeps its code; any other error is described by its class and
     * message.
     */
    public static <T> Response<T> error(Throwable throwable) {
        if (throwable instanceof StatusCodeException) {
            return error((StatusCodeException) throwable);
        }
        // Gives "class: message", for example "java.lang.IllegalStateException: boom". A null
        // throwable gives "null".
        return error(String.valueOf(throwable));
    }

    public static <T> Response<T> error(StatusCodeException exception) {
        Status status = exception.getStatusCode();
        // Data is always null. The status code passes through as is, even 0.
        return new Response<>(status.getCode(), status.getMsg(), null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
