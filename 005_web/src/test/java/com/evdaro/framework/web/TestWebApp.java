/*
 * Defines the Spring MVC application that the 005 tests serve. It has a configurer that writes
 * Money as text, and one controller whose handlers cover wrapped and plain results, thrown errors,
 * validation, body echo, parameter conversion and Callable results. A second controller uses
 * renamed result keys. EnableWebMvc has request trimming on, and the echo test relies on this to
 * see surrounding spaces removed from body values.
 */
package com.evdaro.framework.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.evdaro.framework.core.annotation.ResponseResult;
import com.evdaro.framework.core.common.pojo.Money;
import com.evdaro.framework.core.common.pojo.Scale6Decimal;
import com.evdaro.framework.core.domain.Status;
import com.evdaro.framework.core.exception.StatusCodeException;
import com.evdaro.framework.web.annotation.EnableWebMvc;
import com.evdaro.framework.web.support.json.CommonWebConfigurer;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The app that the 005 tests run.
 */
@Configuration
@EnableWebMvc(requestTrim = true)
@Import({TestWebApp.TestController.class, TestWebApp.RenamedController.class})
public class TestWebApp {

    /** writes Money as its text in both mappers */
    @Bean
    public CommonWebConfigurer moneyAsText() {
        // The same serializer goes into both hooks: one for the Jackson message converter behind
        // plain handlers, and one for the mapper that writes ResponseResult bodies. /plain checks
        // the first ("2.00") and /hello checks the second ("1.50").
        return new CommonWebConfigurer() {
            @Override
            public void extendJacksonHttpMessageConverter(ObjectMapper objectMapper) {
                objectMapper.registerModule(new SimpleModule().addSerializer(Money.class, ToStringSerializer.instance));
            }

            @Override
            public void extendJsonResponseBody(JsonMapper jsonMapper) {
                jsonMapper.registerModule(new SimpleModule().addSerializer(Money.class, ToStringSerializer.instance));
            }
        };
    }

    @RestController
    public static class TestController {

        @ResponseResult
        @GetMapping("/hello")
        public Map<String, Object> hello(@RequestParam(defaultValue = "world") String name) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("greeting", "hello " + name);
            data.put("price", new Money("1.5"));
            // Date(0) is the epoch. The tests expect it written as yyyy-MM-dd HH:mm:ss text in the
            // local zone, not as a number.
            data.put("at", new Date(0));
            return data;
        }

        @ResponseResult
        @GetMapping("/fail")
        public String fail(@RequestParam int code) {
            // The code parameter becomes the status code of the thrown exception. The tests expect
            // code 3 back as code 3 with msg "failed 3". In the metrics, the two codes used (3 and
            // 1) land under different result tags, one error and one normal.
            throw new StatusCodeException(Status.create(code, "failed " + code));
        }

        @GetMapping("/plain")
        public Map<String, Object> plain() {
            // LinkedHashMap keeps insertion order, which fixes the JSON field order; /plain's body
            // is compared as an exact string.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("price", new Money("2"));
            data.put("at", new Date(0));
            return data;
        }

        @GetMapping("/boom")
        public String boom() {
            // An exception with no status code, used by the tests for the 500 reply and the
            // throwable counters.
            throw new IllegalStateException("boom");
        }

        @ResponseResult
        @PostMapping("/validated")
        public Map<String, String> validated(@Valid @RequestBody Named body) {
            return Collections.singletonMap("name", body.name);
        }

        @PostMapping("/echo")
        public Map<String, String> echo(@RequestBody Map<String, String> body) {
            return body;
        }

        @GetMapping("/convert")
        public String convert(@RequestParam Money money, @RequestParam Scale6Decimal decimal, @RequestParam LocalDate date,
                              @RequestParam LocalDateTime time, @RequestParam LocalDateTime millis, @RequestParam Date utilDate,
                              @RequestParam java.sql.Date sqlDate, @RequestParam Timestamp timestamp, @RequestParam boolean flag) {
            // Joins every converted parameter with "|" so that one request checks all the
            // converters. Only the year of millis is returned: 86400000 ms is 1970 in every time
            // zone, so the expected text does not depend on where the test runs.
            return money + "|" + decimal + "|" + date + "|" + time + "|" + millis.getYear() + "|" + utilDate.getTime()
                    + "|" + sqlDate + "|" + timestamp.getTime() + "|" + flag;
        }

        @GetMapping("/async")
        public Callable<String> async() {
            // Returning a Callable makes Spring MVC run it asynchronously with an ASYNC dispatch
            // afterwards. The tracing test uses this to see the span closed on completion.
            return () -> "done";
        }

        @ResponseResult
        @GetMapping("/later")
        public Callable<String> later() {
            // ResponseResult still wraps the value once the Callable completes; the test expects
            // {"msg":"success","code":0,"data":"called later"}.
            return () -> "called later";
        }
    }

    public static class Named {
        /**
         * NotBlank rejects null, empty and whitespace-only names.
         */
        @NotBlank
        public String name;
    }

    // The class-level ResponseResult covers every handler in the class and replaces the default
    // code, data and msg keys with status, result and message.
    @RestController
    @ResponseResult(statueKey = "status", resultKey = "result", messageKey = "message")
    public static class RenamedController {

        @GetMapping("/renamed")
        public String renamed() {
            return "value";
        }
    }
}
