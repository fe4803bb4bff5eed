package com.evdaro.framework.web.resolver;

import com.evdaro.framework.web.utils.HttpMetricsUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Counts the exceptions of handler methods and leaves their handling to the next resolver.
 */
public class MetricsExceptionResolver implements HandlerExceptionResolver {

    /**
     * Only counts the exception; it never picks a view or writes to the response.
     */
    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        HttpMetricsUtils.markThrowable(request, handler, ex);
        // Returning null means "not resolved", so the dispatcher goes on to the next resolver for
        // the actual error response.
        return null;
    }
}
