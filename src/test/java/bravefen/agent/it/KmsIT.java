/*
 * Starts a KmsServer on a free loopback port, runs KmsProgram with the agent against it, and stops
 * the server even when the run fails. From the trace it keeps the records of AWSKMSClient calls.
 * It checks which methods were recorded, and that the encrypt argument carries the key's id,
 * metadata, alias and tag but no public key. It checks that decrypt and verify results carry key
 * data, and that the last call is the failed encrypt with its NotFoundException.
 */
package bravefen.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bravefen.stubs.KmsServer;
import com.bravefen.shadow.com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AWSKMSClient calls against the KMS stand-in, each with the data of its key. */
class KmsIT {

    @Test
    void eachKmsCallCarriesItsKeyData(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads it back for the program's
        // endpoint argument.
        KmsServer kms = new KmsServer(0, "us-east-1");
        kms.start();
        String output;
        try {
            output = Child.runWithAgent(dir, List.of(), KmsProgram.class, "http://localhost:" + kms.getPort());
        } finally {
            kms.stop();
        }
        assertTrue(output.contains("KmsProgram done, signature valid: true"), output);
        assertTrue(output.contains("unknown key: NotFoundException"), output);

        List<JsonObject> calls = Child.records(Child.lines(Child.traceFile(dir.resolve("cs-tracer")))).stream()
                .filter(r -> r.get("command").getAsString().startsWith("com.amazonaws.services.kms.AWSKMSClient."))
                .map(r -> r.getAsJsonObject("call")).collect(Collectors.toList());
        // The merge keeps the first record for each method, so "encrypt" maps to the successful
        // alias/data call and not to the later failing one.
        Map<String, JsonObject> byMethod = calls.stream()
                .collect(Collectors.toMap(c -> c.get("methodName").getAsString(), Function.identity(), (a, b) -> a));
        // createKey and createAlias must leave no record under this prefix for the sorted set to
        // match.
        assertEquals(List.of("decrypt", "encrypt", "generateDataKey", "sign", "verify"),
                byMethod.keySet().stream().sorted().toList());

        JsonObject encrypt = byMethod.get("encrypt").getAsJsonObject("arguments").getAsJsonObject("1");
        assertEquals("alias/data", encrypt.get("keyId").getAsString());
        assertEquals("data key", encrypt.getAsJsonObject("keyMetadata").get("description").getAsString());
        assertEquals("alias/data", encrypt.getAsJsonArray("keyAliases").get(0).getAsJsonObject().get("aliasName").getAsString());
        assertEquals("crypto", encrypt.getAsJsonArray("keyTags").get(0).getAsJsonObject().get("tagValue").getAsString());
        assertFalse(encrypt.has("publicKey"));

        JsonObject decrypted = byMethod.get("decrypt").getAsJsonObject("returnValue").getAsJsonObject("Ok");
        assertEquals("736563726574", decrypted.getAsJsonObject("plaintext").get("content").getAsString());
        assertTrue(decrypted.has("keyMetadata"));

        JsonObject verified = byMethod.get("verify").getAsJsonObject("returnValue").getAsJsonObject("Ok");
        assertTrue(verified.get("signatureValid").getAsBoolean());
        assertEquals("SIGN_VERIFY", verified.getAsJsonObject("keyMetadata").get("keyUsage").getAsString());
        // 3082 opens a DER SEQUENCE with a two-byte length, as an X.509-encoded RSA public key
        // does.
        assertTrue(verified.getAsJsonObject("publicKey").get("content").getAsString().startsWith("3082"));

        JsonObject failed = calls.get(calls.size() - 1);
        assertEquals("com.amazonaws.services.kms.model.NotFoundException",
                failed.getAsJsonObject("returnValue").getAsJsonObject("Error").get("className").getAsString());
    }
}
