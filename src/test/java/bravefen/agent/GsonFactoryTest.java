/*
 * Checks that a Gson built by GsonFactory from a non-anonymizing Config writes AWS SDK values and
 * JDK number and point types in fixed JSON shapes. JUnit makes a new test instance for each test,
 * so each test gets its own factory and Gson. The json helper turns a value into a JsonObject tree
 * so that tests can check fields by path. The tests cover the factory's list of missing classes,
 * S3 encryption settings, requests, regions and clients, and BigInteger and ECPoint output.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.CryptoConfiguration;
import com.amazonaws.services.s3.model.CryptoMode;
import com.amazonaws.services.s3.model.CryptoStorageMode;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import com.bravefen.shadow.com.google.gson.Gson;
import com.bravefen.shadow.com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.spec.ECPoint;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** With the SDKs on the class path, their values serialize through their adapters. */
class GsonFactoryTest {

    private final GsonFactory factory = new GsonFactory(new Config(false));
    private final Gson gson = factory.create();

    private JsonObject json(Object value) {
        return gson.toJsonTree(value).getAsJsonObject();
    }

    @Test
    void everySdkTypeIsFound() {
        // The collection is passed as the failure message, so a failing run names each class the
        // factory could not find.
        assertEquals(0, factory.unavailableClasses.size(), factory.unavailableClasses.toString());
    }

    @Test
    void s3EncryptionValues() throws Exception {
        CryptoConfiguration configuration = new CryptoConfiguration(CryptoMode.EncryptionOnly)
                .withStorageMode(CryptoStorageMode.InstructionFile);
        JsonObject json = json(configuration);
        // The crypto mode is written as an object that holds the constant under its own field
        // name, and the storage mode's inner key is spelled StorageMode, so the two lookups differ
        // in case.
        assertEquals("EncryptionOnly", json.getAsJsonObject("cryptoMode").get("cryptoMode").getAsString());
        assertEquals("InstructionFile", json.getAsJsonObject("storageMode").get("StorageMode").getAsString());

        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(3);
        metadata.addUserMetadata("owner", "me");
        // The request's three-byte stream is only there to build the request; the test checks the
        // bucket name and the nested metadata with its length and user map.
        json = json(new PutObjectRequest("bucket", "key", new ByteArrayInputStream(new byte[3]), metadata));
        assertEquals("bucket", json.get("bucketName").getAsString());
        assertEquals(3, json.getAsJsonObject("metadata").get("contentLength").getAsLong());
        assertEquals("me", json.getAsJsonObject("metadata").getAsJsonObject("userMetadata").get("owner").getAsString());

        // A region is written as an object with its name and description, not as the bare constant
        // name.
        assertEquals("{\"name\":\"eu-west-1\",\"description\":\"EU (Ireland)\"}", gson.toJson(Regions.EU_WEST_1));

        // The client is built only to be serialized, with fixed credentials and a static key; the
        // test checks the flag that marks it as an encrypting client.
        Object client = AmazonS3EncryptionClientBuilder.standard()
                .withRegion(Regions.US_EAST_1)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("id", "secret")))
                .withEncryptionMaterials(new StaticEncryptionMaterialsProvider(
                        new EncryptionMaterials(new SecretKeySpec(new byte[32], "AES"))))
                .withCryptoConfiguration(configuration)
                .build();
        assertTrue(json(client).get("isEncryptedClient").getAsBoolean());

        // Reflection reads the client's private crypto field so the test can show that the inner
        // object keeps the EncryptionOnly mode given in the configuration.
        Field crypto = client.getClass().getDeclaredField("crypto");
        crypto.setAccessible(true);
        json = json(crypto.get(client));
        assertEquals("EncryptionOnly",
                json.getAsJsonObject("defaultCryptoMode").get("cryptoMode").getAsString());
    }

    @Test
    void bigIntegersAreStringsAndPointsTheirCoordinates() {
        // Two to the power 200 is far outside the range of long, so it is written as a JSON string
        // and keeps every digit.
        BigInteger wide = BigInteger.TWO.pow(200);
        assertEquals("\"" + wide + "\"", gson.toJson(wide));
        assertEquals("{\"x\":\"1\",\"y\":\"2\"}", gson.toJson(new ECPoint(BigInteger.ONE, BigInteger.TWO)));
        // The point at infinity has no affine coordinates, so both come out as JSON null instead
        // of failing.
        assertEquals("{\"x\":null,\"y\":null}", gson.toJson(ECPoint.POINT_INFINITY));
    }
}
