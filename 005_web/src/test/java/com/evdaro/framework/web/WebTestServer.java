/*
 * Runs a WebApplicationContext in an embedded Tomcat on a free port and sends plain HTTP requests
 * to it, returning status, body and headers. A ServiceWatcher is added as listener and filter
 * ahead of the DispatcherServlet, so every request and async dispatch passes through it. Use it in
 * this order: construct, call get or send, then close.
 */
package com.evdaro.framework.web;

import com.evdaro.framework.web.service.ServiceWatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletRegistration;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * A Spring MVC app on embedded Tomcat with the ServiceWatcher in front of it as listener and
 * filter, as the framework's initializer sets it up.
 */
public class WebTestServer implements AutoCloseable {

    private final Tomcat tomcat = new Tomcat();
    private final int port;

    public WebTestServer(WebApplicationContext app) throws Exception {
        // Tomcat needs a base directory for its work files; a new temp directory gives each server
        // its own.
        File base = Files.createTempDirectory("web-test").toFile();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the system choose a free port; the real one is read after start.
        tomcat.setPort(0);
        Context context = tomcat.addContext("", base.getPath());
        // Runs as a container initializer, so the listener, filter and servlet are registered
        // while the context starts.
        context.addServletContainerInitializer((classes, servletContext) -> {
            ServiceWatcher watcher = new ServiceWatcher();
            servletContext.addListener(watcher);
            // One watcher instance serves as both listener and filter. Async support on filter and
            // servlet is needed for Callable handlers, and mapping ASYNC dispatches too lets the
            // filter see the async completion.
            FilterRegistration.Dynamic filter = servletContext.addFilter("ServiceWatcher", watcher);
            filter.setAsyncSupported(true);
            filter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC), false, "/*");
            ServletRegistration.Dynamic servlet = servletContext.addServlet("dispatcher", new DispatcherServlet(app));
            // Load-on-startup makes the DispatcherServlet refresh the app when Tomcat starts, not
            // on the first request.
            servlet.setLoadOnStartup(1);
            servlet.setAsyncSupported(true);
            servlet.addMapping("/");
        }, null);
        // getConnector creates the default connector if none exists; the server needs one to
        // listen on a port.
        tomcat.getConnector();
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    /**
     * Serves {@link TestWebApp}.
     */
    public static WebTestServer testWebApp() throws Exception {
        AnnotationConfigWebApplicationContext app = new AnnotationConfigWebApplicationContext();
        app.register(TestWebApp.class);
        return new WebTestServer(app);
    }

    /**
     * Headers as name, value pairs.
     */
    public Reply get(String path, String... headers) throws IOException {
        return send("GET", path, null, headers);
    }

    public Reply send(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Headers are read as name, value pairs, so the varargs must have an even count.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // Enables sending a body, which is written as UTF-8 before the reply is read.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Reply(connection);
    }

    @Override
    public void close() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    public static class Reply {
        public final int status;
        public final String body;
        private final HttpURLConnection connection;

        Reply(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            // getResponseCode sends the request and waits for the reply.
            this.status = connection.getResponseCode();
            // From 400 up, HttpURLConnection's getInputStream throws, so the error stream is read
            // instead. It may be null when the reply has no body, giving an empty body string.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            // Decoded as UTF-8 whatever charset the reply declares.
            this.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        public String header(String name) {
            // Returns null when the reply has no such header.
            return connection.getHeaderField(name);
        }
    }
}
