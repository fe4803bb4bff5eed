/*
 * Turns an access token into a ContainerPlain. The token is Base64-decoded, RSA-decrypted with a
 * public key fetched once from the app center, and split into eleven lines, and the last line must
 * equal a SHA-256 digest of the first ten. Only when that digest matches are the app name, IP,
 * host name, port and pid returned.
 */
package com.evdaro.framework.context.support.resource;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.evdaro.appcenter.AppCenterUtils;
import com.evdaro.appcenter.service.AppCenterService;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.utils.Joiners;
import com.evdaro.framework.core.common.utils.Splitters;
import com.evdaro.framework.core.common.utils.crypto.AsymmetricAlgorithm;
import com.evdaro.framework.core.common.utils.crypto.CipherUtils;
import com.evdaro.framework.core.service.ServiceManager;
import com.evdaro.framework.core.service.resource.ContainerPlain;
import com.evdaro.framework.core.service.resource.ContainerTokenCipher;

import java.security.PublicKey;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@AutoService(spi = ContainerTokenCipher.class, name = "rsa")
public class RsaContainerTokenCipher implements ContainerTokenCipher {

    private static final Logger LOGGER = LoggerFactory.getLogger(RsaContainerTokenCipher.class);

    public RsaContainerTokenCipher() {
    }

    @Override
    public ContainerPlain decryptAccessToken(String accessToken) {
        // Fields are read in a fixed order. A token with fewer than eleven lines throws
        // NoSuchElementException, and a non-numeric pid, port, time or generator id throws
        // NumberFormatException.
        Iterator<String> elements = decryptFromToken(accessToken);
        String id = elements.next();
        String appId = elements.next();
        String appName = elements.next();
        String ip = elements.next();
        Integer pid = Integer.parseInt(elements.next());
        Integer port = Integer.parseInt(elements.next());
        Date createTime = new Date(Long.parseLong(elements.next()));
        Integer generatorId = Integer.parseInt(elements.next());
        String version = elements.next();
        String hostName = elements.next();
        // Numbers are rendered again before hashing, so a pid sent as "0123" is hashed as "123"
        // and fails the check.
        String expectKey = createKey(id, appId, appName, ip, pid, port, createTime.getTime(), generatorId, version, hostName);
        String actualKey = elements.next();
        // Assert.isTrue throws IllegalArgumentException with the app name and IP in its message.
        Assert.isTrue(Objects.equals(actualKey, expectKey), "解密失败:containerKey必须相同" + "appName=" + appName + "ip=" + ip);
        return new ContainerPlain(appName, ip, hostName, port, pid);
    }

    private static String createKey(Object... params) {
        StringBuilder builder = new StringBuilder();
        Joiners.JOINER_LINUX_LINE.appendTo(builder, params);
        // The joined text is hashed as UTF-8 and rendered as lowercase hex.
        return Hashing.sha256().hashString(builder.toString(), Charsets.UTF_8).toString();
    }

    private Iterator<String> decryptFromToken(String token) {
        String content = new String(CipherUtils.decrypt(asymmetricAlgorithm, getPublicKey(), BaseEncoding.base64().decode(token)), Charsets.UTF_8);
        return Splitters.SPLITTER_LINUX_LINE.split(content).iterator();
    }

    private PublicKey getPublicKey() {
        // Double-checked locking on the volatile field fetches the key once, and later calls read
        // it without locking.
        if (null == publicKey) {
            synchronized (this) {
                if (null == publicKey) {
                    refreshPublicKey();
                }
            }
        }
        return this.publicKey;
    }

    private void refreshPublicKey() {
        publicKey = AppCenterUtils.getPublicKey();
    }

    private volatile PublicKey publicKey = null;
    private final AsymmetricAlgorithm asymmetricAlgorithm = AsymmetricAlgorithm.RSA;

    private final ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
    private final AppCenterService appCenterService = ServiceLoader.load(AppCenterService.class).getAdaptive();
}
