/*
 * Helpers for WebFlux handlers that find the client IP from proxy headers or the connection,
 * decide whether a request comes from a private network, and write a Mono's content as the
 * response body. Every writer sets status 200, adds a content type and encodes the body as UTF-8.
 * writeObject also serializes the value to JSON, while the other writers send a string as is.
 */
package com.evdaro.framework.webflux.util;

import com.evdaro.common.converter.util.Jsons;
import com.evdaro.framework.webflux.WebFluxConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

/**
 * web flux 工具类
 * 
 */
public class WebFluxUtils {

    /**
     * 判断是否为内网请求
     *
     * @param request ServerHttpRequest
     */
    public static boolean isIntranet(ServerHttpRequest request) {
        String remoteAddr = getRemoteAddr(request);
        // the forwarding headers count only from an intranet peer, such as the proxy in front
        InetAddress peer = Optional.ofNullable(request.getRemoteAddress()).map(InetSocketAddress::getAddress).orElse(null);
        if (!StringUtils.hasLength(remoteAddr) || peer == null || !(peer.isSiteLocalAddress() || peer.isLoopbackAddress())) {
            return false;
        }
        try {
            // A literal IP address is parsed without a lookup, but a host name in the header
            // triggers a DNS lookup, and a failed lookup returns false.
            InetAddress address = InetAddress.getByName(remoteAddr);
            return address.isSiteLocalAddress() || address.isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * 获取IP
     */
    public static String getRemoteAddr(ServerHttpRequest request) {
        // X-Real-IP is checked first, and a value of "unknown", in any letter case, is treated as
        // absent.
        String ip = request.getHeaders().getFirst("X-Real-IP");
        if (StringUtils.hasLength(ip) && !ip.equalsIgnoreCase("unknown")) {
            return ip;
        }

        ip = request.getHeaders().getFirst("X-forwarded-For");
        if (StringUtils.hasLength(ip) && !ip.equalsIgnoreCase("unknown")) {
            int pos = ip.indexOf(",");
            if (pos == -1) {
                return ip;
            } else {
                return ip.substring(0, pos);
            }
        }

        // Falls back to the connection's address, or null when the request has no remote address.
        return Optional.ofNullable(request.getRemoteAddress()).map(InetSocketAddress::getAddress)
                .map(InetAddress::getHostAddress).orElse(null);
    }

    /**
     * 输出JSON
     * 
     * @param response ServerHttpResponse
     * @param objMono JavaBean
     */
    public static Mono<Void> writeObject(ServerHttpResponse response, Mono<?> objMono) {
        // The status is always 200, even for error bodies built by JsonResponseBodyUtils.
        response.setStatusCode(HttpStatus.OK);
        response.getHeaders().add(HttpHeaders.CONTENT_TYPE, WebFluxConstants.CONTENT_TYPE_JSON);
        // If the Mono is empty, the headers are still set but no body bytes are written.
        return response.writeWith(objMono.map(Jsons::toJsonString)
                .map(message -> response.bufferFactory().wrap(message.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * 输出JavaScript
     *
     * @param response ServerHttpResponse
     * @param objMono Script String
     */
    public static Mono<Void> writeScript(ServerHttpResponse response, Mono<String> objMono) {
        // Same steps as writeObject, except the string is sent without JSON conversion, which is
        // how JSONP scripts are written.
        response.setStatusCode(HttpStatus.OK);
        response.getHeaders().add(HttpHeaders.CONTENT_TYPE, WebFluxConstants.CONTENT_TYPE_JAVASCRIPT);
        return response.writeWith(objMono
                .map(message -> response.bufferFactory().wrap(message.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * 输出HTML
     * 
     * @param response ServerHttpResponse
     * @param htmlMono Html String
     */
    public static Mono<Void> writeHtml(ServerHttpResponse response, Mono<String> htmlMono) {
        // Same steps as writeScript, with an HTML content type.
        response.setStatusCode(HttpStatus.OK);
        response.getHeaders().add(HttpHeaders.CONTENT_TYPE, WebFluxConstants.CONTENT_TYPE_HTML);
        return response.writeWith(htmlMono
                .map(message -> response.bufferFactory().wrap(message.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * 输出Text
     * 
     * @param response ServerHttpResponse
     * @param textMono Text String
     */
    public static Mono<Void> writeText(ServerHttpResponse response, Mono<String> textMono) {
        // Same steps as writeScript, with a plain-text content type.
        response.setStatusCode(HttpStatus.OK);
        response.getHeaders().add(HttpHeaders.CONTENT_TYPE, WebFluxConstants.CONTENT_TYPE_PLAIN);
        return response.writeWith(textMono
                .map(message -> response.bufferFactory().wrap(message.getBytes(StandardCharsets.UTF_8))));
    }


}
