/*
 * Extends Spring's delegating WebFlux configuration with three beans: a result handler that also
 * renders @ResponseResult methods, a global exception handler placed ahead of the others, and a
 * ServiceWatcher. The delegating parent still applies any WebFluxConfigurer beans, such as
 * CommonWebFluxConfigurer.
 */
package com.evdaro.framework.webflux.config;

import com.evdaro.framework.webflux.handler.ResponseResultHandler;
import com.evdaro.framework.webflux.handler.WebFluxExceptionHandler;
import com.evdaro.framework.webflux.service.ServiceWatcher;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.ReactiveAdapterRegistry;
import org.springframework.core.annotation.Order;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.accept.RequestedContentTypeResolver;
import org.springframework.web.reactive.config.DelegatingWebFluxConfiguration;
import org.springframework.web.reactive.result.method.annotation.ResponseBodyResultHandler;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.WebExceptionHandler;

/**
 * 扩展{@link DelegatingWebFluxConfiguration}, 注册自定义结果处理器和全局异常处理器.
 */
public class WebFluxConfiguration extends DelegatingWebFluxConfiguration {

    @Nonnull
    @Bean
    @Primary
    public ResponseBodyResultHandler responseBodyResultHandler(@Qualifier("webFluxAdapterRegistry") @Nonnull ReactiveAdapterRegistry reactiveAdapterRegistry, ServerCodecConfigurer serverCodecConfigurer, @Qualifier("webFluxContentTypeResolver") @Nonnull RequestedContentTypeResolver contentTypeResolver) {
        return new ResponseResultHandler(serverCodecConfigurer.getWriters(), contentTypeResolver, reactiveAdapterRegistry);
    }

    /**
     * Highest precedence puts this handler before Spring's own WebExceptionHandlers, so it answers
     * errors first.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public WebExceptionHandler webFluxExceptionHandler(@Qualifier("viewResolversProvider") @Nonnull ObjectProvider<List<ViewResolver>> viewResolversProvider, @Qualifier("serverCodecConfigurer") @Nonnull ServerCodecConfigurer serverCodecConfigurer) {
        WebFluxExceptionHandler exceptionHandler = new WebFluxExceptionHandler();
        // When no view resolvers are available, the fallback supplies an empty list rather than
        // null.
        exceptionHandler.setViewResolvers(viewResolversProvider.getIfAvailable(Collections::emptyList));
        exceptionHandler.setMessageWriters(serverCodecConfigurer.getWriters());
        // Readers are needed because handle() builds a ServerRequest from the exchange.
        exceptionHandler.setMessageReaders(serverCodecConfigurer.getReaders());
        return exceptionHandler;
    }

    @Bean
    private ServiceWatcher serviceWatcher() {
        return new ServiceWatcher();
    }
}
