/*
 * Reactive counterpart of the servlet example: GET /hello answers a Mono of a one-entry map such
 * as greeting to hello world, and the name nobody gives a failed Mono with a 404
 * StatusCodeException.
 */
package com.evdaro.example.webflux;

import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.exception.StatusCodeException;

import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
public class HelloController {

    /**
     * Answers {code, data, msg}; "nobody" answers the error's code and message.
     */
    @ResponseResult
    @GetMapping("/hello")
    public Mono<Map<String, String>> hello(@RequestParam(defaultValue = "world") String name) {
        if ("nobody".equals(name)) {
            // The exception is returned inside the Mono instead of thrown, so it reaches
            // subscribers as an error signal in the reactive pipeline.
            return Mono.error(new StatusCodeException(Status.create(404, "nobody to greet")));
        }
        return Mono.just(Collections.singletonMap("greeting", "hello " + name));
    }
}
