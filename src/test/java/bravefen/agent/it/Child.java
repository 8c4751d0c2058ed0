package bravefen.agent.it;

import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/** Starts the tests' programs in a child JVM, as a user would, and reads the traces they leave. */
public final class Child {
    public static final String AGENT_JAR = System.getProperty("agent.jar");

    private Child() {
    }

    /** Starts a program of the tests' own in dir, with the given JVM options before its class. */
    public static Process start(Path dir, List<String> jvmOptions, Class<?> main, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /** Runs a program with the agent at start-up and returns all it printed; it must exit 0. */
    public static String runWithAgent(Path dir, List<String> jvmOptions, Class<?> main, String... args)
            throws IOException, InterruptedException {
        List<String> options = new ArrayList<>();
        options.add("-javaagent:" + AGENT_JAR);
        options.addAll(jvmOptions);
        Process process = start(dir, options, main, args);
        return finish(process);
    }

    public static String finish(Process process) throws IOException, InterruptedException {
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("the program did not end normally:\n" + output);
        }
        return output;
    }

    /** The one trace file under dir. */
    public static Path traceFile(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> traces = files.filter(f -> f.getFileName().toString().matches(".*\\.cst(\\.gz)?"))
                    .collect(Collectors.toList());
            if (traces.size() != 1) {
                throw new AssertionError("expected one trace under " + dir + ", found " + traces);
            }
            return traces.get(0);
        }
    }

    /** The text of a trace: the header line, then one record a line. */
    public static List<String> lines(Path trace) throws IOException {
        try (InputStream in = Files.newInputStream(trace)) {
            InputStream plain = trace.toString().endsWith(".gz") ? new GZIPInputStream(in) : in;
            return Arrays.asList(new String(plain.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        }
    }

    public static List<JsonObject> records(List<String> lines) {
        return lines.subList(1, lines.size()).stream()
                .map(line -> JsonParser.parseString(line).getAsJsonObject())
                .collect(Collectors.toList());
    }

    /** Makes a PKCS12 key store holding one self-signed RSA certificate for localhost. */
    public static Path keyStore(Path dir, String password) throws IOException, InterruptedException {
        Path file = dir.resolve("keystore.p12");
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "keytool.log")).start();
        if (keytool.waitFor() != 0) {
            throw new AssertionError("keytool failed: " + Files.readString(dir.resolve("keytool.log")));
        }
        return file;
    }
}
