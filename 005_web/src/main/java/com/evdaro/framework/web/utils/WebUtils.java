package com.evdaro.framework.web.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * web 工具类
 */
public class WebUtils {

    /**
     * 判断是否为内网请求: loopback or site-local, and false when no address is known. The
     * forwarding headers count only from an intranet peer, such as the proxy in front.
     */
    public static boolean isIntranet(HttpServletRequest request) {
        String remoteAddr = getRemoteAddr(request);
        // An empty or missing address on either side counts as outside.
        if (!StringUtils.hasLength(remoteAddr) || !StringUtils.hasLength(request.getRemoteAddr())) {
            return false;
        }
        try {
            InetAddress peer = InetAddress.getByName(request.getRemoteAddr());
            InetAddress address = InetAddress.getByName(remoteAddr.trim());
            return (peer.isSiteLocalAddress() || peer.isLoopbackAddress())
                    && (address.isSiteLocalAddress() || address.isLoopbackAddress());
        } catch (UnknownHostException e) {
            // A value that cannot be resolved as a host counts as outside.
            return false;
        }
    }

    /**
     * 获取IP: X-Real-IP, then the first X-Forwarded-For, then the peer.
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Real-IP");
        // "unknown" in any case is treated as absent, and the next source is tried.
        if (StringUtils.hasLength(ip) && !ip.equalsIgnoreCase("unknown")) {
            return ip;
        }
        ip = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasLength(ip) && !ip.equalsIgnoreCase("unknown")) {
            int pos = ip.indexOf(",");
            return pos == -1 ? ip : ip.substring(0, pos);
        }
        // Without either header this is the socket peer, so a direct caller cannot pick its own
        // address.
        return request.getRemoteAddr();
    }
}
