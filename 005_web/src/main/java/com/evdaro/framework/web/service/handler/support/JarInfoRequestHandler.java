/*
 * Writes JSON of the jar information JarUtils.getReadJarInfos returns for this handler's class. It
 * returns false so no later handler runs.
 */
package com.evdaro.framework.web.service.handler.support;

import com.evdaro.common.converter.util.Jsons;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.core.common.utils.JarUtils;
import com.evdaro.framework.web.WebConstants;
import com.evdaro.framework.web.service.handler.RequestHandler;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/jarinfo", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi = RequestHandler.class, name = "jarinfo")
class JarInfoRequestHandler implements RequestHandler {

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        response.setContentType(WebConstants.CONTENT_TYPE_JSON);
        // requireNonNull throws if serialization yields null. By then the JSON content type has
        // been set, but no body has been written.
        response.getWriter().write(Objects.requireNonNull(Jsons.toJsonString(JarUtils.getReadJarInfos(JarInfoRequestHandler.class))));
        return false;
    }

}
