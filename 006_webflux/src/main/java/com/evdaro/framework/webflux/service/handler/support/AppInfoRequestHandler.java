/*
 * Serves /_/appinfo to intranet requests with a map built from EnvUtils.getContainer() on each
 * subscription. The map holds the container's readable bean properties, minus an ignore list, plus
 * its environment parameters. Parameters whose key starts with "server." go, with that prefix
 * removed, into a nested "server" map that also holds the port; all other parameters sit at the
 * top level. WebFluxUtils writes the map as the response object.
 */
package com.evdaro.framework.webflux.service.handler.support;

import com.google.common.collect.Maps;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.core.service.resource.EnvironmentResource;
import com.evdaro.framework.webflux.service.handler.RequestHandler;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.webflux.util.WebFluxUtils;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/appinfo", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi = RequestHandler.class, name = "appinfo")
class AppInfoRequestHandler implements RequestHandler {

    @Resource
    private ServiceManager serviceManager;

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, WebFilterChain chain) {
        return WebFluxUtils.writeObject(exchange.getResponse(), Mono.fromSupplier(() -> {
            ApplicationContainer container = EnvUtils.getContainer();
            Map<String, Object> containerMapping = Maps.newHashMap();
            // These names are left out of the copied bean properties. The port is written
            // separately under "server", the environment's parameters below, and "class" is
            // excluded so getClass() is not copied.
            List<String> ignored = Arrays.asList("environment", "environmentResource", "port", "healthCheckResource", "token", "serverContext", "class");
            BeanWrapper containerBean = PropertyAccessorFactory.forBeanPropertyAccess(container);
            for (PropertyDescriptor property : containerBean.getPropertyDescriptors()) {
                // Only properties with a getter are copied; a write-only property has no read
                // method and getPropertyValue would throw for it.
                if (property.getReadMethod() != null && !ignored.contains(property.getName())) {
                    containerMapping.put(property.getName(), containerBean.getPropertyValue(property.getName()));
                }
            }

            EnvironmentResource environment = container.getEnvironmentResource();
            Map<String, Object> serverMapping = Maps.newHashMap();
            // Put in first, so an environment parameter "server.port" later replaces it.
            serverMapping.put("port", container.getApplicationInfo().getPort());
            for (Map.Entry<String, String> entry : environment.getParameters().entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("server.")) {
                    // StringUtils.replace removes every occurrence, not only the prefix:
                    // "server.ssl.enabled" becomes "ssl.enabled", but "server.a.server.b" becomes
                    // "a.b".
                    key = StringUtils.replace(key, "server.", "");
                    serverMapping.put(key, entry.getValue());
                } else {
                    // A parameter with the same name as a copied property overwrites that
                    // property's value.
                    containerMapping.put(key, entry.getValue());
                }
            }
            // Written last, so it replaces any property or parameter already named "server".
            containerMapping.put("server", serverMapping);

            return containerMapping;
        }));
    }


}
