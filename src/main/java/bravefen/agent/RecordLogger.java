/*
 * Destination for recorded calls: logCall emits one Record, and closeOnExit arranges end-of-run
 * cleanup.
 */
package bravefen.agent;

import java.io.IOException;

public interface RecordLogger {
    void logCall(Record record) throws IOException;
    void closeOnExit();
}
