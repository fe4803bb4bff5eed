/*
 * Implements AppCenterService without remote calls. A token is read by taking its last line,
 * stripping "token=", hex-decoding it, AES-decrypting it and parsing the result as JSON. Access
 * tokens are built by RSA-encrypting a line-joined field list with a key pair generated per
 * instance. registerApp and refreshAccessToken both go through decryptToken and then
 * genAccessToken. getPublicKey exposes the matching public key, so tokens from one instance verify
 * only with that instance's key. initEnvironmentInfo returns fixed local values, and the
 * container, heartbeat and jar registrations only log.
 */
package com.evdaro.framework.context.appcenter;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.evdaro.appcenter.dataobject.AppCenterContainer;
import com.evdaro.appcenter.dataobject.AppHeartbeat;
import com.evdaro.appcenter.dataobject.AppJarContainer;
import com.evdaro.appcenter.service.AppCenterService;
import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.common.utils.HexUtils;
import com.evdaro.framework.core.common.utils.Joiners;
import com.evdaro.framework.core.common.utils.NetUtils;
import com.evdaro.framework.core.common.utils.Splitters;
import com.evdaro.framework.core.common.utils.crypto.AsymmetricAlgorithm;
import com.evdaro.framework.core.common.utils.crypto.CipherUtils;
import com.evdaro.framework.core.common.utils.crypto.SymmetricAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = AppCenterService.class, name = "mock")
class MockAppCenterService implements AppCenterService {

    public static final String APP_CENTER_HOST_KEY = "appCenterUrl";                        // 应用中心服务器地址
    public static final String SERVER_CONFIG_CENTER_URL_KEY = "configCenterUrl";     // 配置服务器地址
    public static final String SERVER_REMOTE_IP_KEY = "remoteIP";                           // 本机外网IP
    public static final String SERVER_CLIENT_IP_KEY = "clientIP";                           // 本机内网IP
    public static final String SERVER_HOSTNAME_KEY = "hostname";                            // 本机HostName
    public static final String SERVER_IDC_KEY = "idc";                                      // 当前机房标识，例：yz, tc, zw
    public static final String SERVER_AREA_KEY = "area";                                    // 当前项目所在区域, 例如: cn
    public static final String SERVER_IS_ACTIVE = "isActive";                               // 是否异地双活
    public static final String SERVER_ENVIRONMENT_KEY = "environment";                      // 当前环境, DEV=开发环境, TEST=测试环境, PROD=生产环境


    private static final SymmetricAlgorithm DEFAULT_ALGORITHM = SymmetricAlgorithm.AES;
    /**
     * AES key from the MD5 digest of a fixed UTF-8 string, computed once at class load;
     * decryptToken can read only tokens encrypted with this same key.
     */
    private static final Key DEFAULT_KEY = SymmetricAlgorithm.AES.getKey(Hashing.md5().hashBytes("sprint".getBytes(Charsets.UTF_8)).asBytes());
    public static JsonObject decryptToken(String token) {
        // Only the last line of the token is used, so earlier lines are ignored; replace strips
        // every occurrence of "token=", not only a leading one, before hex-decoding.
        List<String> values = Splitters.SPLITTER_LINUX_LINE.splitToList(token);
        String appToken = values.get(values.size() - 1).replace("token=", "");
        String appInfo = new String(CipherUtils.decrypt(DEFAULT_ALGORITHM, DEFAULT_KEY,HexUtils.decodeHex(appToken)), StandardCharsets.UTF_8);
        return Jsons.toJsonObject(appInfo);
    }


    private static final Logger logger = LoggerFactory.getLogger(MockAppCenterService.class);

    @Override
    public Map<String, Object> initEnvironmentInfo(String osEnv, String systemEnv) {

        Map<String, Object> map = new HashMap<>();
        // Precedence is systemEnv, then osEnv, then "DEV": osEnv "TEST" with systemEnv null gives
        // "TEST", and both null gives "DEV".
        map.put(SERVER_ENVIRONMENT_KEY, systemEnv == null ? osEnv == null ? "DEV" : osEnv : systemEnv);
        map.put(SERVER_IS_ACTIVE, true);
        map.put(SERVER_IDC_KEY, "bj1");
        map.put(APP_CENTER_HOST_KEY, "localhost");
        map.put(SERVER_AREA_KEY, "cn");
        map.put(SERVER_HOSTNAME_KEY, "localhost");
        map.put(SERVER_CLIENT_IP_KEY, NetUtils.getLocalHost());
        map.put(SERVER_REMOTE_IP_KEY, "0.0.0.0");
        map.put(SERVER_CONFIG_CENTER_URL_KEY, "0.0.0.0:20800");
        return map;
    }

    /**
     * Generated per instance at construction; the private half encrypts access tokens and
     * getPublicKey hands out the public half.
     */
    private final KeyPair keyPair = AsymmetricAlgorithm.RSA.getKeyPair();

    @Override
    public Map<String, Object> registerApp(String appToken, int startPort, String sprintProfile) {
        JsonObject jsonObject = decryptToken(appToken);
        // A fresh random id is added on each call, so registering the same token twice yields
        // different ids and access tokens.
        jsonObject.put("id", UUID.randomUUID().toString());
        jsonObject.put("profile", sprintProfile);
        jsonObject.put("port", startPort);
        jsonObject.put("projectName", jsonObject.getString("name"));
        // genAccessToken uses only the "name" entry, which is also copied to projectName above.
        jsonObject.put("accessToken", genAccessToken(jsonObject));
        return jsonObject;
    }

    private String genAccessToken(JsonObject jsonObject) {
        // Ten fields in fixed order, where only the token's name and the current time vary; a
        // SHA-256 digest of those ten is appended as the eleventh.
        List<String> element = new ArrayList<>();
        element.add("1");
        element.add("1");
        element.add(jsonObject.getString("name"));
        element.add("127.0.0.1");
        element.add("111");
        element.add("8080");
        element.add(String.valueOf(System.currentTimeMillis()));
        element.add("1");
        element.add("1.1.0");
        element.add("localhost");
        element.add(createKey(element));

        // The eleven lines are joined with the line joiner, encrypted with the RSA private key and
        // Base64-encoded; the timestamp makes each result differ.
        byte[] encrypt = CipherUtils.encrypt(AsymmetricAlgorithm.RSA, keyPair.getPrivate(), Joiners.JOINER_LINUX_LINE.join(element).getBytes(StandardCharsets.UTF_8));
        return BaseEncoding.base64().encode(encrypt);
    }

    private static String createKey(List<String> elements) {
        StringBuilder builder = new StringBuilder();
        Joiners.JOINER_LINUX_LINE.appendTo(builder, elements);
        // Guava's HashCode.toString gives lowercase hex, so the key is 64 characters.
        return Hashing.sha256().hashString(builder.toString(), Charsets.UTF_8).toString();
    }

    @Override
    public void registerContainer(String appToken, AppCenterContainer serverInfo) {
        logger.info("MockAppCenterService#registerContainer container:{}", serverInfo);
    }

    @Override
    public PublicKey getPublicKey(String containerToken) {
        return keyPair.getPublic();
    }

    @Override
    public String refreshAccessToken(String containerToken) {
        // The container token is decoded with the same AES scheme as an app token, then a new
        // access token is built from its name.
        return genAccessToken(decryptToken(containerToken));
    }

    @Override
    public void sendHeartbeat(String appToken, AppHeartbeat heartbeat) {
        // Decoding is done only to put the app info in the log line.
        JsonObject jsonObject = decryptToken(appToken);
        logger.info("heartbeatTime:{}, appinfo:{}", heartbeat.getHeartbeatTime(), jsonObject);
    }

    @Override
    public void registerJarContainer(String appToken, AppJarContainer appJarContainer) {
        JsonObject jsonObject = decryptToken(appToken);
        logger.info("MockAppCenterService#registerJarContainer jars:{}, appinfo:{}", appJarContainer.getJarInfos(), jsonObject);
    }
}
