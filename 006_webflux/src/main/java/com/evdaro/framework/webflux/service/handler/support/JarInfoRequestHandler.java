/*
 * Serves /_/jarinfo to intranet requests by writing, as an object, what JarUtils.getReadJarInfos
 * returns for this class. The supplier runs when the response subscribes, so the value is computed
 * on each request rather than once.
 */
package com.evdaro.framework.webflux.service.handler.support;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.Activate;
import com.evdaro.framework.core.common.utils.JarUtils;
import com.evdaro.framework.webflux.service.handler.RequestHandler;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.webflux.util.WebFluxUtils;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Activate(group = "requestHandler")
@MatchingPattern(value = "/_/jarinfo", scope = MatchingPattern.Scope.INTRANET)
@AutoService(spi = RequestHandler.class, name = "jarinfo")
class JarInfoRequestHandler implements RequestHandler {

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, WebFilterChain chain) {
        return WebFluxUtils.writeObject(exchange.getResponse(), Mono.fromSupplier(() -> JarUtils.getReadJarInfos(JarInfoRequestHandler.class)));
    }
}
