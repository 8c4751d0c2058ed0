/*
 * Checks that loading the agent into a JVM that is already running traces the calls made after the
 * attach. LoopProgram runs as a child process with an uncompressed trace and prints "started". The
 * test then attaches through the Attach API, loads the agent jar and writes "go" to the child's
 * input so it carries on. It reads the child's output to its end and checks the exit code, the
 * printed messages and the command counts in the trace.
 */
package bravefen.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent attached to a running program traces the calls made after the attach. */
class AttachIT {

    @Test
    void attachingTracesTheLaterCalls(@TempDir Path dir) throws Exception {
        Process process = Child.start(dir, List.of("-Dbravefen.agent.compress=false"), LoopProgram.class);
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Waiting for "started" makes the attach happen while the program is running and before
        // the calls that are meant to be traced.
        assertEquals("started", output.readLine());

        VirtualMachine vm = VirtualMachine.attach(Long.toString(process.pid()));
        try {
            vm.loadAgent(Child.AGENT_JAR);
        } finally {
            // Detaching in finally releases the VM handle even if loading the agent throws.
            vm.detach();
        }
        // Closing the stream after "go" also ends the child's input.
        try (OutputStream input = process.getOutputStream()) {
            input.write("go\n".getBytes());
        }
        StringBuilder rest = new StringBuilder();
        // Reading stops only at end of stream, once the child has closed its output.
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            rest.append(line).append('\n');
        }
        assertEquals(0, process.waitFor(), rest.toString());
        assertTrue(rest.toString().contains("Attach complete"), rest.toString());
        assertTrue(rest.toString().contains("LoopProgram done"), rest.toString());

        // The default cs-tracer directory is read, and because compression is off the trace is a
        // plain file.
        List<String> commands = Child.records(Child.lines(Child.traceFile(dir.resolve("cs-tracer")))).stream()
                .map(record -> record.get("command").getAsString()).toList();
        // Each command is counted exactly, so a lost or doubled record fails the test; the message
        // lists every command found.
        assertEquals(3, commands.stream().filter("javax.crypto.Cipher.doFinal([B)[B"::equals).count(), commands.toString());
        assertEquals(3, commands.stream().filter("java.security.MessageDigest.digest([B)[B"::equals).count(), commands.toString());
        // KeyGenerator was loaded before the attach too.
        assertEquals(3, commands.stream().filter("javax.crypto.KeyGenerator.generateKey()Ljavax/crypto/SecretKey;"::equals)
                .count(), commands.toString());
    }
}
