/*
 * Spring Boot application for the WebFlux test, with EnableWebFlux and one controller. Its
 * handlers return Mono, Flux, plain values and ResponseEntity, some wrapped by ResponseResult and
 * some not, and three kinds of error are signalled through Mono.
 */
package com.evdaro.framework.webflux;

import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.exception.StatusCodeException;
import com.evdaro.framework.webflux.annotation.EnableWebFlux;

import java.net.ConnectException;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The app that the WebFlux test starts.
 */
@SpringBootApplication
@EnableWebFlux
public class FluxTestApp {

    @RestController
    public static class FluxController {

        @ResponseResult
        @GetMapping("/hello")
        public Mono<String> hello(@RequestParam String name) {
            return Mono.just("hello " + name);
        }

        @ResponseResult
        @GetMapping("/plain")
        public String plain() {
            return "value";
        }

        @ResponseResult
        @GetMapping("/fail")
        public Mono<String> fail() {
            // The error is signalled through the Mono, not thrown; the test expects code 7, msg
            // "failed" and data null.
            return Mono.error(new StatusCodeException(Status.create(7, "failed")));
        }

        @ResponseResult
        @GetMapping("/many")
        public Flux<String> many() {
            // A Flux under ResponseResult; the test expects status 500 with code 500, not a
            // wrapped list.
            return Flux.just("a", "b");
        }

        @GetMapping("/bad")
        public ResponseEntity<String> bad() {
            return ResponseEntity.badRequest().body("bad");
        }

        @GetMapping("/refused")
        public Mono<String> refused() {
            // The test expects a 204 reply for this connection error.
            return Mono.error(new ConnectException("refused"));
        }

        @GetMapping("/boom")
        public Mono<String> boom() {
            // Expected as a 500 with msg "java.lang.IllegalStateException: boom".
            return Mono.error(new IllegalStateException("boom"));
        }
    }
}
