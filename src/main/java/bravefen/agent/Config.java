package bravefen.agent;

/**
 * Configuration relevant to the CryptoAgent.
 */
public class Config {
    // If true, apply hashes and other protective measures sensitive data
    private final boolean anonymous;
    // If anonymous, apply this salt to sensitive data
    private final byte[] salt;

    /**
     * Construct a config without a salt.
     *
     * @param anonymous If true, apply hashes and other protective measures to sensitive data
     */
    public Config(boolean anonymous) {
        this.anonymous = anonymous;
        // getSalt returns null for configs built this way.
        this.salt = null;
    }

    /**
     * Construct a config.
     *
     * @param anonymous If true, apply hashes and other protecting measures to sensitive data
     * @param salt      If anonymous, apply this salt to sensitive data
     */
    public Config(boolean anonymous, byte[] salt) {
        this.anonymous = anonymous;
        // The array is kept as passed, not copied, so later changes by the caller show through
        // getSalt.
        this.salt = salt;
    }

    /**
     * @return true if the agent is set to obfuscate sensitive data.
     */
    public boolean isAnonymous() {
        return this.anonymous;
    }

    /**
     * @return the stored salt.
     */
    public byte[] getSalt() {
        return this.salt;
    }
}
