/*
 * Supplies one shared AsyncHttpClient per factory instance, registered as the default
 * AsyncHttpClientFactory. The client is built in the constructor and closed when the application
 * lifecycle stops, through an AppLifecycle registered with the default AppLifecycleRegistry.
 * getAsyncHttpClient returns that same instance on every call.
 */
package com.evdaro.framework.context.support.web;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.domain.ApplicationContainer;
import com.evdaro.framework.core.service.lifecycle.AppLifecycle;
import com.evdaro.framework.core.service.lifecycle.AppLifecycleRegistry;
import com.evdaro.framework.core.web.AsyncHttpClientFactory;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;

@AutoService(spi = AsyncHttpClientFactory.class, name = "default")
class DefaultAsyncHttpClientFactory implements AsyncHttpClientFactory {
    private final AsyncHttpClient client;

    public DefaultAsyncHttpClientFactory() {
        // Default settings: a 10,000 ms connect timeout and a 300,000 ms (five minute) read
        // timeout; all other settings keep the builder's defaults.
        this(new DefaultAsyncHttpClientConfig.Builder()
                .setConnectTimeout(10 * 1000)
                .setReadTimeout(5 * 60 * 1000)
        );
    }

    public DefaultAsyncHttpClientFactory(DefaultAsyncHttpClientConfig.Builder builder) {

        client = new DefaultAsyncHttpClient(builder.build());

        AppLifecycleRegistry lifecycleRegistry = ServiceLoader.load(AppLifecycleRegistry.class).getDefault();
        // Only stop does anything: it closes the client, so after the application stops, the
        // instance returned by getAsyncHttpClient is closed.
        lifecycleRegistry.register("DefaultAsyncHttpClientFactory.client.close", new AppLifecycle() {
            @Override
            public void start(ApplicationContainer container) throws Throwable {
            }

            @Override
            public void stop(ApplicationContainer container) throws Throwable {
                client.close();
            }
        });
    }


    @Override
    public AsyncHttpClient getAsyncHttpClient() {
        return client;
    }
}
