/*
 * Checks the ordering rules of an ApplicationContainer built directly. Starters run in the order
 * they were added, and a second startup is ignored. Close stops in reverse order and carries on
 * past a stop that throws, while close before startup does nothing. The second test checks that
 * startup handlers get preHandle first and then afterCompletion with the starter's exception,
 * which startup then rethrows.
 */
package com.evdaro.framework.core.domain;

import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.ApplicationStartupHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ApplicationContainerTest {

    @Test
    void startsOnceInOrderAndClosesInReverse() throws Exception {
        List<String> events = new ArrayList<>();
        ApplicationContainer container = new ApplicationContainer(null);
        // Each add takes a name, a start action and a stop action; b's stop throws to show that
        // close carries on to a.
        container.add("a", c -> events.add("start a"), c -> events.add("stop a"));
        container.add("b", c -> events.add("start b"), c -> {
            throw new IllegalStateException("stop b fails");
        });
        container.add("c", c -> events.add("start c"), c -> events.add("stop c"));

        container.close();
        assertEquals(0, events.size(), "nothing to stop before the start");
        container.startup(ServerType.MOCK_SERVER, () -> true);
        // The second call must leave the server type at MOCK_SERVER and run no starter again.
        container.startup(ServerType.SPRING_BOOT, () -> true);
        assertEquals(ServerType.MOCK_SERVER, container.getServerType());
        container.close();
        // c stops first, and b's failed stop adds nothing, so there is no stop b entry before stop
        // a.
        assertEquals("[start a, start b, start c, stop c, stop a]", events.toString());
    }

    @Test
    void startupHandlersSeeTheFailureOfAStarter() {
        List<Object> seen = new ArrayList<>();
        ApplicationContainer container = new ApplicationContainer(null);
        container.add("failing", c -> {
            throw new IllegalStateException("no start");
        }, c -> {
        });
        container.addStartupHandlers(new ApplicationStartupHandler() {
            @Override
            public void preHandle(ApplicationContainer c) {
                seen.add("pre");
            }

            @Override
            public void afterCompletion(ApplicationContainer c, Throwable throwable) {
                seen.add(throwable.getMessage());
            }
        });
        // startup must rethrow the starter's IllegalStateException after passing it to
        // afterCompletion.
        assertThrows(IllegalStateException.class, () -> container.startup(ServerType.MOCK_SERVER, () -> true));
        assertEquals("[pre, no start]", seen.toString());
    }
}
