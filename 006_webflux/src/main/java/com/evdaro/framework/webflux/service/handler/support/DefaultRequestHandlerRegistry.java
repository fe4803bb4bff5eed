/*
 * Keeps RequestHandlers in a map from scope to a map of pattern to handler, and dispatches
 * requests against it. After construction (@PostConstruct) it loads the activated handlers of the
 * "requestHandler" group and registers each one under every pattern in its MatchingPattern
 * annotation. handle tries the matching patterns longest first and returns the first non-empty
 * Mono. It returns Mono.empty() when nothing matches or every match declines, which ServiceWatcher
 * takes as not handled. Both levels of the map are concurrent, so registration and dispatch can
 * run at the same time.
 */
package com.evdaro.framework.webflux.service.handler.support;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.matcher.Matcher;
import com.evdaro.framework.core.common.matcher.PathMatcher;
import com.evdaro.framework.webflux.service.handler.RequestHandler;
import com.evdaro.framework.webflux.service.handler.RequestHandlerRegistry;
import com.evdaro.framework.webflux.service.handler.annotation.MatchingPattern;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@AutoService(spi = RequestHandlerRegistry.class, name = "*")
class DefaultRequestHandlerRegistry implements RequestHandlerRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRequestHandlerRegistry.class);

    private final Matcher urlMatcher = new PathMatcher();
    /**
     * The outer key is the scope; the inner map goes from a pattern string to the single handler
     * that holds it.
     */
    private final ConcurrentMap<MatchingPattern.Scope, ConcurrentMap<String, RequestHandler>> scopeHandlers = Maps.newConcurrentMap();

    @PostConstruct
    private void registerRequestHandlers() {

        // 注册所有的RequestHandler
        ServiceLoader<RequestHandler> loader = ServiceLoader.load(RequestHandler.class);
        // Each handler class in this package is marked @Activate(group = "requestHandler"), so
        // this group filter picks them up.
        List<RequestHandler> handlers = loader.getActivate(null, (Collection<String>) null, "requestHandler");
        for (RequestHandler handler : handlers) {
            register(handler);
        }
    }

    @Override
    public void register(RequestHandler handler) {
        // findAnnotation also searches superclasses and interfaces, so the annotation may be
        // inherited rather than declared on the class itself.
        MatchingPattern annotation = AnnotationUtils.findAnnotation(handler.getClass(), MatchingPattern.class);
        if (annotation == null) {
            throw new IllegalStateException(handler.getClass() + " RequestHandler must be have [" + MatchingPattern.class + "] annotation");
        }
        MatchingPattern.Scope scope = annotation.scope();
        String[] value = annotation.value();
        // An annotation with an empty value array is rejected, since the handler would otherwise
        // be stored under no pattern.
        if (value.length == 0) {
            throw new IllegalStateException(handler.getClass() + " RequestHandler " + MatchingPattern.class + " annotation must be have value");
        }
        for (String matchingPattern : value) {
            register(scope, matchingPattern, handler);
        }
    }

    @Override
    public void unregister(RequestHandler handler) {
        MatchingPattern annotation = AnnotationUtils.findAnnotation(handler.getClass(), MatchingPattern.class);
        if (annotation == null) {
            throw new IllegalStateException(handler.getClass() + " RequestHandler must be have [" + MatchingPattern.class + "] annotation");
        }
        MatchingPattern.Scope scope = annotation.scope();
        String[] value = annotation.value();
        if (value.length == 0) {
            throw new IllegalStateException(handler.getClass() + " RequestHandler " + MatchingPattern.class + " annotation must be have value");
        }
        // Removes each pattern of the annotation from its scope, whichever handler currently holds
        // that pattern.
        for (String matchingPattern : value) {
            unregister(scope, matchingPattern);
        }
    }

    @Override
    public void unregister(MatchingPattern.Scope scope, String matchingPattern) {
        ConcurrentMap<String, RequestHandler> patternHandlers = this.scopeHandlers.get(scope);
        // An unknown scope, a scope whose map is empty, or a blank pattern is only logged; nothing
        // is thrown.
        if (CollectionUtils.isEmpty(patternHandlers) || !StringUtils.hasText(matchingPattern)) {
            LOGGER.warn("RequestHandler [{}:{}] pattern empty", scope, matchingPattern);
            return;
        }

        RequestHandler requestHandler = patternHandlers.remove(matchingPattern);
        if (requestHandler != null) {
            LOGGER.info("RequestHandler [{}:{}] removed", scope, matchingPattern);
        } else {
            LOGGER.warn("RequestHandler [{}:{}] not exists", scope, matchingPattern);
        }
    }

    @Override
    public void register(MatchingPattern.Scope scope, String matchingPattern, RequestHandler requestHandler) {
        // The inner map for a scope is created on first use.
        ConcurrentMap<String, RequestHandler> patternHandlers = this.scopeHandlers.computeIfAbsent(scope, (scopeKey) -> Maps.newConcurrentMap());
        // A duplicate pattern keeps the first handler. The second is not stored, and only a
        // warning is logged, with an exception attached for its stack trace.
        RequestHandler source = patternHandlers.putIfAbsent(matchingPattern, requestHandler);
        if (source != null) {
            String message = String.format("RequestHandler [%s] already exists", matchingPattern);
            LOGGER.warn(message, new IllegalArgumentException(message));
        } else {
            LOGGER.info("RequestHandler [{}] added", matchingPattern);
        }
    }

    @Override
    public Mono<Void> handle(MatchingPattern.Scope scope, ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        String requestURI = request.getURI().getPath();

        // Starts as the shared empty list and is replaced by a mutable list only on the first
        // match.
        List<RequestHandler> handlers = ImmutableList.of();
        ConcurrentMap<String, RequestHandler> patternHandlers = this.scopeHandlers.get(scope);
        if (!CollectionUtils.isEmpty(patternHandlers)) {
            // The keys are copied so that sorting does not touch the live map.
            List<String> keys = Lists.newArrayList(patternHandlers.keySet());

            // 排序
            keys.sort(Comparator.comparingInt(String::length));

            // 匹配
            for (int i = keys.size() - 1; i >= 0; i--) {
                String key = keys.get(i);
                if (match(requestURI, key)) {
                    if (handlers.isEmpty()) {
                        handlers = Lists.newArrayListWithCapacity(2);
                    }

                    // 取最佳匹配的HANDLER
                    RequestHandler handler = patternHandlers.get(key);
                    // A handler can be unregistered between the key copy and this lookup, so a
                    // null result is skipped.
                    if (handler != null) {
                        handlers.add(handler);
                    }
                }
            }
        }

        if (handlers.isEmpty()) {
            return Mono.empty();
        }

        // 执行
        for (RequestHandler handler : handlers) {
            Mono<Void> handle = handler.handle(exchange, chain);
            // A handler that returns Mono.empty() declines, and the next, shorter match is tried.
            if (!Objects.equals(handle, Mono.empty())) {
                return handle;
            }
        }
        return Mono.empty();
    }

    private boolean match(String requestURI, String matchPattern) {
        // Keys the matcher recognises as patterns are matched by the matcher; any other key must
        // equal the path exactly, so "/_/version" does not match "/_/version/".
        return this.urlMatcher.isPattern(matchPattern) ? this.urlMatcher.match(matchPattern, requestURI) : Objects.equals(requestURI, matchPattern);
    }
}
