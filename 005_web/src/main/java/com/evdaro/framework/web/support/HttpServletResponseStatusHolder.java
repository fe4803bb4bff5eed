package com.evdaro.framework.web.support;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Lets the filter read the status that the rest of the chain set.
 */
public class HttpServletResponseStatusHolder extends HttpServletResponseWrapper {

    public HttpServletResponseStatusHolder(HttpServletResponse response) {
        super(response);
    }

    public int getCurrentStatus() {
        // The wrapper passes getStatus on to the wrapped response, so this is whatever status the
        // chain set so far.
        return getStatus();
    }
}
