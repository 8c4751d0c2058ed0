package bravefen.agent;

import bravefen.agent.filter.RecordFilter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the header on construction, then one serialized record per logged call. Once maxSize is
 * reached later records are dropped; maxSize <= 0 means no limit.
 */
public class StreamLogger implements RecordLogger
{
    protected OutputStream stream;
    private final RecordFilter recordFilter;
    protected long currentSize;
    protected long maxSize;
    protected Serializer serializer;

    public StreamLogger(Serializer serializer, OutputStream stream, RecordFilter recordFilter, String appname, long maxSize)
        throws IOException
    {
        this.stream = stream;
        this.recordFilter = recordFilter;
        this.serializer = serializer;
        this.currentSize = 0;
        this.maxSize  = maxSize;
        // The header is written before any record and does not count toward maxSize.
        writeHeader(appname);
    }

    private synchronized void writeHeader(String appname)
    throws IOException
    {
        if (this.stream == null)
            return;

        String header = this.serializer.headerToString(appname);
        this.stream.write(header.getBytes());
    }

    @Override
    public void logCall(Record record)
    throws IOException
    {
        // The stream is null once the shutdown hook has closed it, so calls logged after that are
        // dropped.
        if (this.stream == null || !canWrite(record))
            return;

        String jsonString = this.serializer.recordToString(record);

        writeCall(jsonString);
    }

    private synchronized void writeCall(String string)
    throws IOException
    {
        // Checked again under the lock, since the shutdown hook may have closed the stream
        // since logCall looked.
        if (this.stream == null)
            return;

        // NOTE: we only take into account the size of regular calls and not of
        // the header
        this.currentSize += string.length();
        this.stream.write(string.getBytes());
    }

    private boolean canWrite(Record record) {
        // The limit is checked before writing, so the last record can overshoot it: with maxSize
        // 100 and currentSize 90, a 50-char record is still written and the total becomes 140.
        if (this.maxSize > 0 && this.currentSize >= this.maxSize) {
            // if we have reached the maximum size of the output, we return false
            return false;
        }
        return this.recordFilter == null || this.recordFilter.isIncluded(record);
    }

    @Override
    public void closeOnExit()
    {
        // Flushes and closes at JVM shutdown, then clears the stream so any later logCall returns
        // early.
        Thread shutdownThread = new Thread(() -> {
            synchronized (this)
            {
                try
                {
                    this.stream.flush();
                    this.stream.close();
                    this.stream = null;
                } catch (IOException exc) {
                    // Give up
                    exc.printStackTrace();
                }
            }
        });

        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }
}
