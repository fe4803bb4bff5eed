/*
 * SPI, defaulting to the extension named default, that hands out an AsyncHttpClient.
 */
package com.evdaro.framework.core.web;

import com.evdaro.common.microkernel.extension.SPI;

import org.asynchttpclient.AsyncHttpClient;

@SPI("default")
public interface AsyncHttpClientFactory {

    AsyncHttpClient getAsyncHttpClient();
}
