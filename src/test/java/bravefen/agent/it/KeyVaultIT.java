/*
 * Runs KeyVaultProgram in a child JVM with the agent attached, then reads the agent's trace from
 * the cs-tracer folder under the temporary directory. It checks the program's printed lines and
 * the set of recorded method and algorithm pairs. It also checks that argument 0 carries the
 * client's key bundle, and it checks the recorded results and the error class of the refused ES256
 * signature.
 */
package bravefen.agent.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravefen.shadow.com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CryptographyClient calls against the Key Vault stand-in, with the client's key. */
class KeyVaultIT {

    @Test
    void eachCallWithItsResultAndTheClientsKey(@TempDir Path dir) throws Exception {
        String output = Child.runWithAgent(dir, List.of(), KeyVaultProgram.class);
        // "secret true 32" holds the decrypted text, the RS256 verify result and the length of the
        // unwrapped 32-byte key, in the order KeyVaultProgram prints them.
        assertTrue(output.contains("KeyVaultProgram done: secret true 32"), output);
        assertTrue(output.contains("refused: HttpResponseException"), output);

        // The outermost record of each call: the overload the program called, logged last.
        Map<String, JsonObject> calls = Child.records(Child.lines(Child.traceFile(dir.resolve("cs-tracer")))).stream()
                .filter(r -> r.get("command").getAsString().startsWith("com.azure.security.keyvault.keys.cryptography.CryptographyClient."))
                .map(r -> r.getAsJsonObject("call"))
                .collect(Collectors.toMap(c -> c.get("methodName").getAsString() + " "
                        + c.getAsJsonObject("arguments").get("1").getAsString(), c -> c, (inner, outer) -> outer));
        // Argument 1 is the algorithm, so the two sign calls stay apart as "sign ES256" and "sign
        // RS256". Sorting makes the check independent of map order.
        assertEquals(List.of("decrypt RSA-OAEP", "encrypt RSA-OAEP", "sign ES256", "sign RS256", "unwrapKey RSA-OAEP-256",
                "verify RS256", "wrapKey RSA-OAEP-256"), calls.keySet().stream().sorted().toList());

        JsonObject key = calls.get("encrypt RSA-OAEP").getAsJsonObject("arguments").getAsJsonObject("0").getAsJsonObject("key");
        assertEquals("signing", key.get("name").getAsString());
        assertEquals("RSA", key.getAsJsonObject("key").get("keyType").getAsString());
        // Byte values appear in the trace as hex, so 010001 is the exponent 65537 that the JDK's
        // RSA generator uses by default.
        assertEquals("010001", key.getAsJsonObject("key").get("e").getAsString());
        assertTrue(key.getAsJsonObject("properties").get("enabled").getAsBoolean());

        JsonObject decrypt = calls.get("decrypt RSA-OAEP");
        assertEquals("test", decrypt.getAsJsonObject("arguments").getAsJsonObject("3").getAsJsonObject("values")
                .get("purpose").getAsString());
        // 736563726574 is the hex of the six bytes of "secret", the text the program encrypted.
        assertEquals("736563726574", decrypt.getAsJsonObject("returnValue").getAsJsonObject("Ok").get("plaintext").getAsString());
        assertTrue(calls.get("verify RS256").getAsJsonObject("returnValue").getAsJsonObject("Ok").get("isValid").getAsBoolean());
        // The 64 hex zeros are the 32 zero bytes that the program wrapped.
        assertEquals("0000000000000000000000000000000000000000000000000000000000000000",
                calls.get("unwrapKey RSA-OAEP-256").getAsJsonObject("returnValue").getAsJsonObject("Ok").get("unwrappedKey").getAsString());
        assertEquals("com.azure.core.exception.HttpResponseException",
                calls.get("sign ES256").getAsJsonObject("returnValue").getAsJsonObject("Error").get("className").getAsString());
    }
}
