package com.evdaro.framework.core.common.utils;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TomcatUtils {

    /**
     * The port of the first HTTP connector that Tomcat registered with JMX, or null when none is
     * found.
     */
    public static Integer getPort() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Matches Connector MBeans in any domain. With several HTTP connectors, set iteration
            // order decides which one wins.
            Set<ObjectName> connectors = server.queryNames(new ObjectName("*:type=Connector,*"), null);
            for (ObjectName connector : connectors) {
                if ("http".equals(server.getAttribute(connector, "scheme"))) {
                    return (Integer) server.getAttribute(connector, "port");
                }
            }
        } catch (JMException e) {
            // A JMX failure reads as no port, the same as finding no HTTP connector.
            return null;
        }
        return null;
    }
}
