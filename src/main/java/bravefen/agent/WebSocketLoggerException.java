/*
 * Checked exception that carries the remote endpoint it concerns, in addition to the usual message
 * and cause; WebSocketClient.connect passes the upload URL.
 */
package bravefen.agent;

public class WebSocketLoggerException extends Exception
{
    private final String remoteEndpoint;

    /**
     * With this constructor, the message and the cause are both null.
     */
    public WebSocketLoggerException(String remoteEndpoint)
    {
        this.remoteEndpoint = remoteEndpoint;
    }

    public WebSocketLoggerException(String message, Throwable throwable, String remoteEndpoint)
    {
        super(message, throwable);
        this.remoteEndpoint = remoteEndpoint;
    }

    public WebSocketLoggerException(String message, String remoteEndpoint)
    {
        super(message);
        this.remoteEndpoint = remoteEndpoint;
    }

    public WebSocketLoggerException(Throwable throwable, String remoteEndpoint)
    {
        super(throwable);
        this.remoteEndpoint = remoteEndpoint;
    }

    public String getRemoteEndpoint()
    {
        return remoteEndpoint;
    }

}
