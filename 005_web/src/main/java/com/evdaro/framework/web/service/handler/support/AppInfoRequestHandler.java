/*
 * Answers an intranet request for application info with a JSON object built from the current
 * container. The container's readable bean properties, minus an ignore list, become top-level
 * keys. Environment parameters are merged in, and those starting with "server." move into a nested
 * "server" object beside the application port. It returns false, so
 * DefaultRequestHandlerRegistry.handle stops and reports false.
 */
package com.evdaro.framework.web.service.handler.support;

import com.google.common.collect.Maps;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.common.utils.Safes;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.resource.EnvironmentResource;
import com.evdaro.framework.web.WebConstants;
import com.evdaro.framework.web.service.handler.RequestHandler;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.StringUtils;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/appinfo", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi = RequestHandler.class, name = "appinfo")
class AppInfoRequestHandler implements RequestHandler {

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        response.setContentType(WebConstants.CONTENT_TYPE_JSON);
        ApplicationContainer container = EnvUtils.getContainer();

        // container
        Map<String, Object> containerMapping = Maps.newHashMap();
        // "class" is listed because every bean exposes getClass as a readable property; the other
        // listed names are left out of the dump.
        List<String> ignored = Arrays.asList("environment", "environmentResource"
                ,"port",
                "healthCheckResource", "token", "serverContext", "class");
        BeanWrapper containerBean = PropertyAccessorFactory.forBeanPropertyAccess(container);
        for (PropertyDescriptor property : containerBean.getPropertyDescriptors()) {
            if (property.getReadMethod() != null && !ignored.contains(property.getName())) {
                containerMapping.put(property.getName(), containerBean.getPropertyValue(property.getName()));
            }
        }

        // server
        EnvironmentResource environment = container.getEnvironmentResource();
        Map<String, Object> serverMapping = Maps.newHashMap();
        serverMapping.put("port", container.getApplicationInfo().getPort());
        // Environment parameters are put after the bean properties, so a parameter with the same
        // name as a property overwrites it.
        for (Map.Entry<String, String> entry : environment.getParameters().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("server.")) {
                // StringUtils.replace removes every occurrence, not only the prefix:
                // "server.context-path" becomes "context-path", and "server.ssl.server.key"
                // becomes "ssl.key".
                key = StringUtils.replace(key, "server.", "");
                serverMapping.put(key, entry.getValue());
            } else {
                containerMapping.put(key, entry.getValue());
            }
        }
        // Put last, so it replaces any environment parameter literally named "server".
        containerMapping.put("server", serverMapping);

        PrintWriter writer = response.getWriter();
        writer.write(Safes.of(Jsons.toJsonString(containerMapping)));
        // Closing the writer after writing commits the response.
        writer.close();

        return false;
    }

}
