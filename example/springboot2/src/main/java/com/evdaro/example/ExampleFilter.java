/*
 * Adds the header X-Example-Filter with the value passed to each response for requests matching
 * /hello, then hands the request on down the chain; the class is declared both as a WFilter
 * service named example and as a web filter.
 */
package com.evdaro.example;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.boot.support.filter.WebFilter;
import com.evdaro.framework.web.filter.WFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Marks the answers of /hello with a header.
 */
@AutoService(spi = WFilter.class, name = "example")
@WebFilter(filterName = "ExampleFilter", urlPatterns = "/hello")
public class ExampleFilter implements WFilter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        ((HttpServletResponse) response).setHeader("X-Example-Filter", "passed");
        // The header is set before the chain runs, because headers added after the rest of the
        // chain has committed the response are ignored under the servlet API.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
