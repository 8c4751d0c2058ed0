/*
 * Opens one TLS WebSocket to the upload URL and sends raw binary messages over it, with hostname
 * verification, per-message deflate and the API key as the Authorization header. After a
 * successful connect, a non-daemon watcher thread polls the JVM's threads once a second and
 * disconnects when only the expected leftover threads remain. connect must succeed before
 * sendBinary is called, because webSocket is assigned only there.
 */
package bravefen.agent;

import com.bravefen.shadow.com.neovisionaries.ws.client.ThreadType;
import com.bravefen.shadow.com.neovisionaries.ws.client.WebSocket;
import com.bravefen.shadow.com.neovisionaries.ws.client.WebSocketAdapter;
import com.bravefen.shadow.com.neovisionaries.ws.client.WebSocketException;
import com.bravefen.shadow.com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

public class WebSocketClient {

    private WebSocket webSocket;
    private String uploadUrl;
    private String apiKey;

    public WebSocketClient(String uploadUrl, String apiKey) {
        this.uploadUrl = uploadUrl;
        this.apiKey = apiKey;
    }

    private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Use the platform's default trust managers
        sslContext.init(null, null, new SecureRandom());
        return sslContext;
    }

    /**
     * Any setup or handshake failure is wrapped in WebSocketLoggerException with the cause's
     * simple class name, its message and the upload URL. The watcher is started only after a
     * successful connect.
     */
    public void connect() throws WebSocketLoggerException {
        try {
            WebSocketFactory factory = new WebSocketFactory();
            factory.setSSLContext(createSslContext());
            factory.setVerifyHostname(true);
            webSocket = factory.createSocket(uploadUrl)
                    .addListener(new WebSocketAdapter()
                    {
                        // The read and write names must match those listed in scheduleDisconnect,
                        // or its exit condition never holds; an unlisted thread type throws
                        // IllegalStateException.
                        @Override
                        public void onThreadCreated(WebSocket websocket,
                                ThreadType threadType, Thread thread)
                        {
                            // Give every thread we create in the websocket library
                            // a recognizable name.
                            switch (threadType)
                            {
                                case CONNECT_THREAD:
                                    thread.setName("com.bravefen.WebSocketConnectThread");
                                    break;
                                case READING_THREAD:
                                    thread.setName("com.bravefen.WebSocketReadThread");
                                    break;
                                case WRITING_THREAD:
                                    thread.setName("com.bravefen.WebSocketWriteThread");
                                    break;
                                case FINISH_THREAD:
                                    thread.setName("com.bravefen.WebSocketFinishThread");
                                    break;
                                default:
                                    throw new IllegalStateException("Unexpected value: " + threadType);
                            }
                        }
                    })
                    .addExtension("permessage-deflate")
                    .addHeader("Authorization", apiKey)
                    .connect();
        }
        catch (NoSuchAlgorithmException | KeyManagementException | WebSocketException | IOException e) {
            String message = "Caught " + e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new WebSocketLoggerException(message, e, uploadUrl);
        }
        scheduleDisconnect();
    }


    /**
     * Requires a successful connect first. Each call goes out as its own binary message.
     */
    public void sendBinary(byte[] data) {
        webSocket.sendBinary(data);
    }

    public void scheduleDisconnect() {
        // The watcher is a non-daemon thread named "ThreadLogger", which is why that name appears
        // in its own exit set.
        Thread threadLogger = new Thread(() -> {
            // Polling ends only when the set of non-daemon thread names equals exactly this set;
            // any extra or missing name keeps it polling.
            Set<String> defaultThreads = new HashSet<>(Arrays.asList("ThreadLogger", "com.bravefen.WebSocketWriteThread",
                    "com.bravefen.WebSocketReadThread", "DestroyJavaVM"));

            Set<String> runningThreads;
            do  {
                // Names are compared as a set, so several threads with the same name count once,
                // and daemon threads are ignored entirely.
                runningThreads = Thread.getAllStackTraces().keySet()
                        .stream()
                        .filter(thread -> !thread.isDaemon())
                        .map(Thread::getName)
                        .collect(Collectors.toSet());
                try {
                    // The snapshot is taken before sleeping, so the disconnect comes up to about a
                    // second after the condition first holds. An interrupt is printed and polling
                    // continues.
                    Thread.sleep(1000);
                } catch (InterruptedException exc) {
                    // Give up.
                    exc.printStackTrace();
                }
            } while(!runningThreads.equals(defaultThreads));

            // All non-daemon threads have stopped running so we can now
            // disconnect.
            webSocket.disconnect();
        }, "ThreadLogger");
        threadLogger.start();
    }
}
