/* Stand-in for the host platform's config-key decryption (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.security;

import com.dalvaza.config.security.Crypter;

/** Decrypts configuration values through the framework's Crypter. */
public class RSAConfigKey {
    public static String decryptIfEncryptedOnly(String value) {
        return Crypter.getInstance().decryptIfEncryptedOnly(value);
    }

    public static String decryptIfEncrypted(String value) {
        return decryptIfEncryptedOnly(value);
    }
}
