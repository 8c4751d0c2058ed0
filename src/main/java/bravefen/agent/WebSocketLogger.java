/*
 * Connects the client in the constructor, sends the serialized header, then sends each record that
 * passes the optional filter as a separate binary WebSocket message. There is no output size
 * limit, and closing is left to the client's watcher thread.
 */
package bravefen.agent;

import bravefen.agent.filter.RecordFilter;

public class WebSocketLogger implements RecordLogger
{
    private WebSocketClient webSocketClient;
    private final RecordFilter recordFilter;
    private Serializer serializer;

    public WebSocketLogger(Serializer serializer, RecordFilter recordFilter,
                           String appname, String uploadUrl, String apiKey) throws WebSocketLoggerException {
        this.webSocketClient = new WebSocketClient(uploadUrl, apiKey);
        this.webSocketClient.connect();
        this.recordFilter = recordFilter;
        this.serializer = serializer;
        writeHeader(appname);
    }

    private synchronized void writeHeader(String appname)
    {
        String header = this.serializer.headerToString(appname);
        this.webSocketClient.sendBinary(header.getBytes());
    }

    @Override
    public void logCall(Record record)
    {
        if (!canWrite(record))
            return;

        String jsonString = this.serializer.recordToString(record);
        writeCall(jsonString);
    }

    /**
     * Synchronized so that records from concurrent logCall threads are handed to the client one at
     * a time.
     */
    private synchronized void writeCall(String string)
    {
        this.webSocketClient.sendBinary(string.getBytes());
    }

    @Override
    public void closeOnExit() {
        // Disconnection handled by the webSocketClient
    }

    /**
     * A null filter includes every record.
     */
    private boolean canWrite(Record record) {
        return this.recordFilter == null || this.recordFilter.isIncluded(record);
    }

}
