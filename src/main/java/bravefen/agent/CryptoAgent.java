package bravefen.agent;

import com.bravefen.shadow.com.google.gson.Gson;

import bravefen.agent.filter.RecordFilter;
import bravefen.agent.filter.StackTraceBlackListFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLServerSocket;

/**
 * java.lang.instrument agent entry point. Sets up class instrumentation and trace logging.
 */
public class CryptoAgent {
    /**
     * Classes whose "update" tracing is dropped when ignoreUpdate is set. Each must be a key of
     * baseTransformFilter, or removeUpdate dereferences a null list.
     */
    private static final List<String> CLASSES_WITH_UPDATE = new ArrayList<>(Arrays.asList(
            "java.security.MessageDigest",
            "java.security.Signature",
            "javax.crypto.Cipher",
            "javax.crypto.Mac"
    ));
    private final Config config;
    /**
     * If true, the class has the ability to retransform classes after being registered.
     */
    protected boolean canRetransform;
    /**
     * Properties for the agent.
     */
    protected Properties properties;

    /**
     * Eight fresh random bytes, so each run without a configured salt hashes the same value
     * differently.
     */
    private static byte[] generateSalt() {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    private static Config configFromProperties(Properties properties) {
        byte[] salt = properties.getSensitiveSalt();
        if (salt == null) {
            salt = generateSalt();
        }
        // The anonymous flag always comes from Build, never from the properties.
        return new Config(Build.isAnonymous(), salt);
    }

    public CryptoAgent(boolean canRetransform, Properties properties) {
        this(configFromProperties(properties), properties, canRetransform);
    }

    public CryptoAgent(Config config, boolean canRetransform) {
        this(config, Properties.fromSystemProperties(), canRetransform);
    }

    public CryptoAgent(Config config, Properties properties, boolean canRetransform) {
        this.properties = properties;
        this.canRetransform = canRetransform;
        this.config = config;
    }

    /**
     * Base implementation, used when creating a CryptoTransformer to decide what methods on which classes
     * will be instrumented.
     *
     * @return Base class map to be instrumented by CryptoTransformer
     */
    Map<String, List<String>> baseTransformFilter() {
        // Keys are root class names and values are the method names to instrument. Each list is
        // wrapped in an ArrayList because removeUpdate removes from it; a bare Arrays.asList would
        // throw on remove.
        HashMap<String, List<String>> map = new HashMap<>();

        // Crypto objects
        map.put("java.security.KeyPairGenerator", new ArrayList<>(Arrays.asList("genKeyPair", "generateKeyPair", "initialize")));
        map.put("java.security.KeyStore", new ArrayList<>(Arrays.asList("getCertificate", "getCertificateChain", "getEntry", "getKey", "load", "setCertificateEntry", "setEntry", "setKeyEntry", "store")));
        map.put("java.security.MessageDigest", new ArrayList<>(Arrays.asList("digest", "reset", "update")));
        map.put("java.security.Signature", new ArrayList<>(Arrays.asList("initSign", "initVerify", "sign", "update", "verify")));
        map.put("javax.crypto.Cipher", new ArrayList<>(Arrays.asList("doFinal", "init", "unwrap", "update", "updateAAD", "wrap")));
        map.put("javax.crypto.KeyAgreement", new ArrayList<>(Arrays.asList("doPhase", "generateSecret", "init")));
        map.put("javax.crypto.KeyGenerator", new ArrayList<>(Arrays.asList("init", "generateKey")));
        map.put("javax.crypto.Mac", new ArrayList<>(Arrays.asList("doFinal", "init", "reset", "update")));
        map.put("javax.crypto.SecretKeyFactory", new ArrayList<>(Arrays.asList("generateSecret")));
        map.put("javax.net.ssl.SSLServerSocket", new ArrayList<>(Arrays.asList("accept")));

        // AWS KMS
        map.put("com.amazonaws.services.kms.AWSKMSClient", new ArrayList<>(Arrays.asList("decrypt", "encrypt", "generateDataKey", "sign", "verify")));

        // Azure CryptographyClient
        map.put("com.azure.security.keyvault.keys.cryptography.CryptographyClient", new ArrayList<>(Arrays.asList("decrypt", "encrypt", "sign", "unwrapKey", "verify", "wrapKey")));

        return map;
    }

    /**
     * Default implementation, used when creating a CryptoTransformer to decide during which methods on
     * which classes tracing is turned off.
     *
     * @return Class map of the methods during which the CryptoTransformer turns tracing off
     */
    Map<String, Set<String>> defaultTurnOffTracingMethods() {
        // Maps a class to the methods during which tracing is turned off. This includes the
        // agent's own serializers and sensitive-value hashing.
        HashMap<String, Set<String>> map = new HashMap<>();

        // Key derivation in SunJCE PKCS12 PBE implementation
        map.put("com.sun.crypto.provider.PKCS12PBECipherCore", new HashSet<>(Arrays.asList("derive")));

        // Internal key derivation in SunJCE PBE implementations
        map.put("com.sun.crypto.provider.PBECipherCore", new HashSet<>(Arrays.asList("deriveCipherKey")));
        map.put("com.sun.crypto.provider.PBES1Core", new HashSet<>(Arrays.asList("deriveCipherKey")));

        // Internal deriveKey in SunJCE PBKDF2 implementation
        map.put("com.sun.crypto.provider.PBKDF2KeyImpl", new HashSet<>(Arrays.asList("deriveKey")));

        // AWS KMS SdkClient
        map.put("bravefen.agent.adapter.aws.AwsKmsClientCallSerializer", new HashSet<>(Arrays.asList("serializeArgs", "serializeReturnValue")));

        // Azure CryptographyClient
        map.put("bravefen.agent.adapter.azure.CryptographyClientAdapter", new HashSet<>(Arrays.asList("serialize")));

        // Sensitive value hashing
        map.put("bravefen.agent.Util", new HashSet<>(Arrays.asList("sensitiveValueHash")));

        return map;
    }

    /**
     * Default record filter.
     *
     * @return Record filter with default filter rules and messages.
     */
    RecordFilter defaultRecordFilter() {
        // Maps a class that may appear in a stack trace to the traced classes whose records the
        // filter drops when it does.
        HashMap<String, HashSet<String>> config = new HashMap<>();
        config.put("java.util.jar.JarVerifier", new HashSet<>(
                Arrays.asList("java.security.MessageDigest")
        ));
        config.put("com.bravefen.shadow.com.neovisionaries.ws.client.WebSocketThread", new HashSet<>(
                Arrays.asList("java.security.MessageDigest", "javax.crypto.Cipher")
        ));
        return new StackTraceBlackListFilter(config);
    }

    /**
     * Base implementation, used by CryptoTransformer to determin which exceptions should be caught.
     *
     * @return List of methods for which exceptions should be caught.
     */
    List<String> basePrivateExceptions() {
        // Matches by method name only, on whichever instrumented class declares it.
        return Arrays.asList("initSign", "initVerify");
    }

    /**
     * Called when loading the agent from the command line.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        Properties properties = Properties.fromSystemProperties();
        // Retransformation-capable even at startup: MessageDigest and Signature are loaded before
        // the transformer, and setupTransformer retransforms them.
        CryptoAgent agent = new CryptoAgent(true, properties);
        agent.setup(inst);
    }

    /**
     * Called at run time when contacted by a dynamically attaching VirtualMachine.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        // The attach thread has no context class loader, and javassist's default pool finds
        // classes through it.
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        Properties properties = Properties.fromSystemProperties();
        // On dynamic attach, classes are already loaded, so the transformer must be
        // retransformation-capable.
        CryptoAgent agent = new CryptoAgent(true, properties);
        agent.setup(inst);

        // Retransform crypto classes (for dynamic attach): every loaded class under a traced root,
        // the roots first, so that their subclasses find them. A failure is only printed, and
        // "Attach complete" is still printed.
        Set<String> roots = agent.baseTransformFilter().keySet();
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> clazz : inst.getAllLoadedClasses()) {
            for (Class<?> ancestor = clazz; ancestor != null; ancestor = ancestor.getSuperclass()) {
                if (roots.contains(ancestor.getName()) && inst.isModifiableClass(clazz)) {
                    classes.add(ancestor == clazz ? 0 : classes.size(), clazz);
                    break;
                }
            }
        }
        try {
            inst.retransformClasses(classes.toArray(new Class<?>[0]));
        } catch (UnmodifiableClassException exc) {
            exc.printStackTrace();
        }
        System.out.println("Attach complete");
    }

    /**
     * Set up the basic machinery for instrumenting and tracing.
     *
     * @param inst Instrumentation object passed to us be the JVM
     */
    public void setup(Instrumentation inst) {
        // The transformer is registered before the runtime has a logger.
        setupTransformer(inst);
        setupRuntime();
    }

    private String getOutFileName() {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        Random rand = new Random();
        // The name combines the current UTC time with a random number from 0 to 99999. Every call
        // yields a new name, so getOutPath and getUploadUrl never share one.
        return Util.getOutFileName(this.properties.getOutputPrefix(), now, rand.nextInt(100000), this.properties.compressOutput());
    }

    /**
     * Return the full concrete output path.
     */
    public String getOutPath() {
        String dir = this.properties.getOutputDirectory();
        return new File(dir, this.getOutFileName()).getPath();
    }

    /**
     * Ensure that the parent directories of the given path exists or create them.
     */
    public static void makeParentDirectories(String path) {
        File dir = new File(path).getParentFile();
        // Create directories. Return value is ignored if directory already
        // exists.
        dir.mkdirs();
    }

    private void setupRuntime() {
        CryptoAgentRuntime runtime = CryptoAgentRuntime.getInstance();
        // Config is set before the logger is built.
        runtime.setConfig(config);

        Gson gson = new GsonFactory(config).create();
        Serializer serializer = new Serializer(config, gson);

        try {
            RecordLogger logger;
            // Only "websocket" selects remote upload; any other value writes a local file.
            // getLogger must not return null.
            if (this.properties.getLogger().equals("websocket")) {
                logger = buildWebSocketLogger(serializer);
            } else {
                logger = buildStreamLogger(serializer);
            }
            runtime.setLogger(logger);

            if (this.properties.isTraceEnabled()) {
                runtime.enableTrace();
            }
        } catch (WebSocketLoggerException exc) {
            System.out.println("Hit error while connection to " + exc.getRemoteEndpoint());
            exc.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    private RecordLogger buildStreamLogger(Serializer serializer) throws IOException {
        String path = this.getOutPath();
        makeParentDirectories(path);
        OutputStream stream = new FileOutputStream(path);
        // The GZIP trailer is written only on close, which is why compressed output registers
        // closeOnExit below.
        if (this.properties.compressOutput()) stream = new GZIPOutputStream(stream);

        // The filter stays null unless builtins are excluded.
        RecordFilter recordFilter = null;
        if (this.properties.excludeBuiltins()) {
            recordFilter = defaultRecordFilter();
        }

        String appname = this.properties.getAppname();
        long maxTraceSizeBytes = this.properties.maxTraceSizeBytes();
        RecordLogger logger = new StreamLogger(serializer, stream, recordFilter, appname, maxTraceSizeBytes);

        // Only compressed streams are closed on exit here; a plain file stream is not.
        if (this.properties.compressOutput()) logger.closeOnExit();

        return logger;
    }

    /**
     * Return the websocket url given properties.
     */
    String getUploadUrl() {
        String domain = this.properties.getDomain();
        String protocol;
        if (this.properties.isTls()) {
            protocol = "wss";
        } else {
            protocol = "ws";
        }
        String port = this.properties.getPort();
        String projectId = this.properties.getProjectId();
        String traceFile = this.getOutFileName();

        // The file name is built before this check. The IllegalArgumentException is not caught by
        // setupRuntime, so it propagates out of setup.
        if (projectId == null) {
            throw new IllegalArgumentException("bravefen.agent.projectId must not be null if the streaming logger is to be used");
        }

        String remoteEndpoint;
        // A null or empty port omits the colon and port.
        if (port == null || port.equals("")) {
            remoteEndpoint = domain;
        } else {
            remoteEndpoint = domain + ":" + port;
        }
        return protocol + "://" + remoteEndpoint + "/upload/" + projectId + "/" + traceFile;
    }

    private RecordLogger buildWebSocketLogger(Serializer serializer) throws WebSocketLoggerException {
        RecordFilter recordFilter = null;
        if (this.properties.excludeBuiltins()) {
            recordFilter = defaultRecordFilter();
        }

        String appname = this.properties.getAppname();
        String apiKey = this.properties.getApiKey();
        String uploadUrl = this.getUploadUrl();

        RecordLogger logger = new WebSocketLogger(
                serializer,
                recordFilter,
                appname,
                uploadUrl,
                apiKey
        );

        // Unlike the stream logger, the websocket logger is always closed on exit.
        logger.closeOnExit();
        return logger;
    }

    /**
     * Remove update methods for specified classes.
     */
    static void removeUpdate(Map<String, List<String>> classMap, List<String> classesWithUpdate) {
        // Every listed class must be a key of classMap. remove drops only the first "update" entry
        // in each list.
        for (String clazz : classesWithUpdate) {
            List<String> tracedMethods = classMap.get(clazz);
            tracedMethods.remove("update");
        }
    }

    /**
     * Retransform crypto classes (for regular attach)
     */
    private void retransformClasses(Instrumentation instrumentation) {
        try {
            // The Delegate classes are looked up by name. If either is missing, the exception
            // comes before the call, so none of these classes is retransformed.
            Class<?>[] classes = new Class<?>[]{
                    MessageDigest.class,
                    Signature.class,
                    Class.forName("java.security.MessageDigest$Delegate"),
                    Class.forName("java.security.Signature$Delegate"),
                    SSLServerSocket.class
            };
            instrumentation.retransformClasses(classes);
        } catch (ClassNotFoundException | UnsupportedOperationException | UnmodifiableClassException e) {
            e.printStackTrace();
        }
    }

    private void setupTransformer(Instrumentation inst) {
        // removeUpdate edits this map in place before the transformer receives it.
        Map<String, List<String>> rootClassNames = this.baseTransformFilter();
        if (this.properties.ignoreUpdate()) removeUpdate(rootClassNames, CLASSES_WITH_UPDATE);
        Map<String, Set<String>> turnOffTracingMethods = null;
        // Stays null unless builtins are excluded.
        if (this.properties.excludeBuiltins()) turnOffTracingMethods = this.defaultTurnOffTracingMethods();
        List<String> privateExceptions = this.basePrivateExceptions();

        ClassFileTransformer classFileTransformer = new CryptoTransformer(rootClassNames, turnOffTracingMethods, privateExceptions);
        // The transformer is added before retransforming, so the retransformed classes pass
        // through it.
        inst.addTransformer(classFileTransformer, this.canRetransform);
        retransformClasses(inst);
    }
}
