/*
 * An empty WebFluxConfigurer, so each of its default callbacks applies.
 */
package com.evdaro.framework.webflux.config;

import org.springframework.web.reactive.config.WebFluxConfigurer;

public class CommonWebFluxConfigurer implements WebFluxConfigurer {
}
