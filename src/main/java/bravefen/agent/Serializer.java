/*
 * Turns agent output into text. headerToString yields three JSON objects written back to back with
 * no separator, and recordToString yields one record prefixed by a newline. The header carries the
 * format, the format version, the anonymization state (with the salt in hex when anonymous) and
 * JVM details from the runtime MXBean. Each JVM lookup falls back to JSON null when the runtime
 * refuses it, so the header keys are still written on a restricted JVM.
 */
package bravefen.agent;

import com.bravefen.shadow.com.google.gson.Gson;
import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class Serializer
{
    /**
     * Written as the "version" field of both the CST and the CSD headers.
     */
    private static final String CST_VERSION = "28";
    private final Config config;

    private RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();

    protected Gson gson;

    public Serializer(Config config, Gson gson)
    {
        this.config = config;
        this.gson = gson;
    }

    protected JsonObject buildHeader(String format) {
        JsonObject header = new JsonObject();
        header.addProperty("format", format);
        header.addProperty("version", CST_VERSION);
        header.addProperty("build", "javabuild");
        header.addProperty("api", "java");
        header.addProperty("anonymized", config.isAnonymous());
        // The salt appears only in anonymized output, hex-encoded with Util.bytesToHex, so bytes
        // {0x0a, 0xbc} become "0abc".
        if (config.isAnonymous()) {
            byte[] sensitiveSalt = config.getSalt();
            header.addProperty("sensitive_salt", Util.bytesToHex(sensitiveSalt));
        }
        JsonObject apiSpecific = new JsonObject();

        apiSpecific.addProperty("agent_version", Build.getVersion());
        apiSpecific.addProperty("java_version", System.getProperty("java.version"));
        apiSpecific.add("jvm_name", getJvmName());
        apiSpecific.add("jvm_vendor", getJvmVendor());
        apiSpecific.add("jvm_arguments", getJvmArguments());
        apiSpecific.add("class_path", getClassPath());
        apiSpecific.add("boot_class_path", getBootClassPath());
        header.add("api_specific", apiSpecific);
        return header;
    }

    /**
     * A null appname leaves the device object empty rather than writing a null property.
     */
    private JsonObject buildCsd(String appname) {
        JsonObject csd = new JsonObject();
        JsonObject device = new JsonObject();
        if (appname != null) {
            device.addProperty("appname", appname);
        }
        JsonObject header = this.buildHeader("CSD");
        csd.add("header", header);
        csd.add("device", device);
        return csd;
    }

    protected String headerToString(String appname)
    {
        StringBuilder stringBuilder = new StringBuilder();

        // The output order is the CST header, then a CSD object wrapping a second header whose
        // format is "CSD", then an empty {} profile.
        JsonObject header = buildHeader("CST");
        JsonObject csd = buildCsd(appname);
        JsonObject profile = new JsonObject();

        stringBuilder.append(header);
        stringBuilder.append(csd);
        stringBuilder.append(profile);
        
        return stringBuilder.toString();
    }

    protected String recordToString(Record record)
    {
        // The JSON shape comes from whatever adapter the supplied Gson holds for Record. The
        // leading newline separates each record from the header and from earlier records.
        String jsonString = gson.toJson(record);
        return "\n" + jsonString;
    }

    private JsonElement getJvmArguments()
    {
        JsonElement jvmArguments;
        try
        {
            jvmArguments = gson.toJsonTree(runtimeMxBean.getInputArguments().toArray());
        }
        catch (SecurityException exc)
        {
            // gson.toJsonTree(null) yields JSON null, so the header key is still written when a
            // SecurityException hides the input arguments.
            jvmArguments = gson.toJsonTree(null);
        }

        return jvmArguments;
    }

    private JsonElement getClassPath()
    {
        JsonElement classPath;
        try
        {
            // Entries are split on the platform's path separator, e.g. "a.jar:b.jar" -> ["a.jar",
            // "b.jar"] on Unix.
            classPath = gson.toJsonTree(runtimeMxBean.getClassPath().split(File.pathSeparator));
        }
        catch (SecurityException exc)
        {
            classPath = gson.toJsonTree(null);
        }

        return classPath;
    }


    private JsonElement getBootClassPath()
    {
        JsonElement bootClassPath;
        try
        {
            bootClassPath = gson.toJsonTree(runtimeMxBean.getBootClassPath().split(File.pathSeparator));
        }
        catch (SecurityException | UnsupportedOperationException exc)
        {
            bootClassPath = gson.toJsonTree(null);
        }

        return bootClassPath;
    }

    private JsonElement getJvmName()
    {
        JsonElement jvmName;
        try
        {
            jvmName = gson.toJsonTree(runtimeMxBean.getVmName());
        }
        catch (SecurityException exc)
        {
            jvmName = gson.toJsonTree(null);
        }

        return jvmName;
    }

    private JsonElement getJvmVendor() {
        JsonElement jvmVendor;
        try
        {
            jvmVendor = gson.toJsonTree(runtimeMxBean.getVmVendor());
        }
        catch (SecurityException exc)
        {
            jvmVendor = gson.toJsonTree(null);
        }

        return jvmVendor;
    }
}
