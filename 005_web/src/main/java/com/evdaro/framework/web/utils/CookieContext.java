/*
 * Keeps a cookie list per thread: setCookies stores it for the current thread, getCookies returns
 * it (null until set), and clearAll removes that thread's entry.
 */
package com.evdaro.framework.web.utils;

import java.util.List;

import javax.servlet.http.Cookie;

/**
 * Cookie上下文
 *
 */
public class CookieContext {

    private static final ThreadLocal<List<Cookie>> COOKIES = new ThreadLocal<>();

    /**
     * 设置cookie值
     */
    public static void setCookies(List<Cookie> cookies) {
        COOKIES.set(cookies);
    }

    /**
     * 获取cookie
     */
    public static List<Cookie> getCookies() {
        return COOKIES.get();
    }

    /**
     * 清除所有cookie
     */
    public static void clearAll() {
        COOKIES.remove();
    }

}
