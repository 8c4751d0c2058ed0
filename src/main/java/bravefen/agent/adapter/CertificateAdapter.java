package bravefen.agent.adapter;

import com.bravefen.shadow.com.google.gson.JsonArray;
import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Only X.509 certificates are handled; the cast in serialize fails for any other Certificate type.
 */
public class CertificateAdapter implements JsonSerializer<Certificate> {

    private JsonElement signatureAlgorithm(JsonSerializationContext context, X509Certificate x509Certificate) {
        JsonObject obj = new JsonObject();
        obj.addProperty("algorithm", x509Certificate.getSigAlgName());
        obj.add("params", context.serialize(x509Certificate.getSigAlgParams()));
        return obj;
    }

    private JsonElement getExtensions(JsonSerializationContext context, X509Certificate x509Certificate) {
        Set<String> extensionOids = x509Certificate.getNonCriticalExtensionOIDs();
        if (extensionOids == null) {
            extensionOids = Collections.<String>emptySet();
        }
        // Null means the certificate has no extensions of that kind.
        Set<String> criticalExtensionOids = x509Certificate.getCriticalExtensionOIDs();
        if (criticalExtensionOids == null) {
            criticalExtensionOids = Collections.<String>emptySet();
        }

        extensionOids.addAll(criticalExtensionOids);
        JsonArray extensions = new JsonArray();
        for (String oid : extensionOids) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", oid);
            // Criticality comes from membership in the critical set; getExtensionValue returns the
            // DER-encoded OCTET STRING, not the inner value.
            obj.addProperty("critical", criticalExtensionOids.contains(oid));
            obj.add("value", context.serialize(x509Certificate.getExtensionValue(oid)));
            extensions.add(obj);
        }
        return extensions;
    }

    @Override
    public JsonElement serialize(Certificate src, Type typeOfSrc, JsonSerializationContext context) {
        X509Certificate x509Cert = (X509Certificate) src;
        JsonObject obj = new JsonObject();
        obj.addProperty("version", x509Cert.getVersion());
        // toByteArray is big-endian two's complement, so a serial of 255 becomes the bytes 0x00
        // 0xFF.
        obj.add("serial", context.serialize(x509Cert.getSerialNumber().toByteArray()));
        // If encoding fails, the stack trace is printed and the field is left out, while
        // serialization goes on.
        try {
            obj.add("tbsCertificate", context.serialize(x509Cert.getTBSCertificate()));
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        Map<String, String> extraOids = new HashMap<String, String>();
        // Makes the RFC 2253 names show this attribute as EMAILADDRESS instead of a dotted OID
        // with a hex value.
        extraOids.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
        obj.add("issuer", context.serialize(x509Cert.getIssuerX500Principal().getName("RFC2253", extraOids)));
        obj.add("subject", context.serialize(x509Cert.getSubjectX500Principal().getName("RFC2253", extraOids)));
        // Written as ISO-8601 instants in UTC.
        obj.add("notBefore", context.serialize(x509Cert.getNotBefore().toInstant().toString()));
        obj.add("notAfter", context.serialize(x509Cert.getNotAfter().toInstant().toString()));
        obj.addProperty("hashCode", src.hashCode());
        obj.add("extensions", getExtensions(context, x509Cert));
        obj.add("publicKey", context.serialize(src.getPublicKey()));
        obj.add("signatureAlgorithm", signatureAlgorithm(context, x509Cert));
        obj.add("signature", context.serialize(x509Cert.getSignature()));
        // As with tbsCertificate, a failure here leaves encoded absent from the output.
        try {
            obj.add("encoded", context.serialize(x509Cert.getEncoded()));
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
