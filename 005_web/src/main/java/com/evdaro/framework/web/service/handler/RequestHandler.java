package com.evdaro.framework.web.service.handler;

import com.evdaro.common.microkernel.extension.SPI;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * 用于在请求到达框架前，处理特定的请求
 *
 */
@SPI("registry")
public interface RequestHandler {

    /**
     * 实现逻辑，根据需求重写该方法
     *
     * @param request     request
     * @param response    response
     * @param chain       collectively filters allows for a filter to dynamically   chain next filter and execut this filter
     * @return <code>true</code> means continue filter chain, other filter will
     * run; <code>false</code> means interrupt filter chain, break trip
     * @throws ServletException if servlet exceptions
     * @throws IOException      if others exceptions
     */
    boolean handle(HttpServletRequest request,
                   HttpServletResponse response,
                   FilterChain chain)
            throws ServletException, IOException;

}
