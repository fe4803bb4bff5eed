/*
 * Checks what TestWebApp's EnableWebMvc setup does to replies and requests. It covers the code,
 * msg and data envelope, renamed keys, JSONP, error and validation envelopes, JSON ahead of XML,
 * trimming of request bodies, and conversion of request parameters.
 */
package com.evdaro.framework.web;

import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.web.WebTestServer.Reply;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebMvcConfigurationTest {

    /**
     * The expected epoch text is built with the same pattern in the local zone, so the assertions
     * hold in any time zone.
     */
    private static final String EPOCH = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0));
    private static WebTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = WebTestServer.testWebApp();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void responseResultAnswersCodeDataAndMessage() throws Exception {
        // %C3%B6 is ö in UTF-8, so this checks both decoding of the parameter and UTF-8 in the
        // written body.
        JsonObject hello = Jsons.toJsonObject(server.get("/hello?name=b%C3%B6b").body);
        assertEquals("0", hello.getString("code"));
        assertEquals("success", hello.getString("msg"));
        Map<?, ?> data = (Map<?, ?>) hello.get("data");
        assertEquals("hello b\u00f6b", data.get("greeting"), "written as UTF-8");
        assertEquals("1.50", data.get("price"), "the configurer's serializer");
        assertEquals(EPOCH, data.get("at"));

        // An exact string, so it fixes the key order msg, code, data as well as the values.
        assertEquals("{\"msg\":\"success\",\"code\":0,\"data\":\"called later\"}", server.get("/later").body);

        JsonObject renamed = Jsons.toJsonObject(server.get("/renamed").body);
        assertEquals("0", renamed.getString("status"));
        assertEquals("value", renamed.getString("result"));
        assertEquals("success", renamed.getString("message"));

        // A callback parameter turns the reply into JSONP with a JavaScript content type. A
        // callback that is not a plain name, such as alert(1), is ignored and plain JSON comes
        // back.
        Reply jsonp = server.get("/hello?callback=cb");
        assertTrue(jsonp.header("Content-Type").startsWith("application/javascript"));
        assertTrue(jsonp.body.startsWith("cb({") && jsonp.body.endsWith("})"), jsonp.body);
        assertTrue(server.get("/hello?callback=alert(1)").body.startsWith("{"), "an unsafe callback gives plain JSON");

        // The exception's status becomes code and msg, and the data key is present even though the
        // handler gave no result.
        JsonObject failed = Jsons.toJsonObject(server.get("/fail?code=3").body);
        assertEquals("3", failed.getString("code"));
        assertEquals("failed 3", failed.getString("msg"));
        assertTrue(failed.containsKey("data"));

        // The name is a single space, which NotBlank rejects.
        JsonObject invalid = Jsons.toJsonObject(server.send("POST", "/validated", "{\"name\":\" \"}", "Content-Type", "application/json").body);
        assertEquals("500", invalid.getString("code"));
        String message = invalid.getString("msg");
        assertTrue(message.startsWith("name") && message.length() > "name".length(), "field and message: " + message);
    }

    @Test
    void convertersWriteJsonBeforeXmlTrimRequestsAndConvertParameters() throws Exception {
        // Without ResponseResult the bare object is written as JSON rather than XML, and Money
        // uses the configurer's serializer.
        assertEquals("{\"price\":\"2.00\",\"at\":\"" + EPOCH + "\"}", server.get("/plain").body);
        assertEquals(400, server.get("/convert").status, "Spring's own resolvers answer a missing parameter");
        assertEquals("{\"name\":\"ab\"}", server.send("POST", "/echo", "{\"name\":\"  ab \"}", "Content-Type", "application/json").body);

        // utilDate "2024-01-02" is expected as the start of that day in the local zone, in millis,
        // so the expected value is computed the same way.
        long day = LocalDate.of(2024, 1, 2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String converted = server.get("/convert?money=12.345&decimal=1.5&date=2024-01-02&time=2024-01-02%2003:04:05"
                + "&millis=86400000&utilDate=2024-01-02&sqlDate=2024-01-02&timestamp=1000&flag=yes").body;
        // Worked through: 12.345 becomes 12.35 (two places), 1.5 becomes 1.500000 (six places),
        // 86400000 ms gives year 1970, timestamp 1000 stays 1000 ms, and "yes" becomes true.
        assertEquals("12.35|1.500000|2024-01-02|2024-01-02T03:04:05|1970|" + day + "|2024-01-02|1000|true", converted);
    }
}
