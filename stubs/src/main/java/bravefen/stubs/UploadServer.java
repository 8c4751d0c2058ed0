// Stand-in for the upload server that the agent streams to; it is not part of the agent (README.md).
package bravefen.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the upload server that the agent streams its trace to (bravefen.agent.domain).
 * It listens on this machine only, accepts a WebSocket on /upload/&lt;projectId&gt;/&lt;name&gt;
 * when the Authorization header equals its API key, refuses the handshake otherwise, and appends
 * every binary message to &lt;directory&gt;/&lt;projectId&gt;/&lt;name&gt;. With a key store it
 * speaks TLS (wss).
 *
 * <pre>java -cp stubs.jar:Java-WebSocket.jar:slf4j-api.jar bravefen.stubs.UploadServer
 *     &lt;port&gt; &lt;directory&gt; &lt;apiKey&gt; [&lt;PKCS12 key store&gt; &lt;password&gt;]</pre>
 */
public class UploadServer extends WebSocketServer {
    private static final Pattern UPLOAD_PATH = Pattern.compile("/upload/([\\w.-]+)/([\\w.-]+)");

    private final Path directory;
    private final String apiKey;
    private final CountDownLatch started = new CountDownLatch(1);

    public UploadServer(int port, Path directory, String apiKey) {
        super(new InetSocketAddress("localhost", port));
        this.directory = directory;
        this.apiKey = apiKey;
        setReuseAddr(true);
    }

    /** Serves wss with the first key of a PKCS12 key store. */
    public void useTls(Path keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }

    /** Starts the server and returns once it listens. */
    public void startAndWait() throws InterruptedException {
        start();
        started.await();
    }

    /** The file that the upload on this path goes to, or null for a path that is not an upload. */
    private Path target(String resource) {
        Matcher matcher = UPLOAD_PATH.matcher(resource);
        if (!matcher.matches() || matcher.group(1).startsWith(".") || matcher.group(2).startsWith(".")) {
            return null;
        }
        return directory.resolve(matcher.group(1)).resolve(matcher.group(2));
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        if (!apiKey.equals(request.getFieldValue("Authorization"))) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong API key");
        }
        if (target(request.getResourceDescriptor()) == null) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "not an upload path");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        Path file = target(conn.getResourceDescriptor());
        try {
            Files.createDirectories(file.getParent());
            try (var out = Files.newByteChannel(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE)) {
                out.write(message);
            }
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Traces come as binary messages only.
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("upload opened: " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("upload closed: " + conn.getResourceDescriptor() + " (" + code + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception exc) {
        exc.printStackTrace();
        started.countDown();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: UploadServer <port> <directory> <apiKey> [<PKCS12 key store> <password>]");
            System.exit(2);
        }
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        if (args.length == 5) {
            server.useTls(Path.of(args[3]), args[4].toCharArray());
        }
        server.startAndWait();
        System.out.println("upload server listening on port " + server.getPort());
    }
}
