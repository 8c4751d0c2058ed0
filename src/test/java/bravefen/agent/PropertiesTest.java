/*
 * Checks how Properties resolves its settings, both from bravefen.agent system properties and when
 * built directly through its constructor. System properties are shared by the whole JVM, so clear
 * removes the three that tests set before the next test runs. The properties helper fixes every
 * other constructor argument so a test varies only the domain, port, TLS flag, project id and the
 * two size settings.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PropertiesTest {

    static Properties properties(String domain, String port, boolean tls, String projectId,
                                 boolean unlimitedTraceSize, long maxTraceSizeMb) {
        return new Properties(true, false, true, "out", "cs-trace", null, "key", projectId, domain, port,
                tls, unlimitedTraceSize, maxTraceSizeMb, true, null);
    }

    @AfterEach
    void clear() {
        System.clearProperty("bravefen.agent.compress");
        System.clearProperty("bravefen.agent.maxTraceSize");
        System.clearProperty("bravefen.agent.sensitiveSalt");
    }

    @Test
    void defaultsWhenNothingIsSet() {
        Properties properties = Properties.fromSystemProperties();
        assertTrue(properties.isTraceEnabled());
        assertFalse(properties.ignoreUpdate());
        assertTrue(properties.compressOutput());
        assertEquals("cs-tracer", properties.getOutputDirectory());
        assertEquals("cs-trace", properties.getOutputPrefix());
        assertTrue(properties.excludeBuiltins());
        assertFalse(properties.isTls());
        assertNull(properties.getAppname());
        assertNull(properties.getSensitiveSalt());
        assertEquals("file", properties.getLogger());
        // The default is 4096 MB in bytes: 4096 × 1024 × 1024 = 4,294,967,296, which is too large
        // for an int, so the long literal keeps the arithmetic in long.
        assertEquals(4096L * 1024 * 1024, properties.maxTraceSizeBytes());
    }

    @Test
    void onlyLowercaseTrueSetsAFlagAndTheSaltIsHex() {
        // "TRUE" is not the lowercase spelling, so compression ends up off even though it defaults
        // to on.
        System.setProperty("bravefen.agent.compress", "TRUE");
        System.setProperty("bravefen.agent.sensitiveSalt", "abc");
        Properties properties = Properties.fromSystemProperties();
        assertFalse(properties.compressOutput());
        // An odd-length hex salt is read as if it had a leading zero: "abc" becomes 0x0abc, which
        // gives the bytes 0x0a and 0xbc.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xbc}, properties.getSensitiveSalt());
    }

    @Test
    void aNonNumericMaxTraceSizeThrows() {
        System.setProperty("bravefen.agent.maxTraceSize", "abc");
        // A bad size is not replaced by the default; the parse error comes out of
        // fromSystemProperties.
        assertThrows(NumberFormatException.class, Properties::fromSystemProperties);
    }

    @Test
    void aDomainSelectsTheUncompressedWebSocketLogger() {
        // A non-empty domain selects the websocket logger, and compressOutput then reads false.
        Properties properties = properties("upload.test", null, false, "p", false, 1);
        assertEquals("websocket", properties.getLogger());
        assertFalse(properties.compressOutput());
        // An empty domain counts as no domain, so the file logger stays.
        assertEquals("file", properties("", null, false, "p", false, 1).getLogger());
    }

    @Test
    void maxTraceSizeIsInMegabytesAndUnlimitedIsZero() {
        // Three megabytes is 3 × 1024 × 1024 = 3,145,728 bytes; with the unlimited flag set, the
        // result is 0 whatever size is given.
        assertEquals(3L * 1024 * 1024, properties(null, null, false, null, false, 3).maxTraceSizeBytes());
        assertEquals(0, properties(null, null, false, null, true, 3).maxTraceSizeBytes());
    }
}
