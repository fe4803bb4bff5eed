/*
 * Starts BootTestApp through CommonWebApplication on a free port with a temporary app base, then
 * checks the environment values, the health page, the wrapped and filtered hello response, the app
 * info endpoint, the exit code and the access log.
 */
package com.evdaro.framework.boot.test;

import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.boot.support.CommonWebApplication;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.domain.enums.ServerType;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringBootApplicationTest {

  @Test
  void commonWebApplicationRunsTheAppOnSpringBoot15(@TempDir File base) throws Exception {
    // Binds port 0 to learn a free port, then closes it so the app can take it; another process
    // could grab it in between.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Must be set before run so that logs land under the temporary base, where the end of the test
    // looks for them; the property stays set for the rest of the JVM.
    System.setProperty("app.base", base.getPath());
    ConfigurableApplicationContext context = CommonWebApplication.run(BootTestApp.class, "--server.port=" + port);
    assertEquals(ServerType.SPRING_BOOT, EnvUtils.getContainer().getServerType());
    assertEquals(String.valueOf(port), EnvUtils.getEnvironmentResource().getString("sprint.port"));
    assertEquals("boot-test-app", EnvUtils.getEnvironmentResource().getString("name"));

    String url = "http://127.0.0.1:" + port;
    // Polls every 200 ms for up to 15 seconds; a timeout just ends the loop, and the next
    // assertion reports it.
    long end = System.currentTimeMillis() + 15_000;
    while (open(url + "/healthcheck.html").getResponseCode() != 200 && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    assertEquals("<div>i'm ok!</div>", body(open(url + "/healthcheck.html")));

    HttpURLConnection hello = open(url + "/hello?name=bob");
    // Request properties must be set before the connection opens, which happens inside body.
    hello.setRequestProperty("force", "true");
    assertEquals("{\"msg\":\"success\",\"code\":0,\"data\":\"hello bob\"}", body(hello));
    assertEquals("marker", hello.getHeaderField("X-Filters"));
    assertEquals(32, hello.getHeaderField("traceId").length());
    assertEquals("boot-test-app", Jsons.toJsonObject(body(open(url + "/_/appinfo"))).getString("name"));

    assertEquals(3, CommonWebApplication.exit(context, (ExitCodeGenerator) () -> 3));
    assertFalse(context.isActive());
    // Takes the first file listed in logs as the access log.
    File[] logs = new File(base, "logs").listFiles();
    String accessLog = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    assertTrue(accessLog.contains("\"GET /hello?name=bob HTTP/1.1\" 200"), accessLog);
  }

  private static HttpURLConnection open(String url) throws Exception {
    return (HttpURLConnection) new URL(url).openConnection();
  }

  private static String body(HttpURLConnection connection) throws Exception {
    try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
      // The \A delimiter makes the whole stream one token; an empty body gives an empty string.
      return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
    }
  }
}
