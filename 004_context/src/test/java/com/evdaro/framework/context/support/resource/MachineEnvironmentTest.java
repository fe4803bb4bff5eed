/*
 * Checks that the sprint.machine.env process variable beats the sprint.env system property when
 * the mock loader picks the environment. The test starts a child JVM that runs this class's main
 * with the property set to test and the variable set to prod, and expects the last line main
 * prints to be PROD.
 */
package com.evdaro.framework.context.support.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MachineEnvironmentTest {

    /**
     * Prints the environment that the mock loader chooses.
     */
    public static void main(String[] args) {
        System.out.println(new MockEnvironmentResourceLoader().load().getActiveEnvironment());
    }

    @Test
    void machineVariableWinsOverTheClientProperty() throws Exception {
        // a JVM of its own: the variable's name holds dots, which a shell would drop
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dsprint.env=test", MachineEnvironmentTest.class.getName());
        builder.environment().put("sprint.machine.env", "prod");
        // stderr is merged into stdout so the child cannot block on an unread error stream; the
        // environment must still be the last line read.
        Process process = builder.redirectErrorStream(true).start();
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            lines = reader.lines().collect(Collectors.toList());
        }
        // Reading all output before waitFor keeps the child from stalling on a full pipe, and exit
        // code 0 shows that main finished.
        assertEquals(0, process.waitFor());
        assertEquals("PROD", lines.get(lines.size() - 1));
    }
}
