// Stand-in server of the app for local runs and tests (not part of the app): the server side of
// the app's ciphers (CryptoUtils, PasswordCipher), tokens and placeholder images.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javax.imageio.ImageIO;

final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() { }

    private static byte[] pbkdf2(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    /**
     * Reverses CryptoUtils.encrypt: undoes the character mapping and base64, splits iv|salt|ct,
     * decrypts with AES/CFB and the PBKDF2 key, and checks the 16 leading bytes against the
     * PBKDF2 value of the plain text. Returns the plain text, or null when no key fits.
     */
    static String decryptArguments(String encoded, String... passwords) {
        byte[] all;
        try {
            all = Base64.getDecoder().decode(encoded.replace('-', '+').replace('_', '=').replace('~', '/'));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (all.length < 48) {
            return null;
        }
        for (String password : passwords) {
            if (password == null || password.isEmpty()) {
                continue;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbkdf2(password, Arrays.copyOfRange(all, 16, 32)), "AES"),
                        new IvParameterSpec(Arrays.copyOfRange(all, 0, 16)));
                byte[] plain = cipher.doFinal(all, 32, all.length - 32);
                byte[] text = Arrays.copyOfRange(plain, 16, plain.length);
                if (Arrays.equals(Arrays.copyOfRange(plain, 0, 16), pbkdf2(password, text))) {
                    return new String(text, StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                // this key does not fit; try the next
            }
        }
        return null;
    }

    /** As CryptoUtils.md5Hex: MD5 of the first length() bytes of the UTF-8 text, upper-case hex. */
    static String md5Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(StandardCharsets.UTF_8), 0, s.length());
            return String.format("%1$032X", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses PasswordCipher(password).encrypt: Base64 URL_SAFE (wrapped), PBEWithMD5AndDES, salt 01..08, 19 rounds. */
    static String decryptPassword(String encoded, String password) {
        try {
            byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(password.toCharArray())),
                    new PBEParameterSpec(salt, 19));
            return new String(cipher.doFinal(Base64.getUrlDecoder().decode(encoded.replaceAll("\\s", ""))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return base64Url(b);
    }

    /** A random 15-digit session id. */
    static String sessionId() {
        return Long.toString(100000000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 900000000000000L);
    }

    static String base64Url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String sha256Base64Url(String s) throws Exception {
        return base64Url(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII)));
    }

    /** A JWT signed with HS256 over the secret. */
    static String jwt(String claimsJson, String secret) throws Exception {
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claimsJson.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return unsigned + "." + base64Url(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The claims JSON of a JWT, or "" when it is not one. */
    static String jwtClaims(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        try {
            return parts.length < 2 ? "" : new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** A small PNG of one solid colour (hex RRGGBB). */
    static byte[] png(String hexColour) throws IOException {
        BufferedImage image = new BufferedImage(86, 54, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(hexColour, 16);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
