/*
 * Pairs an int code with a message; instances come only from the two factories, and the checks
 * compare the code alone.
 */
package com.evdaro.framework.core.domain;

/**
 * A result code and its message: 0 is success, 1 an outcome to ignore, anything else an error.
 */
public class Status {

    public static final int SUCCESS_CODE = 0;
    public static final int IGNORE_CODE = 1;
    public static final int ERROR_CODE = 500;

    private final int code;
    private final String msg;

    private Status(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static Status create(int code, String msg) {
        return new Status(code, msg);
    }

    public static Status error(String msg) {
        // error() always uses 500, while create() can set any code.
        return new Status(ERROR_CODE, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public boolean isIgnore() {
        return code == IGNORE_CODE;
    }

    @Override
    public String toString() {
        // For example, create(404, "not found") prints 404:not found.
        return code + ":" + msg;
    }
}
