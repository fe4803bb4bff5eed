package com.evdaro.framework.webflux.service.handler;

import com.evdaro.common.microkernel.extension.SPI;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * The default implementation is registered under the name "*". A pattern is unique within a scope:
 * a second handler for the same scope and pattern is rejected with a warning, and the first one is
 * kept.
 */
@SPI
public interface RequestHandlerRegistry {

    /**
     * 注册匹配模式处理程序
     *
     * @param requestHandler 请求处理程序
     */
    void register(RequestHandler requestHandler);

    /**
     * 注册匹配模式处理程序
     *
     * @param scope 作用域
     * @param matchingPattern 匹配模式
     * @param requestHandler 请求处理程序
     */
    void register(MatchingPattern.Scope scope, String matchingPattern, RequestHandler requestHandler);

    /**
     * 注销模式
     *
     * @param requestHandler 请求处理程序
     */
    void unregister(RequestHandler requestHandler);

    /**
     * 注销匹配模式处理程序
     *
     * @param scope 作用域
     * @param matchingPattern 匹配模式
     */
    void unregister(MatchingPattern.Scope scope, String matchingPattern);

    /**
     * 处理请求
     *
     * @param scope 作用域
     * @param exchange exchange
     * @param chain chain
     * @return Mono<Void>
     */
    Mono<Void> handle(MatchingPattern.Scope scope, ServerWebExchange exchange, WebFilterChain chain);
}
