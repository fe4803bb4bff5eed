/*
 * Reports the version JarUtils finds for the class named in the "class" request parameter. It
 * returns false in every case, so no later handler runs.
 */
package com.evdaro.framework.web.service.handler.support;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.core.common.utils.JarUtils;
import com.evdaro.framework.web.service.handler.RequestHandler;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/version", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi = RequestHandler.class, name = "version")
class VersionRequestHandler implements RequestHandler {

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String clazz = request.getParameter("class");
        // A missing or blank parameter writes nothing and leaves an empty response.
        if (StringUtils.hasText(clazz)) {
            try {
                // forName with initialize set to false loads the class without running its static
                // initializers. Only ClassNotFoundException is caught, so other loading errors
                // propagate.
                String version = JarUtils.getVersion(
                        Class.forName(clazz, false, VersionRequestHandler.class.getClassLoader()), "");
                response.getWriter().write(version);
            } catch (ClassNotFoundException e) {
                // The class name is HTML-escaped before it is echoed back.
                response.getWriter().write("ClassNotFound: " + HtmlUtils.htmlEscape(clazz));
            }
        }

        return false;
    }

}
