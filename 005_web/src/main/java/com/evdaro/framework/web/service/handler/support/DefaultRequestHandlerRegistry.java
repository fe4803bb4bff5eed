/*
 * Keeps RequestHandlers in a two-level map from scope to URL key to handler, and dispatches each
 * request to every handler whose key matches. setServletContext must come first. It stores the
 * context and then registers every activated handler of the "requestHandler" group, and
 * register(RequestHandler) prefixes each annotation pattern with the context path read from that
 * stored context. On each request, handle collects the matching handlers, longest key first, and
 * runs them until one returns false.
 */
package com.evdaro.framework.web.service.handler.support;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.matcher.Matcher;
import com.evdaro.framework.core.common.matcher.PathMatcher;
import com.evdaro.framework.web.service.handler.RequestHandler;
import com.evdaro.framework.web.service.handler.RequestHandlerRegistry;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern;
import com.evdaro.framework.web.service.handler.annotation.MatchingPattern.Scope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ServletContextAware;

@AutoService(spi = RequestHandlerRegistry.class, name = "*")
class DefaultRequestHandlerRegistry implements RequestHandlerRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRequestHandlerRegistry.class);
    /**
     * Decides per key whether it is a pattern or a literal path; see match.
     */
    private final Matcher urlMatcher = new PathMatcher();
    /**
     * Both levels are concurrent maps, so registration and lookups from request threads can
     * overlap; the inner map is created lazily for each scope.
     */
    private final ConcurrentMap<Scope, ConcurrentMap<String, RequestHandler>> scopeHandlers= Maps.newConcurrentMap();
    /**
     * Volatile, so a context set during startup is visible to threads that register handlers
     * later.
     */
    private volatile ServletContext servletContext;

    @Override
    public void setServletContext(@Nonnull ServletContext servletContext) {
        this.servletContext = servletContext;
        registerRequestHandlers();
    }

    private void registerRequestHandlers() {
        ServiceLoader<RequestHandler> loader = ServiceLoader.load(RequestHandler.class);
        // Handlers come from the "requestHandler" activation group, the group that every handler
        // in this package declares with @Activate.
        List<RequestHandler> handlers = loader.getActivate(null,((Collection<RequestHandler>)null), "requestHandler");
        for (RequestHandler handler : handlers) {
            register(handler);
        }
    }

    @Override
    public void register(RequestHandler handler) {
        MatchingPattern annotation = AnnotationUtils.findAnnotation(handler.getClass(), MatchingPattern.class);
        if (annotation == null) {
            // Thrown, not logged: one handler without the annotation aborts
            // registerRequestHandlers and leaves the later handlers unregistered.
            throw new IllegalStateException(handler.getClass() + " RequestHandler must be have [" + MatchingPattern.class + "] annotation");
        }
        Scope scope = annotation.scope();

        String[] value = annotation.value();
        if (value.length == 0) {
            throw new IllegalStateException(handler.getClass() + " RequestHandler " + MatchingPattern.class + " annotation must be have value");
        }

        for (String matchingPattern : value) {
            // Example: context path "/app" and pattern "/_/appinfo" give the key "/app/_/appinfo";
            // for the root context the path is empty and the key is the pattern itself.
            matchingPattern = this.servletContext.getContextPath() + matchingPattern;
            register(scope, matchingPattern, handler);
        }
    }

    @Override
    public void unregister(RequestHandler handler) {
        MatchingPattern annotation = AnnotationUtils.findAnnotation(handler.getClass(), MatchingPattern.class);
        if (annotation == null) {
            throw new IllegalStateException(handler.getClass() + " RequestHandler must be have [" + MatchingPattern.class + "] annotation");
        }
        Scope scope = annotation.scope();

        String[] value = annotation.value();
        if (value.length == 0) {
            throw new IllegalStateException(handler.getClass() + " RequestHandler " + MatchingPattern.class + " annotation must be have value");
        }

        for (String matchingPattern : value) {
            // Built the same way as in register, so the keys removed are exactly the ones register
            // stored.
            matchingPattern = this.servletContext.getContextPath() + matchingPattern;
            unregister(scope, matchingPattern);
        }
    }

    @Override
    public void unregister(Scope scope, String matchingPattern) {
        ConcurrentMap<String, RequestHandler> patternHandlers = scopeHandlers.get(scope);
        // A missing scope map, an empty one or a blank pattern all end in the warning below
        // without touching the map.
        if (!CollectionUtils.isEmpty(patternHandlers) && StringUtils.hasText(matchingPattern)) {
            RequestHandler handler = patternHandlers.remove(matchingPattern);

            if (handler != null) {
                LOGGER.info("RequestHandler [{}:{}] removed", scope, matchingPattern);
            } else {
                LOGGER.warn("RequestHandler [{}:{}] not exists", scope, matchingPattern);
            }
        } else {
            LOGGER.warn("RequestHandler [{}:{}] pattern empty", scope, matchingPattern);
        }
    }

    @Override
    public void register(Scope scope, String matchingPattern, RequestHandler requestHandler) {
        ConcurrentMap<String, RequestHandler> patternHandlers = scopeHandlers.computeIfAbsent(scope, key -> Maps.newConcurrentMap());
        // putIfAbsent keeps the first handler for a key. A duplicate is only logged, with an
        // exception attached for its stack trace, and nothing is thrown.
        RequestHandler source = patternHandlers.putIfAbsent(matchingPattern, requestHandler);
        if (source != null) {
            String message = String.format("RequestHandler [%s] already exists", matchingPattern);
            LOGGER.warn(message, new IllegalArgumentException(message));
        } else {
            LOGGER.info("RequestHandler [{}] added", matchingPattern);

            // Only a newly stored handler gets the context; a rejected duplicate is left
            // untouched.
            if (requestHandler instanceof ServletContextAware) {
                ((ServletContextAware)requestHandler).setServletContext(this.servletContext);
            }
        }
    }

    @Override
    public boolean handle(Scope scope, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String requestURI = request.getRequestURI();

        // Starts as an immutable empty list and is swapped for a mutable one only on the first
        // match, so a request with no match allocates no handler list.
        List<RequestHandler> handlers = ImmutableList.of();

        ConcurrentMap<String, RequestHandler> patternHandlers = scopeHandlers.get(scope);
        if (!CollectionUtils.isEmpty(patternHandlers)) {
            // Copying the keys gives a snapshot that the sort can reorder while other threads
            // change the map.
            List<String> keys = new ArrayList<>(patternHandlers.keySet());

            // longest patterns are tried first
            keys.sort(Comparator.comparingInt(String::length));

            // Walking backwards over the ascending sort tries the longest keys first. Keys of
            // equal length keep the order the map's key set gave them, and that order is not
            // fixed.
            for (int i = keys.size() - 1; i >= 0; i--) {
                String key = keys.get(i);
                if (match(requestURI, key)) {
                    if (handlers.isEmpty()) {
                        handlers = Lists.newArrayListWithCapacity(2);
                    }

                    RequestHandler handler = patternHandlers.get(key);
                    // The key may have been unregistered since the snapshot was taken, so a null
                    // lookup is skipped.
                    if (handler != null) {
                        handlers.add(handler);
                    }
                }
            }
        }

        // No matching handler means the request should continue, so true is returned.
        if (handlers.isEmpty()) {
            return true;
        }

        for (RequestHandler handler : handlers) {
            // Every matching handler runs in turn, not just the best one; the first that returns
            // false stops the rest and makes handle return false.
            if (!handler.handle(request, response, chain)) {
                return false;
            }
        }

        return true;
    }

    private boolean match(String requestURI, String matchPattern) {
        // A key the matcher does not treat as a pattern needs an exact, case-sensitive match
        // against the request URI, which excludes the query string: "/app/_/version?class=X" has
        // the URI "/app/_/version".
        if (urlMatcher.isPattern(matchPattern)) {
            return urlMatcher.match(matchPattern, requestURI);
        } else {
            return Objects.equals(requestURI, matchPattern);
        }
    }

}
