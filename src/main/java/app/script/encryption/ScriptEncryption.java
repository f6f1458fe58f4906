/*
 * Holds a fixed five-byte header constant and the two kinds of script encryption.
 */
package app.script.encryption;

public final class ScriptEncryption {
    public static final byte[] header = new byte[] {
        (byte)0x77, (byte)0x01, (byte)0x17, (byte)0x7f, (byte)0x12
    };
    public static enum EncryptionType {
        ENCRYPTED_SOURCE, ENCRYPTED_SNAPSHOT,
    }
}
