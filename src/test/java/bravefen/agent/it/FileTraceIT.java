/*
 * Runs CryptoProgram under -javaagent in a temporary directory holding a fresh key store and
 * checks the trace it leaves behind. The first test checks the default compressed file name, the
 * header line and the presence of each expected command. The second test sets the output
 * directory, prefix, compression and app name through system properties and reads the app name
 * back from the header. The third shows that a bad maxTraceSize stops the JVM from starting.
 */
package bravefen.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** java -javaagent on a program of the tests' own leaves a trace of each traced class. */
class FileTraceIT {

    @Test
    void everyTracedClassReachesTheCompressedTrace(@TempDir Path dir) throws Exception {
        // The key store's password is also passed to the program as its second argument.
        Path keyStore = Child.keyStore(dir, "changeit");
        String output = Child.runWithAgent(dir, List.of(), CryptoProgram.class, keyStore.toString(), "changeit");
        assertTrue(output.contains("CryptoProgram done"), output);

        Path trace = Child.traceFile(dir.resolve("cs-tracer"));
        // The default name is the prefix cs-trace, a group of digits and dashes, a group of
        // digits, and the .cst.gz ending.
        assertTrue(trace.getFileName().toString().matches("cs-trace_[0-9-]+_[0-9]+\\.cst\\.gz"), trace.toString());
        List<String> lines = Child.lines(trace);
        assertTrue(lines.get(0).startsWith("{\"format\":\"CST\""), lines.get(0));

        // Commands go into a set, so repeats collapse and only their presence is checked.
        Set<String> commands = Child.records(lines).stream()
                .map(record -> record.get("command").getAsString())
                .collect(Collectors.toSet());
        for (String expected : List.of(
                "java.security.MessageDigest.digest([B)[B",
                "javax.crypto.Cipher.doFinal([B)[B",
                "java.security.Signature.sign()[B",
                "javax.crypto.Mac.doFinal([B)[B",
                "javax.crypto.KeyGenerator.generateKey()Ljavax/crypto/SecretKey;",
                "java.security.KeyPairGenerator.generateKeyPair()Ljava/security/KeyPair;",
                "javax.crypto.KeyAgreement.generateSecret()[B",
                "javax.crypto.SecretKeyFactory.generateSecret(Ljava/security/spec/KeySpec;)Ljavax/crypto/SecretKey;",
                "java.security.KeyStore.load(Ljava/io/InputStream;[C)V",
                "java.net.ServerSocket.accept()Ljava/net/Socket;")) {
            assertTrue(commands.contains(expected), expected + " missing from " + commands);
        }
    }

    @Test
    void settingsNameAPlainTraceAndTheApp(@TempDir Path dir) throws Exception {
        Path keyStore = Child.keyStore(dir, "changeit");
        Child.runWithAgent(dir, List.of("-Dbravefen.agent.compress=false", "-Dbravefen.agent.out=traces",
                "-Dbravefen.agent.prefix=mine", "-Dbravefen.agent.appname=demo"),
                CryptoProgram.class, keyStore.toString(), "changeit");

        Path trace = Child.traceFile(dir.resolve("traces"));
        // With compression off, the file has no .gz ending and uses the given prefix.
        assertTrue(trace.getFileName().toString().matches("mine_[0-9-]+_[0-9]+\\.cst"), trace.toString());
        String header = Child.lines(trace).get(0);
        // The substring starts at the "{\"header\"" object and drops the line's last two
        // characters, which close the objects around it, so what is left parses as one object
        // holding device.
        JsonObject csd = JsonParser.parseString(header.substring(header.indexOf("{\"header\""), header.length() - 2))
                .getAsJsonObject();
        assertEquals("demo", csd.getAsJsonObject("device").get("appname").getAsString());
    }

    @Test
    void aNonNumericMaxTraceSizeStopsStartUp(@TempDir Path dir) throws Exception {
        // The process is started directly because a non-zero exit is expected; the "none"
        // arguments are never read because start-up fails first.
        Process process = Child.start(dir, List.of("-javaagent:" + Child.AGENT_JAR,
                "-Dbravefen.agent.maxTraceSize=abc"), CryptoProgram.class, "none", "none");
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor() != 0, output);
        // The parse error's message reaches the process output.
        assertTrue(output.contains("NumberFormatException: For input string: \"abc\""), output);
    }
}
