/*
 * Static helpers for naming output files, converting hex, hashing sensitive values with a salt,
 * and describing private keys without their secret parts. nonSensitivePrivateKey keeps only public
 * domain parameters and a bit length, serialized through the caller's Gson context.
 */
package bravefen.agent;

import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

public class Util
{
    /**
     * Produces prefix_<yyyy-MM-dd-HH-mm-ss-SSS>_random.cst, with .gz added when compressed; for
     * example, prefix "calls", random 42 and compressed true give "calls_<timestamp>_42.cst.gz".
     */
    static String getOutFileName(String prefix, OffsetDateTime dateTime, int random, boolean compressed)
    {
        String extension = ".cst";
        if (compressed)
        {
            extension += ".gz";
        }
        return String.format("%s_%s_%d%s", prefix, dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-SSS")), random, extension);
    }

    // Hex string -> Byte[]
    static byte[] hexToBytes(String hex)
    {
        int len = hex.length();

        // Pad value if it has an odd number of digits:
        String input = hex;
        // An odd digit count gets a leading zero, so "abc" becomes "0abc" and decodes to {0x0a,
        // 0xbc}.
        if (len % 2 != 0)
        {
            input = "0" + hex;
            len++;
        }

        // Convert to byte[]
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // The high nibble comes from the first digit shifted left four bits, plus the low
            // nibble; for example "bc" gives (11 << 4) + 12 = 188, stored as byte -68.
            result[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
        }
        return result;
    }

    static String bytesToHex(byte[] bytes)
    {
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes)
        {
            // %02x on a Byte prints its unsigned value as two lowercase digits, so -68 becomes
            // "bc" and 10 becomes "0a"; an empty array yields "".
            result.append(String.format("%02x", aByte));
        }
        return result.toString();
    }

    public static String sensitiveValueHash(byte[] salt, byte[] value) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The salt is fed before the value, so the digest is SHA-256(salt || value), returned as
        // 64 hex characters.
        messageDigest.update(salt);
        byte[] hash = messageDigest.digest(value);
        return bytesToHex(hash);
    }

    public static byte[] sensitiveStringToBytes(String string) {
        // Uses the platform default charset, so the same string can give different bytes, and so
        // different hashes, on JVMs with different defaults.
        return string.getBytes();
    }

    public static byte[] sensitiveCharArrayToBytes(char[] array) {
        // Encodes the text of Arrays.toString, not the raw characters: {'a','b'} becomes the bytes
        // of "[a, b]".
        return Arrays.toString(array).getBytes();
    }

    /**
     * The checks run in the order DH, DSA, EC, RSA, and the first matching interface wins; any
     * other key type yields an empty object. Only domain parameters or the modulus are emitted,
     * never the private value.
     */
    public static JsonObject nonSensitivePrivateKey(PrivateKey privateKey,
                                     JsonSerializationContext context)
    {
        JsonObject obj = new JsonObject();
        JsonObject params = new JsonObject();
        if (privateKey instanceof DHPrivateKey)
        {
            DHParameterSpec dhParameterSpec = ((DHPrivateKey) privateKey).getParams();
            params.add("p", context.serialize(dhParameterSpec.getP()));
            params.add("g", context.serialize(dhParameterSpec.getG()));
            obj.add("params", params);
            // length is the bit length of p, so a 2048-bit prime gives 2048.
            obj.add("length", context.serialize(dhParameterSpec.getP().bitLength()));
        }
        else if (privateKey instanceof DSAPrivateKey)
        {
            DSAParams dsaParams = ((DSAPrivateKey) privateKey).getParams();
            params.add("p", context.serialize(dsaParams.getP()));
            params.add("q", context.serialize(dsaParams.getQ()));
            params.add("g", context.serialize(dsaParams.getG()));
            obj.add("params", params);
            obj.add("length", context.serialize(dsaParams.getP().bitLength()));
        }
        else if (privateKey instanceof ECPrivateKey)
        {
            ECParameterSpec ecParameterSpec = ((ECPrivateKey) privateKey).getParams();
            params.add("curve", context.serialize(ecParameterSpec.getCurve()));
            params.add("g", context.serialize(ecParameterSpec.getGenerator()));
            params.add("n", context.serialize(ecParameterSpec.getOrder()));
            params.add("h", context.serialize(ecParameterSpec.getCofactor()));
            obj.add("params", params);
            // For EC, length is the size in bits of the curve's field, not the bit length of the
            // order n.
            obj.add("length", context.serialize(ecParameterSpec.getCurve().getField().getFieldSize()));
        }
        else if (privateKey instanceof RSAPrivateKey)
        {
            BigInteger modulus = ((RSAPrivateKey) privateKey).getModulus();
            params.add("modulus", context.serialize(modulus));
            obj.add("params", params);
            // For RSA, length is the modulus bit length, so a 2048-bit key gives 2048.
            obj.add("length", context.serialize(modulus.bitLength()));
        }
        return obj;
    }

}
