/*
 * Runs CryptoProgram with the agent set to upload its trace to a local UploadServer under project
 * p1, in two cases. With TLS and the right API key, the trace must land as a file under uploads/p1
 * with the CST header and the recorded Cipher and ServerSocket calls. With a wrong key over plain
 * WebSocket, the agent must print the connection error, the program must still finish, and the
 * server must store nothing.
 */
package bravefen.agent.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bravefen.stubs.UploadServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trace streamed to the upload server stand-in over WebSocket. */
class UploadIT {

    private static List<String> uploadOptions(UploadServer server, String apiKey) {
        return List.of("-Dbravefen.agent.domain=localhost", "-Dbravefen.agent.port=" + server.getPort(),
                "-Dbravefen.agent.projectId=p1", "-Dbravefen.agent.apiKey=" + apiKey);
    }

    @Test
    void theWholeTraceReachesTheServerOverTls(@TempDir Path dir) throws Exception {
        // One key store serves as the server's TLS certificate and as the child's trust store, and
        // it is also passed to CryptoProgram, all with the password changeit.
        Path keyStore = Child.keyStore(dir, "changeit");
        UploadServer server = new UploadServer(0, dir.resolve("uploads"), "right-key");
        server.useTls(keyStore, "changeit".toCharArray());
        server.startAndWait();
        try {
            List<String> options = new ArrayList<>(uploadOptions(server, "right-key"));
            options.addAll(List.of("-Dbravefen.agent.tls=true", "-Djavax.net.ssl.trustStore=" + keyStore,
                    "-Djavax.net.ssl.trustStorePassword=changeit"));
            String output = Child.runWithAgent(dir, options, CryptoProgram.class, keyStore.toString(), "changeit");
            assertTrue(output.contains("CryptoProgram done"), output);
        } finally {
            server.stop();
        }

        Path upload;
        try (Stream<Path> files = Files.list(dir.resolve("uploads").resolve("p1"))) {
            upload = files.findFirst().orElseThrow();
        }
        // The file name must be "cs-trace_" followed by digits and dashes, an underscore, more
        // digits, and ".cst".
        assertTrue(upload.getFileName().toString().matches("cs-trace_[0-9-]+_[0-9]+\\.cst"), upload.toString());
        List<String> lines = Child.lines(upload);
        assertTrue(lines.get(0).startsWith("{\"format\":\"CST\""), lines.get(0));
        List<String> commands = Child.records(lines).stream().map(r -> r.get("command").getAsString()).toList();
        assertTrue(commands.contains("javax.crypto.Cipher.doFinal([B)[B"), commands.toString());
        assertTrue(commands.contains("java.net.ServerSocket.accept()Ljava/net/Socket;"), commands.toString());
    }

    @Test
    void aWrongKeyIsReportedAndTheProgramRunsOn(@TempDir Path dir) throws Exception {
        UploadServer server = new UploadServer(0, dir.resolve("uploads"), "right-key");
        server.startAndWait();
        try {
            Path keyStore = Child.keyStore(dir, "changeit");
            String output = Child.runWithAgent(dir, uploadOptions(server, "wrong-key"), CryptoProgram.class,
                    keyStore.toString(), "changeit");
            assertTrue(output.contains("Hit error while connection to ws://localhost:" + server.getPort()
                    + "/upload/p1/cs-trace_"), output);
            assertTrue(output.contains("CryptoProgram done"), output);
        } finally {
            server.stop();
        }
        // A refused key must leave no uploads folder at all, not even an empty one.
        assertFalse(Files.exists(dir.resolve("uploads")));
    }
}
