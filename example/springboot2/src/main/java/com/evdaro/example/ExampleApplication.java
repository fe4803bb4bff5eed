package com.evdaro.example;

import com.evdaro.framework.boot.support.CommonWebApplication;
import com.evdaro.framework.web.annotation.EnableWebMvc;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The example app: started through the framework, on whichever Spring Boot is on the class path.
 */
@SpringBootApplication
@EnableWebMvc
public class ExampleApplication {

    public static void main(String[] args) {
        // Starts through the framework's CommonWebApplication, unlike the WebFlux example, which
        // calls SpringApplication.run directly.
        CommonWebApplication.run(ExampleApplication.class, args);
    }
}
