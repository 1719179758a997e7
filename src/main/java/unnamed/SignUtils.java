/*
 * Builds request signatures and MD5 hex strings. signParams sorts the keys, joins
 * key=URL-encoded-value pairs with &, skips any sign entry and appends key= plus the app key. It
 * then returns the lowercase MD5 hex of that text. For example, {user_id:u, media_id:m} with app
 * key k is signed as md5("media_id=m&user_id=u&key=k").
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignUtils {
    private static final Random RANDOM = new SecureRandom();

    public static String md5(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(content.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte hashByte : hashBytes) {
                // OR-ing with 0x100 forces three hex digits, so substring(1, 3) gives two
                // zero-padded digits. For example, byte 0x0A becomes 0x10A, then "10a", then "0a".
                int number = (hashByte & 0xff) | 0x100;
                String str = Integer.toHexString(number);
                sb.append(str.substring(1, 3));
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the input itself is returned, not a hash.
        return content;
    }
    

    private static String hmacSha256(String content, String appKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac sha256HMAC = Mac.getInstance("HmacSHA256");
        Key secretKey = new SecretKeySpec(appKey.getBytes("UTF-8"), "HmacSHA256");
        sha256HMAC.init(secretKey);
        byte[] hashBytes = sha256HMAC.doFinal(content.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte hashByte : hashBytes) {
            int number = (hashByte & 0xff) | 0x100;
            String str = Integer.toHexString(number);
            sb.append(str.substring(1, 3));
        }
        return sb.toString().toLowerCase();
    }

    public static String signParams(Map<String, String> params, String appKey) throws Exception {
        String[] keys = params.keySet().toArray(new String[params.size()]);
        // Sorting gives a fixed order no matter how the HashMap iterates, so the same parameters
        // always give the same text.
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (!key.equals("sign")) {
                sb.append(key);
                sb.append("=");
                // A null value makes URLEncoder throw. signParams passes that exception on to its
                // caller.
                sb.append(URLEncoder.encode(params.get(key), "utf-8"));
                sb.append("&");
            }
        }
        sb.append("key=");
        sb.append(appKey);
        String signType = "MD5";
        if ("MD5".equals(signType)) {
            return md5(sb.toString()).toLowerCase();
        } else if ("HMACSHA256".equals(signType)) {
            return hmacSha256(sb.toString(), appKey);
        } else {
            throw new Exception(String.format("Invalid sign_type: %s", signType));
        }
    }

    /**
     * Uses the platform default charset, not explicit UTF-8. It pads bytes below 16 with a leading
     * zero and returns hex characters 8 to 23, which are the digest's bytes 4 through 11. On
     * failure it returns an empty string.
     */
    public static String md5Half(String plainText) {
        //定义一个字节数组
        byte[] secretBytes;
        String md5code = "";
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(plainText.getBytes());
            secretBytes = md.digest();
            StringBuffer buf = new StringBuffer("");
            for (int i = 0; i < secretBytes.length; i++) {
                int tempInt = secretBytes[i];
                if (tempInt < 0) {
                    tempInt += 256;
                }
                if (tempInt < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(tempInt));
            }
            // 取32位十六进制摘要的中间16位
            md5code = buf.toString().substring(8, 24);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5code;
    }
}
