/*
 * Global WebFlux exception handler that turns any error into a JSON Response body with a chosen
 * HTTP status. handle() logs the error and picks the status. If the response is not yet committed,
 * it runs a one-route functional router whose handler builds the ServerResponse, then writes that
 * response to the exchange. The readers, writers and view resolvers set by the configuration are
 * held in fields and reached through EMPTY_CONTEXT when the response is written.
 */
package com.evdaro.framework.webflux.handler;

import com.evdaro.framework.core.domain.protocol.Response;

import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.publisher.Mono;

/**
 * @see ResponseStatusExceptionHandler
 * @see org.springframework.web.reactive.config.DelegatingWebFluxConfiguration#responseStatusExceptionHandler
 */
public class WebFluxExceptionHandler implements WebExceptionHandler {
    private final static Logger log = LoggerFactory.getLogger(WebFluxExceptionHandler.class);
    /**
     * Fields start as empty lists so the handler works even if a setter is never called.
     */
    private List<HttpMessageReader<?>> messageReaders = Collections.emptyList();
    private List<HttpMessageWriter<?>> messageWriters = Collections.emptyList();
    private List<ViewResolver> viewResolvers = Collections.emptyList();

    public void setMessageReaders(List<HttpMessageReader<?>> messageReaders) {
        Assert.notNull(messageReaders, "'messageReaders' must not be null");
        this.messageReaders = messageReaders;
    }

    public void setViewResolvers(List<ViewResolver> viewResolvers) {
        this.viewResolvers = viewResolvers;
    }

    /**
     * Configure the writers use to serialize error Response bodies.
     *
     * @param messageWriters the writers to use
     */
    public void setMessageWriters(List<HttpMessageWriter<?>> messageWriters) {
        Assert.notNull(messageWriters, "'messageWriters' must not be null");
        this.messageWriters = messageWriters;
    }


    @Override
    @Nonnull
    public Mono<Void> handle(ServerWebExchange exchange, @Nonnull Throwable ex) {
        ServerHttpRequest request = exchange.getRequest();
        // The body is built from the exception before the status is chosen, so every branch
        // returns the same error wrapper.
        Response<?> responseObj = Response.error(ex);
        HttpStatus httpStatus;
        if (ex instanceof ResponseStatusException) {
            ResponseStatusException responseStatusException = (ResponseStatusException) ex;
            log.warn("[全局异常处理]Response Status异常请求路径:{},记录异常信息:{}", request.getPath(), responseStatusException.getMessage());
            // The exception's own status is kept, so a 404 raised by routing answers 404.
            httpStatus = responseStatusException.getStatus();
        } else if (ex instanceof ConnectException) {
            log.warn("[全局异常处理]连接异常:{},记录异常信息:{}", request.getPath(), ex.getMessage());
            httpStatus = HttpStatus.NO_CONTENT;
        } else if (ex instanceof ClosedChannelException) {
            log.warn("[全局异常处理]netty连接异常:{},记录异常信息:{}", request.getPath(), ex.getMessage());
            httpStatus = HttpStatus.NO_CONTENT;
        } else {
            log.error("[全局异常处理]未知异常请求路径:" + request.getPath() + ",记录异常信息:" + ex.getMessage(), ex);
            httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        }

        // Once the response is committed, its status and body can no longer be replaced, so the
        // original error is passed on after logging.
        if (exchange.getResponse().isCommitted()) {
            return Mono.error(ex);
        }

        ServerRequest newRequest = ServerRequest.create(exchange, this.messageReaders);

        // Effectively final copy, needed because the lambda below cannot capture the reassigned
        // local.
        HttpStatus finalHttpStatus = httpStatus;
        // RequestPredicates.all() matches every request, so the route yields the error handler;
        // switchIfEmpty would re-emit the exception if no handler came back.
        return RouterFunctions.route(RequestPredicates.all(), serverRequest -> renderErrorResponse(serverRequest, finalHttpStatus, responseObj))
                .route(newRequest)
                .switchIfEmpty(Mono.error(ex))
                .flatMap((handler) -> handler.handle(newRequest))
                .flatMap((response) -> write(exchange, response));
    }

    @SuppressWarnings("all")
    protected Mono<ServerResponse> renderErrorResponse(ServerRequest request, HttpStatus httpStatus, Response<?> response) {
        return ServerResponse.status(httpStatus)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(response));
    }

    private Mono<? extends Void> write(ServerWebExchange exchange, ServerResponse response) {
        // The Content-Type of the built response is copied onto the exchange before writeTo
        // renders it with the writers from EMPTY_CONTEXT.
        exchange.getResponse().getHeaders().setContentType(response.headers().getContentType());
        return response.writeTo(exchange, EMPTY_CONTEXT);
    }

    /**
     * The anonymous context reads the fields at call time, so the writers and view resolvers set
     * after construction are the ones used.
     */
    private final ServerResponse.Context EMPTY_CONTEXT = new ServerResponse.Context() {
        @Override
        @Nonnull
        public List<HttpMessageWriter<?>> messageWriters() {
            return messageWriters;
        }

        @Override
        @Nonnull
        public List<ViewResolver> viewResolvers() {
            return viewResolvers;
        }
    };
}
