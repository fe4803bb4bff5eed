/*
 * Starts the WebFlux example with Spring Boot's plain SpringApplication.run, unlike the servlet
 * example, which starts through CommonWebApplication.
 */
package com.evdaro.example.webflux;

import com.evdaro.framework.webflux.annotation.EnableWebFlux;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The WebFlux example app.
 */
@SpringBootApplication
@EnableWebFlux
public class ExampleWebFluxApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleWebFluxApplication.class, args);
    }
}
