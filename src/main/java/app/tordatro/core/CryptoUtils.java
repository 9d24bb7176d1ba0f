/*
 * Encrypts request text into a URL-safe string and computes MD5 hex digests. encrypt takes its
 * password from the 'cnkey' preference in dev mode and from KeyMaterial otherwise. It derives an
 * AES key from that password with PBKDF2 and a random salt, prefixes the UTF-8 text with a second
 * PBKDF2 output, and encrypts with AES/CFB under a random IV. The IV, salt and ciphertext are then
 * encoded together. Any exception is logged and yields an empty string.
 */
package app.tordatro.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.session.DiagnosticLog;

import de.dorsatro.tordatro.TordaTroApplication;
import de.dorsatro.tordatro.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {
    /**
     * PBKDF2-HMAC-SHA1 with 1000 iterations and a 128-bit output gives a 16-byte AES key; the same
     * password and salt always give the same key.
     */
    private static SecretKey deriveKey(
            String password,
            byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        final int derivationIterations = 1000;
        final int outputKeyLength = 128;
        PBEKeySpec keySpec = new PBEKeySpec(
                password.toCharArray(),
                salt,
                derivationIterations,
                outputKeyLength);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        byte[] keyData = secretKeyFactory.generateSecret(keySpec).getEncoded();
        return new SecretKeySpec(keyData, "AES");
    }

    private static byte[] toBytes(String text) {
        // Uses the platform default charset.
        return text.getBytes();
    }

    /**
     * Base64-encodes the bytes and replaces characters that are unsafe in URLs.
     *
     * @return string
     */
    private static String encodeUrlSafe(byte[] bytes) {
        // Flag 0 is Base64.DEFAULT, which wraps lines, so newlines are dropped before the
        // character swaps.
        return Base64.encodeToString(bytes, 0).replace("\n", "").replace("+", "-").replace("=", "_").replace("/", "~");
    }

    public static String encrypt(String text) {

        try {
            String password;
            final Context context = TordaTroApplication.getAppContext();
            if (context.getResources().getBoolean(R.bool.isDevMode)) {
                SharedPreferences prefs = context.getSharedPreferences("tordaTro", Context.MODE_PRIVATE);
                String urlKey = prefs.getString("cnkey", "");
                // With no key set, encrypt returns an empty string and encrypts nothing.
                if (toBytes(urlKey).length <= 0) {
                    DiagnosticLog.warnWithDetail("CustomCrypto", "Key was not set in custom crypto class!");
                    //don't return Keybytes if user didnt enter a key
                    return "";
                }
                password = new String(toBytes(urlKey));

            } else {
                 password = new String(KeyMaterial.getKeyBytes());
            }

            byte[] plainText = text.getBytes("utf-8");

            SecureRandom random = new SecureRandom();

            // A fresh salt on each call gives each result its own AES key.
            byte[] salt = new byte[16];
            random.nextBytes(salt);

            SecretKey secretKey = deriveKey(password, salt);

            // Uses the plaintext as salt; the 16-byte result goes before the text, so a 10-byte
            // text becomes 26 bytes to encrypt.
            Key iv = deriveKey(password, plainText);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(iv.getEncoded());
            baos.write(plainText);

            plainText = baos.toByteArray();

            // CFB with no padding keeps the ciphertext as long as its input.
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");

            byte[] initialisationVector = new byte[cipher.getBlockSize()];
            random.nextBytes(initialisationVector);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(initialisationVector));

            byte[] encryptedText = cipher.doFinal(plainText);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Layout is a 16-byte IV, a 16-byte salt, then the ciphertext; the 10-byte example
            // gives 58 bytes, which encode to 80 characters.
            output.write(initialisationVector);
            output.write(salt);
            output.write(encryptedText);
            return encodeUrlSafe(output.toByteArray());

        } catch (Exception ex) {
            ex.printStackTrace();
            DiagnosticLog.error("Error in CustomCrypto encryption: " + ex);
        }

        return "";
    }

    /**
     * Computes the MD5 hash of an input string and returns it as an upper-case hex string.
     *
     * @param string The input string to compute the MD5 hash for.
     * @return 32 character hex string, or null on failure
     */
    public static String md5Hex(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(string.getBytes("UTF-8"));

            // Sign 1 keeps the value positive, and %032X restores the leading zeros BigInteger
            // drops, so a digest starting with byte 0x0A yields '0A…'.
            return String.format("%1$032X", new BigInteger(1, digest.digest()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null input also ends here, through the caught NullPointerException.
        return null;
    }
}
