/*
 * Encrypts and decrypts strings with a key derived from a password through PBEWithMD5AndDES and
 * carries the ciphertext as URL-safe Base64. The constructor derives a single key. It then sets up
 * an encrypt cipher and a decrypt cipher with the same salt and iteration count, so decrypt
 * reverses encrypt only for an instance built from the same password.
 */
package app.tordatro.core;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordCipher {

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public PasswordCipher(String password) {
        // placeholder salt
        byte[] salt = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };

        // If key derivation or cipher setup throws, the exception is only printed and the ciphers
        // stay null. Later encrypt and decrypt calls then fail inside their own catch blocks and
        // return null.
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 19);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            Key key = factory.generateSecret(pbeKeySpec);

            encryptCipher = Cipher.getInstance(key.getAlgorithm());
            decryptCipher = Cipher.getInstance(key.getAlgorithm());

            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 19);

            encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String decrypt(byte[] data) {
        try {
            // Decodes the URL-safe Base64 bytes, decrypts them and builds the String with the
            // platform default charset; any failure returns null.
            return new String(decryptCipher.doFinal(Base64.decode(data, Base64.URL_SAFE)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String encrypt(byte[] bytes) {
        try {
            return Base64.encodeToString(encryptCipher.doFinal(bytes), Base64.URL_SAFE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
