/*
 * Checks how environment resources are loaded. The mock loader reads the environment and profile
 * from the sprint.env and sprint.profiles.active system properties, defaults to DEV and rejects an
 * unknown name. The adaptive loader switches to a Spring Environment once SpringEnvironmentUtils
 * has one, and maps spring.application.name and server.port onto the framework's keys.
 */
package com.evdaro.framework.context.support.resource;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.utils.SpringEnvironmentUtils;
import com.evdaro.framework.core.domain.enums.Environment;
import com.evdaro.framework.core.service.resource.EnvironmentResource;
import com.evdaro.framework.core.service.resource.EnvironmentResourceLoader;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EnvironmentResourceTest {

    /**
     * Clears both properties after each test so that one test's values never reach the next
     * loader.
     */
    @AfterEach
    void clear() {
        System.clearProperty("sprint.env");
        System.clearProperty("sprint.profiles.active");
    }

    @Test
    void clientEnvironmentAndProfileComeFromSystemProperties() {
        assertEquals(Environment.DEV, new MockEnvironmentResourceLoader().load().getActiveEnvironment());

        System.setProperty("sprint.env", "test");
        System.setProperty("sprint.profiles.active", "blue");
        EnvironmentResource resource = new MockEnvironmentResourceLoader().load();
        assertEquals(Environment.TEST, resource.getActiveEnvironment());
        assertEquals("blue", resource.getString("profile"));

        // A name with no matching Environment constant makes load throw IllegalArgumentException.
        System.setProperty("sprint.env", "nowhere");
        assertThrows(IllegalArgumentException.class, () -> new MockEnvironmentResourceLoader().load());
    }

    @Test
    void adaptiveLoaderTakesTheSpringEnvironmentOnceItIsHandedIn() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("spring.application.name", "spring-app");
        properties.put("server.port", "9090");
        properties.put("sprint.env", "prod");
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
        // An anonymous subclass whose initializer calls setEnvironment hands the Spring
        // environment to SpringEnvironmentUtils before the adaptive loader runs.
        new SpringEnvironmentUtils() {
            {
                setEnvironment(environment);
            }
        };

        // The adaptive loader is asked only after the environment is set, so it is expected to
        // read the Spring properties.
        EnvironmentResource resource = ServiceLoader.load(EnvironmentResourceLoader.class).getAdaptive().load();
        assertEquals("spring-app", resource.getString("name"));
        assertEquals("9090", resource.getString("sprint.port"));
        assertEquals(9090, resource.getApplicationInfo().getPort());
        // the Spring property chooses the environment only when no system value is set
        assertEquals(Environment.PROD, resource.getActiveEnvironment());
        // server.organization is expected to be test even though the property map does not set it.
        assertEquals("test", resource.getString("server.organization"));
    }
}
