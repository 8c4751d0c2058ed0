/*
 * Checks that StreamLogger writes each record as a line of the stream, passes records through its
 * filter and stops once its size limit is reached. One serializer with a plain Config is shared by
 * all tests. recordCount counts the newline-separated lines and leaves out one, the header line
 * written ahead of the records.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class StreamLoggerTest {

    private static final Config CONFIG = new Config(false);
    private static final Serializer SERIALIZER = new Serializer(CONFIG, new GsonFactory(CONFIG).create());

    static Record record(String className, StackTraceElement[] trace) {
        return new Record(CONFIG, className + ".update()V", className, "update", "()V",
                new String[0], new Object[0], trace);
    }

    private static int recordCount(ByteArrayOutputStream out) {
        return out.toString().split("\n").length - 1;
    }

    @Test
    void recordsStopOnceTheSizeLimitIsReached() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String oneRecord = SERIALIZER.recordToString(record("javax.crypto.Mac", null));
        // A limit one character longer than a record lets the first record in whole and lets the
        // second one start.
        StreamLogger logger = new StreamLogger(SERIALIZER, out, null, null, oneRecord.length() + 1);
        for (int i = 0; i < 5; i++) {
            logger.logCall(record("javax.crypto.Mac", null));
        }
        // The second record starts below the limit and overshoots it; nothing follows.
        assertEquals(2, recordCount(out));
    }

    @Test
    void noLimitAndAFilterThatDropsRecords() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamLogger logger = new StreamLogger(SERIALIZER, out,
                r -> !r.getClassName().equals("javax.crypto.Cipher"), "app", 0);
        logger.logCall(record("javax.crypto.Cipher", null));
        logger.logCall(record("javax.crypto.Mac", null));
        logger.logCall(record("javax.crypto.Mac", null));
        // The Cipher record is dropped and both Mac records are kept.
        assertEquals(2, recordCount(out));
    }
}
