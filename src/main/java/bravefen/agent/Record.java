/*
 * Captures one intercepted API call (its names, arguments keyed by name, stack trace, return value
 * or exception, and creation time) and turns it into JSON through the nested TypeAdapter. When the
 * config is anonymous, the constructor matches the call's signature string and swaps selected byte
 * or char array arguments, and for some calls the return value, for maps that hold only their
 * length. The constructor runs before the call returns, so setReturnValue fixes up a hidden return
 * value later. getReturnValue and the serializer both read through that hiding, so the raw value
 * is reported only when nothing was hidden.
 */
package bravefen.agent;

import com.bravefen.shadow.com.google.gson.JsonElement;
import com.bravefen.shadow.com.google.gson.JsonObject;
import com.bravefen.shadow.com.google.gson.JsonSerializationContext;
import com.bravefen.shadow.com.google.gson.JsonSerializer;

import bravefen.agent.adapter.aws.AwsKmsClientCallSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Record
{
    private final Config config;
    /**
     * Set only by anonymizeReturnValue; once it is true, every later setReturnValue refreshes
     * anonymizedReturnValue.
     */
    private boolean returnValueIsHidden = false;
    private Map<String, Object> anonymizedReturnValue;

    protected String apiName;
    protected String className;
    protected String methodName;
    protected String methodType;
    protected Map<String, Object> arguments;
    protected StackTraceElement[] trace;
    protected Object returnValue;
    protected Object exception;
    protected Object timestamp;

    /**
     * Builds {"call": {...}, "command": apiName}; the call object holds the class, method, method
     * type, arguments, trace, a returnValue wrapper, the thread id and the timestamp.
     */
    public static class TypeAdapter implements JsonSerializer<Record>
    {
        @Override
        public JsonElement serialize(Record src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject call = new JsonObject();

            call.add("className", context.serialize(src.className));
            call.add("methodName", context.serialize(src.methodName));
            call.add("methodType", context.serialize(src.methodType));

            JsonElement argsJson;
            JsonElement returnValueJson;

            // This is an exact class-name match, so subclasses and other KMS classes take the
            // default branch.
            if (src.className.equals("com.amazonaws.services.kms.AWSKMSClient")) {
                // We need to use special serializers for AWSKMSClient arguments
                // and return values.
                Object client = src.arguments.get("0");
                // The argument named "0" is taken as the client instance for the KMS serializer.
                AwsKmsClientCallSerializer awsKmsClientCallSerializer = new AwsKmsClientCallSerializer(client, context);

                argsJson = awsKmsClientCallSerializer.serializeArgs(src.arguments);
                // getReturnValue is used rather than the field, so a hidden return value is
                // serialized as its {"length": n} map.
                returnValueJson = awsKmsClientCallSerializer.serializeReturnValue(src.getReturnValue());
            } else {
                // We just use the default serializers if we can't detect that
                // the arguments are for an AWSKMSClient.
                argsJson = context.serialize(src.arguments);
                returnValueJson = context.serialize(src.getReturnValue());
            }

            call.add("arguments", argsJson);
            call.add("trace", context.serialize(src.trace));

            JsonObject returnValue = new JsonObject();
            // A non-null exception wins: the result is {"Error": exception} and the computed
            // returnValueJson is dropped; otherwise the result is {"Ok": value}.
            if (src.exception == null)
                returnValue.add("Ok", returnValueJson);
            else
                returnValue.add("Error", context.serialize(src.exception));
            call.add("returnValue", returnValue);

            // Read from the thread running this serializer at serialization time; the Record
            // itself stores no thread id.
            long threadId = Thread.currentThread().getId();
            call.add("threadId", context.serialize(threadId));
            call.add("timestamp", context.serialize(src.timestamp));
            JsonObject obj = new JsonObject();
            obj.add("call", call);
            obj.addProperty("command", src.commandName());
            return obj;
        }
    }

    /**
     * argumentNames and arguments are paired by index over argumentNames.length, so arguments must
     * be at least that long, and a repeated name keeps the later value. The anonymizing helpers
     * look names up as decimal index strings, so argument 1 is found under "1".
     */
    public Record(Config config, String apiName, String className, String methodName,
                  String methodType, String[] argumentNames, Object[] arguments, StackTraceElement[] trace)
    {
        this.config = config;
        this.apiName = apiName;
        this.className = className;
        this.methodName = methodName;
        this.methodType  = methodType;

        // Taken at construction, before any return value or exception is set.
        timestamp = new Date();
        this.arguments = new HashMap<>();
        for (int i = 0; i < argumentNames.length; ++i)
        {
            this.arguments.put(argumentNames[i], arguments[i]);
        }
        anonymizedReturnValue = new HashMap<>();
        this.trace = trace;

        if (this.config.isAnonymous()) {
            // Cases are keyed by the full apiName signature, and any signature not listed keeps
            // every argument and the return value as recorded. For example,
            // "javax.crypto.Cipher.doFinal([BII[B)I" replaces arguments "1" and "4" with length
            // maps and leaves the int result visible.
            switch (this.apiName) {
                case "javax.crypto.Cipher.doFinal()[B":
                    // returnValue is still null here, so the stored length starts at 0 until
                    // setReturnValue supplies the real result.
                    anonymizeReturnValue();
                    break;
                case "javax.crypto.Cipher.doFinal([BII)[B":
                case "javax.crypto.Cipher.doFinal([B)[B":
                    anonymizeArgumentValue(1);
                    anonymizeReturnValue();
                    break;
                case "javax.crypto.Mac.update([BII)V":
                case "javax.crypto.Mac.update([B)V":
                case "java.security.Signature.update([BII)V":
                case "java.security.Signature.update([B)V":
                case "javax.crypto.Mac.doFinal([B)[B":
                case "javax.crypto.Cipher.doFinal([BI)I":
                    anonymizeArgumentValue(1);
                    break;
                case "javax.crypto.Cipher.doFinal([BII[B)I":
                case "javax.crypto.Cipher.doFinal([BII[BI)I":
                    anonymizeArgumentValue(1);
                    anonymizeArgumentValue(4);
                    break;
                case "javax.crypto.Mac.update(B)V":
                case "java.security.Signature.update(B)V":
                    anonymizeByteArgument(1);
                    break;
                case "java.security.KeyStore.getKey(Ljava/lang/String;[C)Ljava/security/Key;":
                case "java.security.KeyStore.load(Ljava/io/InputStream;[C)V":
                case "java.security.KeyStore.store(Ljava/io/OutputStream;[C)V":
                    anonymizeArgumentValue(2);
                    break;
                case "java.security.KeyStore.setKeyEntry(Ljava/lang/String;Ljava/security/Key;[C[Ljava/security/cert/Certificate;)V":
                    anonymizeArgumentValue(3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only an exact byte[] or char[] reports its element count, so a 16-byte array gives 16; null
     * and every other type, such as a String, give 0.
     */
    private int sensitiveValueLength(Object original) {
        if (original == null)
            return 0;
        if (original.getClass() == char[].class)
            return ((char[]) original).length;
        if (original.getClass() == byte[].class)
            return ((byte[]) original).length;
        return 0;
    }

    /**
     * If no argument has that name, the map is left unchanged. Otherwise the value is replaced in
     * place by {"length": n}, so the original array can no longer be reached from this record.
     */
    private void anonymizeArgumentValue(int argumentId) {
        String argumentIdString = Integer.toString(argumentId);
        if (arguments.containsKey(argumentIdString)) {
            Object argValue = this.arguments.get(argumentIdString);
            HashMap<String, Integer> nonsensitive = new HashMap<>();
            nonsensitive.put("length", sensitiveValueLength(argValue));
            arguments.put(argumentIdString, nonsensitive);
        }
    }

    private void anonymizeReturnValue() {
        this.returnValueIsHidden = true;
        anonymizedReturnValue.put("length", sensitiveValueLength(returnValue));
    }

    /**
     * Used for single-byte update calls, whose value is not an array; the reported length is the
     * fixed 8 and is not computed from the value.
     */
    private void anonymizeByteArgument(int argumentId) {
        String argumentIdString = Integer.toString(argumentId);
        if (arguments.containsKey(argumentIdString)) {
            HashMap<String, Integer> nonsensitive = new HashMap<>();
            nonsensitive.put("length", 8);
            arguments.put(argumentIdString, nonsensitive);
        }
    }

    public String commandName()
    {
        return this.apiName;
    }

    public void setReturnValue(Object returnValue)
    {
        this.returnValue = returnValue;
        // The hidden return value only exposes the length of the real one
        if (returnValueIsHidden)
            anonymizedReturnValue.put("length", sensitiveValueLength(returnValue));
    }

    public void setException(Throwable throwable)
    {
        this.exception  = throwable;
    }

    public String getClassName()
    {
        return this.className;
    }

    public StackTraceElement[] getTrace()
    {
        return this.trace;
    }

    /**
     * The anonymous setting and the hidden flag must both hold; only then is the {"length": n} map
     * returned instead of the raw result.
     */
    public Object getReturnValue()
    {
        if (config.isAnonymous() && returnValueIsHidden) {
            return anonymizedReturnValue;
        } else {
            return returnValue;
        }
    }
}
