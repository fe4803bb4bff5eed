/*
 * Extends WebFlux's @ResponseBody result handling so that controller methods marked
 * @ResponseResult, on the method or on its class, are also written as JSON through
 * JsonResponseBodyUtils. supports() accepts a result if the parent accepts it or the marker is
 * found. handleResult() then sends marked results to the JSON writer and leaves all others to the
 * parent.
 */
package com.evdaro.framework.webflux.handler;

import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.exception.StatusCodeException;
import com.evdaro.framework.webflux.util.JsonResponseBodyUtils;

import java.util.List;

import javax.annotation.Nonnull;

import org.reactivestreams.Publisher;
import org.springframework.core.MethodParameter;
import org.springframework.core.ReactiveAdapterRegistry;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.web.reactive.HandlerResult;
import org.springframework.web.reactive.HandlerResultHandler;
import org.springframework.web.reactive.accept.RequestedContentTypeResolver;
import org.springframework.web.reactive.result.method.annotation.ResponseBodyResultHandler;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * {@link ResponseBodyResultHandler} 扩展, 支持{@link ResponseResult}方法.
 */
public class ResponseResultHandler extends ResponseBodyResultHandler implements HandlerResultHandler {

    public ResponseResultHandler(List<HttpMessageWriter<?>> writers, RequestedContentTypeResolver resolver) {
        super(writers, resolver);
    }

    public ResponseResultHandler(List<HttpMessageWriter<?>> writers, RequestedContentTypeResolver resolver,
                                 ReactiveAdapterRegistry registry) {
        super(writers, resolver, registry);
    }

    @Override
    public boolean supports(@Nonnull HandlerResult result) {
        return supportResponseBody(result) || supportResponseResult(result);
    }

    private boolean supportResponseBody(HandlerResult result) {
        return super.supports(result);
    }

    /**
     * The class check goes through AnnotatedElementUtils, which also finds the marker on a
     * superclass or as a meta-annotation; the method check looks at the method's own annotations.
     */
    private boolean supportResponseResult(HandlerResult result) {
        MethodParameter returnType = result.getReturnTypeSource();
        Class<?> containingClass = returnType.getContainingClass();
        return (AnnotatedElementUtils.hasAnnotation(containingClass, ResponseResult.class)
                || returnType.hasMethodAnnotation(ResponseResult.class));
    }

    @Nonnull
    @Override
    public Mono<Void> handleResult(@Nonnull ServerWebExchange exchange, @Nonnull HandlerResult result) {
        // Results that qualify only for plain @ResponseBody, without @ResponseResult, keep the
        // parent's behaviour.
        if (!supportResponseResult(result)) {
            return super.handleResult(exchange, result);
        }
        Object body = result.getReturnValue();
        // Only Mono publishers are passed on; a Flux or any other Publisher ends in a
        // StatusCodeException error.
        if (body instanceof Publisher) {
            if (body instanceof Mono) {
                return JsonResponseBodyUtils.write((Mono) body, null, exchange, result);
            }

            //除Mono以外的Publisher均不支持, 返回错误
            return Mono.error(new StatusCodeException(Status.error("不支持非Mono类型Publisher")));
        }
        // A plain value is wrapped, so a returned "ok" becomes Mono.just("ok"), and a null return
        // becomes an empty Mono; either way the writer gets a publisher.
        return JsonResponseBodyUtils.write((body == null ? Mono.empty() : Mono.just(body)), null, exchange, result);
    }
}
