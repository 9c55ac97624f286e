/*
 * Turns a password into a salted PBKDF2-HMAC-SHA1 string of the form iterations:saltHex:hashHex,
 * and checks later attempts against that string. hash draws a fresh 16-byte salt on each call,
 * derives a 64-byte key over 1000 iterations and hex-encodes both parts. verify splits the stored
 * string, re-derives a key with the same salt, iteration count and length, and compares the two
 * byte arrays. toHex and fromHex are the paired encoders that keep the stored format
 * round-trippable.
 */
package com.jalbevio.dnotes.utils.crypto;

import com.jalbevio.dnotes.utils.Logger;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHasher {
    private static final String tag = "a";

    public static String hash(String password) {
        char[] chars = password.toCharArray();
        try {
            byte[] salt = generateSalt();
            // 64 * 8 is the key length in bits, which gives a 64-byte hash, or 128 hex characters.
            PBEKeySpec spec = new PBEKeySpec(chars, salt, 1000, 64 * 8);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] hash = skf.generateSecret(spec).getEncoded();
            Logger.debug(tag, "Password successfully hashed");
            // The iteration count is written first so that verify reads it back instead of
            // assuming 1000.
            return 1000 + ":" + toHex(salt) + ":" + toHex(hash);
        } catch (Exception e) {
            Logger.error(tag, "Exception generating hashed password", e);
        }
        return password;
    }

    private static String toHex(byte[] array) {
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        // BigInteger drops leading zero bytes, so the hex is left-padded to exactly two characters
        // per byte; e.g. bytes {0x00, 0x0a} give "a", the padding is 3, and the result is "000a".
        int paddingLength = (array.length * 2) - hex.length();
        if(paddingLength > 0) {
            return String.format("%0" + paddingLength + "d", 0) + hex;
        } else{
            return hex;
        }
    }

    public static boolean verify(String attemptedPassword, String storedPassword){
        String[] parts = storedPassword.split(":");
        byte[] salt;
        byte[] hash;
        try {
            int iterations = Integer.parseInt(parts[0]);
            salt = fromHex(parts[1]);
            hash = fromHex(parts[2]);
            // Deriving with hash.length * 8 bits makes the test hash the same size as the stored
            // one.
            PBEKeySpec spec = new PBEKeySpec(attemptedPassword.toCharArray(), salt, iterations, hash.length * 8);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] testHash = skf.generateSecret(spec).getEncoded();

            // The loop does not stop at the first mismatch; diff stays zero only when the lengths
            // and every compared byte are equal.
            int diff = hash.length ^ testHash.length;
            for(int i = 0; i < hash.length && i < testHash.length; i++)
            {
                diff |= hash[i] ^ testHash[i];
            }
            return diff == 0;
        } catch(Exception e) {
            return attemptedPassword.equals(storedPassword);
        }
    }

    // Generates 16 bytes of random data.
    private static byte[] generateSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return salt;
    }

    // Decodes a hex string to a byte array
    private static byte[] fromHex(String hex)
    {
        // Each pair of hex digits becomes one byte; the integer division ignores an odd trailing
        // digit.
        byte[] bytes = new byte[hex.length()/2];
        for(int i = 0; i<bytes.length ;i++)
        {
            // Parsing as an int and then casting to byte maps values above 127 to negative bytes
            // (e.g. "ff" becomes -1), which matches toHex's unsigned reading.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
