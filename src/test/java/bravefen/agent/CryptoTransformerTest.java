/*
 * Rewrites a small class with CryptoTransformer, loads the new bytes and calls the rewritten
 * method, then checks the Record the runtime logged. The method takes long, char, short and float
 * and returns double, so each primitive kind must be boxed before it reaches the runtime. The
 * logger is set on the shared runtime from getInstance, which the rewritten code reports to.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravefen.shadow.javassist.ClassPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class CryptoTransformerTest {

    /**
     * The base class named in the filter; its method covers four primitive argument types and a
     * primitive result.
     */
    public static class Counter {
        public double add(long amount, char unit, short step, float scale) {
            return 0;
        }
    }

    public static class SimpleCounter extends Counter {
        @Override
        public double add(long amount, char unit, short step, float scale) {
            return (amount + unit + step) * scale;
        }
    }

    @Test
    void everyPrimitiveArgumentAndResultIsBoxedForTheRuntime() throws Exception {
        ClassPool pool = ClassPool.getDefault();
        // The filter maps the base class to its add method, so the subclass's override is what
        // gets rewritten.
        CryptoTransformer transformer = new CryptoTransformer(
                Map.of(Counter.class.getName(), List.of("add")), null, List.of());
        // The subclass is transformed with the base class passed as its root in the hierarchy.
        byte[] bytes = transformer.transformCryptoClass(
                pool.get(SimpleCounter.class.getName()), pool.get(Counter.class.getName()));

        List<Record> logged = new ArrayList<>();
        CryptoAgentRuntime runtime = CryptoAgentRuntime.getInstance();
        runtime.setConfig(new Config(false));
        runtime.setLogger(new RecordLogger() {
            @Override
            public void logCall(Record record) {
                logged.add(record);
            }

            @Override
            public void closeOnExit() {
            }
        });
        // A child loader defines the rewritten bytes under the same name, because the test's own
        // loader already holds the unmodified SimpleCounter; Counter still resolves through the
        // parent, so the cast below works.
        Class<?> rewritten = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(SimpleCounter.class.getName(), bytes, 0, bytes.length);
            }
        }.define();
        Counter counter = (Counter) rewritten.getDeclaredConstructor().newInstance();

        // 4 plus 'A' (65) plus 3 is 72, and 72 times 0.25 gives 18.0, which the rewritten method
        // must still return.
        assertEquals(18.0, counter.add(4L, 'A', (short) 3, 0.25f));
        Record record = logged.get(0);
        // Arguments are keyed "1" to "4", and List.of equality needs the exact wrapper types Long,
        // Character, Short and Float.
        assertEquals(List.of(4L, 'A', (short) 3, 0.25f),
                List.of(record.arguments.get("1"), record.arguments.get("2"),
                        record.arguments.get("3"), record.arguments.get("4")));
        // The double result is recorded boxed as a Double equal to 18.0.
        assertEquals(18.0, record.getReturnValue());
    }
}
