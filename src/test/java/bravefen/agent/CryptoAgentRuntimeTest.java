/*
 * Drives CryptoAgentRuntime directly with matched enterBehavior and exitBehavior calls and checks
 * the Records that reach a logger. A fresh runtime and a capturing logger are made before each
 * test, so records from one test never appear in another. The tests cover nesting order, the
 * tracing switch and the captured stack trace.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CryptoAgentRuntimeTest {

    /**
     * Collects every Record the runtime logs, in the order logCall receives them.
     */
    private final List<Record> logged = new ArrayList<>();
    private CryptoAgentRuntime runtime;

    @BeforeEach
    void setUp() {
        runtime = new CryptoAgentRuntime();
        runtime.setConfig(new Config(false));
        // closeOnExit is left empty because nothing here needs flushing.
        runtime.setLogger(new RecordLogger() {
            @Override
            public void logCall(Record record) {
                logged.add(record);
            }

            @Override
            public void closeOnExit() {
            }
        });
    }

    /**
     * Each call shares the same class and descriptor; the receiver is the value the tests later
     * find under arguments key "0".
     */
    private void enter(String name, Object receiver) {
        runtime.enterBehavior("api." + name, "Cls", name, "()V", "0", receiver);
    }

    @Test
    void nestedCallsAreLoggedInnermostFirstWithTheirOwnResults() {
        enter("outer", "a");
        enter("inner", "b");
        // The cast to Object picks the overload that records a return value rather than the one
        // taking a Throwable.
        runtime.exitBehavior((Object) "inner result");
        IllegalStateException failure = new IllegalStateException();
        // Closes the outer call with an exception, which the record keeps as the same object, not
        // a copy.
        runtime.exitBehavior(failure);

        // Records are logged as each call exits, so the inner call, which exits first, is at index
        // 0.
        assertEquals(2, logged.size());
        assertEquals("api.inner", logged.get(0).commandName());
        assertEquals("inner result", logged.get(0).getReturnValue());
        assertEquals("b", logged.get(0).arguments.get("0"));
        assertEquals("api.outer", logged.get(1).commandName());
        assertSame(failure, logged.get(1).exception);
        // No stack trace is kept because enableTrace was never called in this test.
        assertNull(logged.get(0).getTrace());
    }

    @Test
    void noCallIsRecordedWhileTracingIsDisabled() {
        // Enter and exit while disabled must record nothing, and re-enabling must not bring back
        // the hidden call.
        runtime.disableTracing();
        enter("hidden", "a");
        runtime.exitBehavior((Object) null);
        runtime.enableTracing();
        enter("seen", "a");
        runtime.exitBehavior((Object) null);

        assertEquals(1, logged.size());
        assertEquals("api.seen", logged.get(0).commandName());
    }

    @Test
    void theTraceStartsAtTheCallerOfTheTracedMethod() {
        runtime.enableTrace();
        enter("traced", "a");
        runtime.exitBehavior((Object) null);

        StackTraceElement[] trace = logged.get(0).getTrace();
        assertNotNull(trace);
        // The first frame is the helper enter and the next is this test method, so the runtime's
        // own frames are dropped from the trace.
        assertEquals("enter", trace[0].getMethodName());
        assertTrue(trace[1].getMethodName().startsWith("theTraceStarts"));
    }
}
