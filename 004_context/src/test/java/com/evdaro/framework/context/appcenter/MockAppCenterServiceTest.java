/*
 * Exercises the default AppCenterService found by the framework's ServiceLoader together with the
 * adaptive ContainerTokenCipher: an access token from app registration must decode back to the
 * app, tokens with altered fields or bytes must be refused, environment info must pick between its
 * two arguments, and AppCenterAdapter must describe the started container.
 */
package com.evdaro.framework.context.appcenter;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.evdaro.appcenter.dataobject.AppCenterContainer;
import com.evdaro.appcenter.dataobject.AppHeartbeat;
import com.evdaro.appcenter.service.AppCenterService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.common.utils.crypto.AsymmetricAlgorithm;
import com.evdaro.framework.core.common.utils.crypto.CipherUtils;
import com.evdaro.framework.core.common.utils.crypto.SymmetricAlgorithm;
import com.evdaro.framework.core.domain.enums.ServerType;
import com.evdaro.framework.core.service.resource.ContainerPlain;
import com.evdaro.framework.core.service.resource.ContainerTokenCipher;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MockAppCenterServiceTest {

    private final AppCenterService appCenter = ServiceLoader.load(AppCenterService.class).getDefault();
    private final ContainerTokenCipher cipher = ServiceLoader.load(ContainerTokenCipher.class).getAdaptive();

    /** an app token as decryptToken reads it: JSON, AES with the md5 of "sprint", hex, last line */
    private static String appToken(String json) {
        byte[] key = Hashing.md5().hashBytes("sprint".getBytes(StandardCharsets.UTF_8)).asBytes();
        byte[] encrypted = CipherUtils.encrypt(SymmetricAlgorithm.AES, SymmetricAlgorithm.AES.getKey(key), json.getBytes(StandardCharsets.UTF_8));
        // Lowercase hex of the encrypted JSON goes on the last line, after token=.
        return "app=demo\ntoken=" + BaseEncoding.base16().lowerCase().encode(encrypted);
    }

    @Test
    void registeredAppGetsAnAccessTokenThatTheAdaptiveCipherReads() {
        String appToken = appToken("{\"name\":\"demo\"}");
        // The arguments are app token, port and profile; projectName comes from the name in the
        // token's JSON.
        Map<String, Object> app = appCenter.registerApp(appToken, 8080, "blue");
        assertEquals("demo", app.get("projectName"));
        assertEquals("blue", app.get("profile"));
        assertEquals(8080, app.get("port"));
        // Registering the same token again yields a new id.
        assertNotEquals(app.get("id"), appCenter.registerApp(appToken, 8080, "blue").get("id"));

        ContainerPlain plain = cipher.decryptAccessToken((String) app.get("accessToken"));
        assertEquals("demo", plain.getAppName());
        // The port survives the round trip through the access token.
        assertEquals(8080, plain.getPort());
        assertEquals("demo", cipher.decryptAccessToken(appCenter.refreshAccessToken(appToken)).getAppName());
        // These two calls pass as long as they throw nothing.
        appCenter.sendHeartbeat(appToken, new AppHeartbeat());
        appCenter.registerJarContainer(appToken, AppCenterAdapter.APP_JAR_CONTAINER);
    }

    @Test
    void tokenWithChangedFieldsIsRefused() throws Exception {
        // Reads the service's private keyPair field by reflection, so renaming that field breaks
        // this test.
        Field field = appCenter.getClass().getDeclaredField("keyPair");
        field.setAccessible(true);
        KeyPair keyPair = (KeyPair) field.get(appCenter);
        String lines = "1\n1\nother\n127.0.0.1\n111\n8080\n1700000000000\n1\n1.1.0\nlocalhost\n" + Strings.repeat("0", 64);
        // Encrypting with the service's own private key lets the forged token decrypt, so the
        // refusal must come from checking its fields; the message shows appName=other.
        String forged = BaseEncoding.base64().encode(CipherUtils.encrypt(AsymmetricAlgorithm.RSA, keyPair.getPrivate(), lines.getBytes(StandardCharsets.UTF_8)));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> cipher.decryptAccessToken(forged));
        assertTrue(error.getMessage().contains("appName=other"));

        String accessToken = (String) appCenter.registerApp(appToken("{\"name\":\"demo\"}"), 80, "p").get("accessToken");
        // Replacing the first four Base64 characters changes the first three bytes, and decoding
        // must then fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cipher.decryptAccessToken("AAAA" + accessToken.substring(4)));
    }

    @Test
    void environmentInfoPrefersTheSystemValueAndAdapterDescribesTheContainer() {
        // The second argument wins when given: PROD and TEST give TEST.
        assertEquals("TEST", appCenter.initEnvironmentInfo("PROD", "TEST").get("environment"));
        assertEquals("PROD", appCenter.initEnvironmentInfo("PROD", null).get("environment"));
        // With neither value given, DEV is used.
        assertEquals("DEV", appCenter.initEnvironmentInfo(null, null).get("environment"));

        // The container is started first so the adapter has a server type to report.
        EnvUtils.getContainer().startup(ServerType.MOCK_SERVER, () -> true);
        AppCenterContainer container = AppCenterAdapter.toAppCenterContainer(EnvUtils.getContainer());
        assertEquals("DEV", container.getEnvironment());
        assertEquals("MOCK_SERVER", container.getServerType());
        assertEquals(System.getProperty("java.version"), container.getJdkVersion());
        // The log directory must equal the environment's sprint.logs value.
        assertEquals(EnvUtils.getEnvironmentResource().getString("sprint.logs"), container.getLogDirectory());
    }
}
