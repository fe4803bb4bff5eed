/*
 * Contract for a handler that may answer a request itself; returning Mono.empty() tells the
 * registry it declined, so the next match or the normal filter is tried.
 */
package com.evdaro.framework.webflux.service.handler;

import com.evdaro.common.microkernel.extension.SPI;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@SPI("registry")
public interface RequestHandler {

    /**
     * 处理请求
     *
     * @param exchange exchange
     * @param chain chain
     * @return Mono<Void>
     */
    Mono<Void> handle(ServerWebExchange exchange, WebFilterChain chain);

}
