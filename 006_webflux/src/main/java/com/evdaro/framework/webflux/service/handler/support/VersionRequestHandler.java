/*
 * Serves /_/version to intranet requests as plain text: the version JarUtils reports for the class
 * named by the "class" query parameter.
 */
package com.evdaro.framework.webflux.service.handler.support;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.core.common.utils.JarUtils;
import com.evdaro.framework.webflux.service.handler.RequestHandler;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.webflux.util.WebFluxUtils;

import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/version", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi = RequestHandler.class, name = "version")
class VersionRequestHandler implements RequestHandler {

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, WebFilterChain chain) {
        return WebFluxUtils.writeText(exchange.getResponse(), Mono.fromSupplier(() -> {
            // Only the first "class" value is used, so ?class=a.B&class=c.D looks up a.B.
            String clazz = exchange.getRequest().getQueryParams().getFirst("class");
            if (StringUtils.hasText(clazz)) {
                try {
                    // Class.forName also initializes the named class if it has not been
                    // initialized yet.
                    return JarUtils.getVersion(Class.forName(clazz), "");
                } catch (ClassNotFoundException e) {
                    // An unknown class name is reported in the body, not as an error status.
                    return "ClassNotFound: " + clazz;
                }
            }
            // When the parameter is missing or blank, the body is empty.
            return "";
        }));
    }
}
