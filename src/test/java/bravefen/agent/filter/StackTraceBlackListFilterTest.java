/*
 * Checks StackTraceBlackListFilter: the map sends a calling class, JarVerifier, to the recorded
 * classes it silences, here MessageDigest. A record is dropped only when its own class is in that
 * set and some frame of its stack trace is the calling class. The record helper builds stack
 * frames from class names alone.
 */
package bravefen.agent.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bravefen.agent.Config;
import bravefen.agent.Record;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StackTraceBlackListFilterTest {

    private final StackTraceBlackListFilter filter = new StackTraceBlackListFilter(Map.of(
            "java.util.jar.JarVerifier", new HashSet<>(List.of("java.security.MessageDigest"))));

    private static Record record(String className, String... frames) {
        // With no frames given, the trace stays null, so the test can cover a record that has no
        // stack at all.
        StackTraceElement[] trace = null;
        if (frames.length > 0) {
            trace = new StackTraceElement[frames.length];
            for (int i = 0; i < frames.length; i++) {
                trace[i] = new StackTraceElement(frames[i], "m", null, 1);
            }
        }
        return new Record(new Config(false), "api", className, "m", "()V", new String[0], new Object[0], trace);
    }

    @Test
    void aRecordCalledFromABlacklistedFrameIsDropped() {
        assertFalse(filter.isIncluded(record("java.security.MessageDigest", "Main", "java.util.jar.JarVerifier")));
        assertTrue(filter.isIncluded(record("java.security.MessageDigest", "Main")));
    }

    @Test
    void otherClassesAndRecordsWithoutATraceAreKept() {
        // Cipher is not in JarVerifier's set, so that frame does not drop it.
        assertTrue(filter.isIncluded(record("javax.crypto.Cipher", "java.util.jar.JarVerifier")));
        assertTrue(filter.isIncluded(record("java.security.MessageDigest")));
    }
}
