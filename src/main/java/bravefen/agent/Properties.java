package bravefen.agent;

/**
 * The tracer's properties, read from the "bravefen.agent." system properties.
 */
public class Properties
{

   // Default values for tracer properties.
   private static final String DEFAULT_ARGUMENT_TRACE = Boolean.toString(true);
   private static final String DEFAULT_ARGUMENT_IGNORE_UPDATE = Boolean.toString(false);
   private static final String DEFAULT_ARGUMENT_COMPRESS = Boolean.toString(true);
   private static final String DEFAULT_ARGUMENT_OUT = "cs-tracer";
   private static final String DEFAULT_ARGUMENT_PREFIX = "cs-trace";
   private static final String DEFAULT_ARGUMENT_UNLIMITED_TRACE_SIZE = Boolean.toString(false);
   /**
    * Given in megabytes: 4096 * 1,048,576 = 4,294,967,296 bytes.
    */
   private static final String DEFAULT_ARGUMENT_MAX_TRACE_SIZE = Long.toString(4096);    // 4 GB
   private static final String DEFAULT_ARGUMENT_EXCLUDE_BUILTINS = Boolean.toString(true);
   private static final String DEFAULT_ARGUMENT_TLS = Boolean.toString(false);

   /**
    * Reads every setting under the "bravefen.agent." prefix on each call. Unset keys take the
    * defaults above, and appname, apiKey, projectId, domain, port and sensitiveSalt stay null. A
    * non-numeric maxTraceSize or non-hex sensitiveSalt throws out of this method.
    */
   public static Properties fromSystemProperties()
   {
      boolean trace = getBoolean("trace", DEFAULT_ARGUMENT_TRACE);
      boolean ignoreUpdate = getBoolean("ignoreUpdate", DEFAULT_ARGUMENT_IGNORE_UPDATE);
      boolean compress = getBoolean("compress", DEFAULT_ARGUMENT_COMPRESS);
      String outputDirectory = get("out", DEFAULT_ARGUMENT_OUT);
      String outputPrefix = get("prefix", DEFAULT_ARGUMENT_PREFIX);
      String appname = get("appname");
      String apiKey = get("apiKey");
      String projectId = get("projectId");
      String domain = get("domain");
      String port = get("port");
      boolean isTls = getBoolean("tls", DEFAULT_ARGUMENT_TLS);
      boolean excludeBuiltins = getBoolean("excludeBuiltins", DEFAULT_ARGUMENT_EXCLUDE_BUILTINS);
      boolean unlimitedTraceSize = getBoolean("unlimitedTraceSize", DEFAULT_ARGUMENT_UNLIMITED_TRACE_SIZE);
      // Parsed even when unlimitedTraceSize is true, so a bad value still fails at startup.
      long maxTraceSizeMb = getLong("maxTraceSize", DEFAULT_ARGUMENT_MAX_TRACE_SIZE);
      byte[] sensitiveSalt = getHexBytes("sensitiveSalt", null);

      return new Properties(trace, ignoreUpdate, compress, outputDirectory, outputPrefix, appname,
         apiKey, projectId, domain, port, isTls, unlimitedTraceSize, maxTraceSizeMb, excludeBuiltins, sensitiveSalt);
   }

   private static String get(String key, String def)
   {
      // Every key is looked up as "bravefen.agent." + key, e.g. "out" becomes
      // bravefen.agent.out.
      return System.getProperty("bravefen.agent." + key, def);
   }

   private static String get(String key)
   {
      return System.getProperty("bravefen.agent." + key);
   }

   private static boolean getBoolean(String argumentName, String defaultValue)
   {
      String value = get(argumentName, defaultValue);
      // Only the exact lowercase string "true" enables a flag; "TRUE", "yes" or "1" read as false.
      // The defaults come from Boolean.toString, so they always match.
      return "true".equals(value);
   }

   private static long getLong(String argumentName, String defaultValue)
   {
      String value = get(argumentName, defaultValue);
      // NumberFormatException on a non-numeric value or surrounding spaces is not caught.
      return Long.parseLong(value);
   }

   private static byte[] getHexBytes(String argumentName, byte[] defaultValue)
   {
      String value = get(argumentName);
      if (value != null)
      {
         try
         {
            return Util.hexToBytes(value);
         }
         catch (Exception e)
         {
            System.out.println("The provided value for sensitiveSalt was not valid hex.");
            // Rethrown after the message, so a malformed salt stops startup instead of falling
            // back to the default.
            throw e;
         }
      }
      // Unset property: returns the default, which is null at the only call site.
      return defaultValue;
   }

   /**
    * When set to true, tracing is enabled.
    */
   private final boolean trace;

   /**
    * When set to true, the update methods of MessageDigest, Signature, Cipher and Mac are not traced.
    */
   private final boolean ignoreUpdate;

   /**
    * When set to true, TRACER archives output traces.
    */
   private final boolean compress;

   /**
    * The directory in which traces should be written.
    */
   private final String outputDirectory;

   /**
    * The prefix of traces.
    */
   private final String outputPrefix;

   /**
    * The name of the application to be tested.
    */
   private final String appname;

   private final String apiKey;
   private final String projectId;
   private final String domain;
   private final String port;
   private final boolean isTls;

   // the following attributes are used to define the max size the trace can have.
   private final boolean unlimitedTraceSize;
   /**
    * Megabytes, converted to bytes by maxTraceSizeBytes; ignored when unlimitedTraceSize is true.
    */
   private final long maxTraceSizeMb;
   private final boolean excludeBuiltins;

   /**
    * The salt used for sensitive data in the trace
    */
   private final byte[] sensitiveSalt;

   private static final long KB = 1024;
   /**
    * 1024 * 1024 = 1,048,576 bytes.
    */
   private static final long MB = KB * KB;

   /**
    * Stores sensitiveSalt as given, without copying the array.
    */
   Properties(
      boolean trace,
      boolean ignoreUpdate,
      boolean compress,
      String outputDirectory,
      String outputPrefix,
      String appname,
      String apiKey,
      String projectId,
      String domain,
      String port,
      boolean isTls,
      boolean unlimitedTraceSize,
      long maxTraceSizeMb,
      boolean excludeBuiltins,
      byte[] sensitiveSalt)
   {
      this.trace = trace;
      this.ignoreUpdate = ignoreUpdate;
      this.compress = compress;
      this.outputDirectory = outputDirectory;
      this.outputPrefix = outputPrefix;
      this.appname = appname;
      this.apiKey = apiKey;
      this.projectId = projectId;
      this.domain = domain;
      this.port = port;
      this.isTls = isTls;
      this.unlimitedTraceSize = unlimitedTraceSize;
      this.maxTraceSizeMb = maxTraceSizeMb;
      this.excludeBuiltins = excludeBuiltins;
      this.sensitiveSalt = sensitiveSalt;
   }

   public boolean ignoreUpdate()
   {
      return ignoreUpdate;
   }

   public String getOutputDirectory()
   {
      return outputDirectory;
   }

   public String getOutputPrefix()
   {
      return outputPrefix;
   }

   public boolean compressOutput()
   {
      // Websocket output is never compressed, whatever the compress property says.
      if (getLogger().equals("websocket")) return false;
      return compress;
   }

   public boolean isTraceEnabled() { return trace; }

   public String getAppname()
   {
      return appname;
   }

   public String getLogger()
   {
      // Fall back on the file logger when no domain is set
      if (domain == null || domain.equals("")) return "file";

      // Any non-empty domain selects websocket, even one of only spaces; port and tls are not
      // checked here.
      return "websocket";
   }

   public String getApiKey()
   {
      return apiKey;
   }

   public String getDomain()
   {
      return domain;
   }

   public String getPort()
   {
      return port;
   }

   public boolean isTls()
   {
      return isTls;
   }

   public String getProjectId()
   {
      return projectId;
   }

   /**
    * Returns the stored array itself, or null when sensitiveSalt is unset.
    */
   public byte[] getSensitiveSalt()
   {
      return sensitiveSalt;
   }

   /**
    * Byte limit for a trace, with 0 meaning no limit.
    */
   public long maxTraceSizeBytes()
   {
      if (unlimitedTraceSize)
      {
         // 0 stands for no size limit.
         return 0;
      }
      else
      {
         // With the default 4096 this gives 4096 * 1,048,576 = 4,294,967,296 bytes.
         return maxTraceSizeMb * MB;
      }

   }

   boolean excludeBuiltins()
   {
      return excludeBuiltins;
   }
}
