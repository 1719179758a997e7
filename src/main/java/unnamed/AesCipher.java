/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding. The key and the IV are
 * each the MD5 digest of a fixed string. encrypt turns UTF-8 bytes into Base64 text, and decrypt
 * reverses those steps. Each public call builds a new instance, so no Cipher state is shared
 * between calls.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[16]);
    private Cipher cipher;
    private Key key;
    private IvParameterSpec iv;

    /**
     * MD5 yields 16 bytes, which gives a 128-bit AES key and an IV the length of one AES block.
     */
    private AesCipher(String password, String iv) {
        this.key = new SecretKeySpec(AesCipher.digest("MD5", password), "AES");
        this.iv = new IvParameterSpec(AesCipher.digest("MD5", iv));
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String encrypt(String content) {
        AesCipher cipher = new AesCipher("AES_KEY_PLACEHOLDER", "################");
        return cipher.encryptString(content);
    }

    /**
     * Calling init before each doFinal resets the cipher. Base64.DEFAULT on Android inserts line
     * breaks and ends the text with a newline.
     */
    private String encryptBytes(byte[] content) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] output = cipher.doFinal(content);
            return new String(Base64.encode(output, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string, so the same text always gives the same key or IV.
     */
    private static byte[] digest(String algo, String content) {
        try {
            return AesCipher.digest(algo, content.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] digest(String algo, byte[] content) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algo);
            messageDigest.update(content);
            return messageDigest.digest();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Callers must handle two results: null or empty input gives an empty string, while any
     * failure gives null. Failures include bad Base64 and bad padding, which also covers text
     * encrypted with a different key.
     */
    public static String decrypt(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        String result;
        try {
            AesCipher cipher = new AesCipher("AES_KEY_PLACEHOLDER", "################");
            result = cipher.decryptString(content);
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    private String decryptBytes(byte[] content) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] output = cipher.doFinal(content);
            return new String(output, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private String encryptString(String content) {
        try {
            return encryptBytes(content.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Base64.DEFAULT decoding skips the line breaks that encryptBytes added, so the two methods
     * round-trip.
     */
    private String decryptString(String content) {
        try {
            byte[] raw = Base64.decode(content, Base64.DEFAULT);
            return decryptBytes(raw);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
