package bravefen.agent;

/**
 * Package-private static class allowing to manually configure the version and anonymous configuration of the build.
 */
class Build {
    /**
     * @return Returns the version specified in the JAR manifest if present, null otherwise.
     */
    static String getVersion() {
        // Returns null when the manifest has no Implementation-Version entry.
        return Build.class.getPackage().getImplementationVersion();
    }

    /**
     * @return Anonymous configuration. If this returns true, hashes and other protective measures will be applied to sensitive data.
     */
    static Boolean isAnonymous() {
        // The value is fixed, so this always returns false. Any value other than "true" or "false"
        // would throw on every call.
        String config = "false";
        switch (config) {
            case "true":
                return true;
            case "false":
                return false;
            default:
                throw new RuntimeException(String.format("Bad anonymous configuration: %s is not \"true\" or \"false\"", config));
        }
    }
}
