/*
 * Hashes a password with PBKDF2-HMAC-SHA512 over a Base64 salt, and makes new random salts, both
 * returned as Base64 text. A hash can be reproduced only by passing the same salt string again.
 * Both paths run through doCrypto, which logs checked security exceptions and rethrows them
 * unchecked.
 */
package be.dormevia.vision360.ui.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SecurePasswordStorageHelper {

    public static String getEncryptedPassword(final String password, final String salt) {
        final String algorithm = "PBKDF2WithHmacSHA512";
        // 512 bits gives 64 key bytes, which encode to an 88-character Base64 string.
        final int derivedKeyLength = 512; // for SHA512
        final int iterations = 20000;
        // The salt must be valid Base64, or the decoder throws IllegalArgumentException before any
        // hashing.
        final byte[] saltBytes = Base64.getDecoder().decode(salt);

        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), saltBytes, iterations, derivedKeyLength);

        return doCrypto(() -> {
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
            byte[] encBytes = secretKeyFactory.generateSecret(keySpec).getEncoded();

            return Base64.getEncoder().encodeToString(encBytes);
        });
    }

    public static String getNewSalt() {
        return doCrypto(() -> {
            final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // Salt generation 64 bits long
            final byte[] salt = new byte[8];
            random.nextBytes(salt);
            return Base64.getEncoder().encodeToString(salt);
        });
    }

    private static <T> T doCrypto(CryptoOperation<T> op) {
        try {
            return op.call();
        } catch (GeneralSecurityException e) {
            log.error("Unavailable crypto library", e);
            throw new RuntimeException(e);
        }
    }

    @FunctionalInterface
    private interface CryptoOperation<V> {
        V call() throws GeneralSecurityException;
    }
}
