/*
 * Checks two pieces of CryptoAgent built from properties made by PropertiesTest: the upload URL it
 * derives, and how removeUpdate edits the filter of classes and methods to transform. The host is
 * always upload.test here, and only the port, TLS flag and project id vary.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CryptoAgentTest {

    /**
     * Builds an agent from test properties and returns only its derived upload URL.
     */
    private static String uploadUrl(String port, boolean tls, String projectId) {
        Properties properties = PropertiesTest.properties("upload.test", port, tls, projectId, false, 1);
        return new CryptoAgent(new Config(false), properties, true).getUploadUrl();
    }

    @Test
    void uploadUrlNamesProtocolPortProjectAndAnUncompressedTrace() {
        // With TLS on the scheme is wss and the port follows the host; the trace file name ends in
        // .cst.
        assertTrue(uploadUrl("8443", true, "p1")
                .matches("wss://upload\\.test:8443/upload/p1/cs-trace_[0-9-]+_[0-9]+\\.cst"));
        // An empty port leaves out the colon and port entirely, and TLS off gives ws.
        assertTrue(uploadUrl("", false, "p1")
                .matches("ws://upload\\.test/upload/p1/cs-trace_[0-9-]+_[0-9]+\\.cst"));
    }

    @Test
    void uploadWithoutAProjectIsRefused() {
        // A null project id is refused with IllegalArgumentException rather than producing a URL.
        assertThrows(IllegalArgumentException.class, () -> uploadUrl(null, false, null));
    }

    @Test
    void removeUpdateDropsUpdateFromTheListedClassesOnly() {
        Map<String, List<String>> filter = new CryptoAgent(new Config(false),
                PropertiesTest.properties(null, null, false, null, false, 1), true).baseTransformFilter();
        // Only the two listed classes lose "update"; the Mac entry is left alone and other methods
        // such as doFinal stay in place.
        CryptoAgent.removeUpdate(filter, List.of("javax.crypto.Cipher", "java.security.MessageDigest"));
        assertFalse(filter.get("javax.crypto.Cipher").contains("update"));
        assertFalse(filter.get("java.security.MessageDigest").contains("update"));
        assertTrue(filter.get("javax.crypto.Cipher").contains("doFinal"));
        assertTrue(filter.get("javax.crypto.Mac").contains("update"));
    }
}
