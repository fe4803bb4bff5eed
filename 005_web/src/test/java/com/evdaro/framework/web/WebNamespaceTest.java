/*
 * Starts the server with an XML context from web-context.xml and checks that its annotation-driven
 * element builds a like stack. Two differences are checked: XML stays ahead of JSON, and request
 * body values are not trimmed.
 */
package com.evdaro.framework.web;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebNamespaceTest {

    @Test
    void annotationDrivenElementConfiguresTheSameStack() throws Exception {
        XmlWebApplicationContext app = new XmlWebApplicationContext();
        app.setConfigLocation("classpath:web-context.xml");
        try (WebTestServer server = new WebTestServer(app)) {
            // reorder-xml-to-end="false": the XML converter stays ahead of JSON
            assertTrue(server.get("/plain").body.startsWith("<"), "XML first");
            // Accept forces a JSON reply, since XML would win otherwise; the spaces around the
            // value are kept.
            assertEquals("{\"name\":\"  ab \"}", server.send("POST", "/echo", "{\"name\":\"  ab \"}",
                    "Content-Type", "application/json", "Accept", "application/json").body);
            assertTrue(server.get("/hello").body.contains("\"code\":0"));
        }
    }
}
