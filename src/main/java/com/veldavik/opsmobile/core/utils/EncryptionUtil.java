/*
 * Encodes request parameters for the server in a hybrid scheme. The parameters become UTF-8
 * Base64, are encrypted with RC4 under a fresh random 21-character key, and that key is
 * RSA-encrypted with the embedded PEM public key and placed in front of the result. Helpers parse
 * PEM text into a PublicKey, build random strings from a SecureRandom, and hex-encode a message
 * digest.
 */
package com.veldavik.opsmobile.core.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;

public class EncryptionUtil {

    public static final String LOG_TAG = PLog.makeLogTag(EncryptionUtil.class);

    // Test key: its private half is stubs/server/test_rsa_private.pem, used by the stand-in server.
    private static String publicKey = "-----BEGIN PUBLIC KEY-----\n"
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4FrFrATceFDB+PBGcmJ0\n"
            + "u6GEtGPa+ZWYwfsSrKFiKhVs6uOhkGNsviGAQAS4ytvVLI4tk2bDo0oyAdxPJdwM\n"
            + "8IkX7yioQ9ydIowXoBc/dxzYO0bNf55EkDvloEqcwQm02YtekUn2863VsZYE+QII\n"
            + "5qKHaThA2oJrhnzjwe3yRJjtMCec56D0d4nmeg62kCX5QB0YQdxIDWDOsCRufev4\n"
            + "vjzSbYHn4kAXTMXGLsSOo+FxEoqrE2A/sbbIcWs2KENvvO7UQZBEd8SDkh8t5T50\n"
            + "Yawmql1i5DprOLj5EWS7Luc+fgnkThpLbZnagi6XGbkFDv7qK5AIGEvkBW1Xq/9E\n"
            + "YQIDAQAB\n"
            + "-----END PUBLIC KEY-----";

    /**
     * Length of the random RC4 key generated per call; its characters come from RandomString's
     * 62-symbol alphabet.
     */
    private static final int randomLengthSalt = 21;

    public static String encryptParams(String params){
        return encryptParams(params, false);
    }

    /**
     * Output layout is the RSA part followed directly by the RC4 part, with no separator. With
     * appendResponseTime, the milliseconds spent encrypting are prepended as decimal digits, e.g.
     * 3 ms gives "3" followed by the output. If UTF-8 encoding fails, an empty string is encrypted
     * instead.
     */
    public static String encryptParams(String params, boolean appendResponseTime){
        Long start = new Date().getTime();

        String encryptedParams = "";
        try {
            byte[] byteArray = params.getBytes("UTF-8");
            // Flag 0 is Base64.DEFAULT, which wraps lines with newlines; those newlines become
            // part of the RC4 input.
            encryptedParams = Base64.encodeToString(byteArray, 0);
        } catch (UnsupportedEncodingException e) {
            PLog.e(LOG_TAG, e);
        }
        String addedkey = RandomString.getRandomString(randomLengthSalt);

        //RC4 the params with the random key, then prepend the RSA encrypted key
        encryptedParams = RC4(addedkey, encryptedParams);
        encryptedParams = RSAEncrypt(addedkey) + encryptedParams;

        long end = new Date().getTime();
        Long total = end - start;
        if(appendResponseTime) {
            encryptedParams = total + "" + encryptedParams;
        }
        return encryptedParams;
    }

    public static String RSAEncrypt(String plain) {
        return RSAEncrypt(plain, publicKey);
    }

    /**
     * Encrypts the string's bytes in the platform default charset with RSA PKCS#1 v1.5 padding and
     * returns unwrapped Base64 (flag 2 is NO_WRAP). Any failure, such as a malformed key, is
     * logged and gives null.
     */
    public static String RSAEncrypt(String plain, String pk) {
        try {
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, getPublicKeyFromPemFormat(pk));
            byte[] rsa = rsaCipher.doFinal(plain.getBytes());
            return Base64.encodeToString(rsa, 2);
        } catch(Exception e){
            PLog.e(LOG_TAG, e);
        }
        return null;
    }

    //RC4 stream cipher, the result is Base64 encoded
    private static String RC4(String key, String str) {
        // Key scheduling starts with s as the identity permutation 0..255 and k filled by
        // repeating the key's characters, e.g. with a 21-character key slot 21 takes key character
        // 0 again.
        int s[] = new int[256];
        int i = 0;
        int j = 0;
        int temp = 0;
        int k[] = new int[256];
        int cipherBy = 0;
        char cipherChar;
        String cipher = "";

        for (i = 0; i < 256; i++) {
            s[i] = i;
            k[i] = key.charAt(i % key.length());
        }

        // Each step swaps s[i] with s[j], where j accumulates s[i] and k[i] mod 256, mixing the
        // key into the permutation.
        for (i = 0; i < 256; i++) {
            j = (j + s[i] + k[i]) % 256;
            temp = s[i];
            s[i] = s[j];
            s[j] = temp;
        }

        i = 0;
        j = 0;
        // Each input character is XORed with the next keystream byte; with Base64 ASCII input from
        // encryptParams every result stays below 256.
        for (int y = 0; y < str.length(); y++) {
            i = i + 1;
            i %= 256;
            j = (j + s[i]) % 256;
            temp = s[i];
            s[i] = s[j];
            s[j] = temp;
            cipherBy = str.charAt(y) ^ s[(s[i] + s[j]) % 256];
            cipherChar = (char) cipherBy;
            cipher += Character.toString(cipherChar);
        }
        // getBytes() uses Android's default UTF-8 charset, so result characters from 128 to 255
        // become two bytes each before Base64.
        String b64 = Base64.encodeToString(cipher.getBytes(), Base64.DEFAULT);
        return b64;
    }


    /**
     * Collects the trimmed body lines up to the END PUBLIC KEY line, then Base64-decodes them as
     * an X.509 SubjectPublicKeyInfo for RSA.
     */
    private static PublicKey getPublicKeyFromPemFormat(String publicKey) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        //change string to stream
        BufferedReader publicReader = new BufferedReader(
                new InputStreamReader(
                        new ByteArrayInputStream(publicKey.getBytes("UTF-8"))));

        String line = "";
        StringBuffer keyBuffer = new StringBuffer();

        //remove header
        while ((line = publicReader.readLine()) != null) {
            if (line.indexOf("") != -1) {
                break;
            }
        }
        //read up to the footer
        while ((line = publicReader.readLine()) != null) {

            if (line.indexOf("-----END PUBLIC KEY") != -1) {
                break;
            }

            //put key body in buffer
            keyBuffer.append(line.trim());

        }

        // line is null only when input ran out before the footer line was seen.
        if (line == null) {
            throw new IOException("PUBLIC KEY not found");
        }

        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(keyBuffer.toString(), Base64.DEFAULT)));

        return key;
    }


    /**
     * Returns an empty string when the digest algorithm is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps a signed byte to 0..255 before hex conversion, e.g. -1
                // becomes ff.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * Draws from 62 letters and digits using one static SecureRandom shared by all callers.
     */
    public static class RandomString {
        private static final String symbols="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private static final Random random = new SecureRandom();

        public static String getRandomString(int length){
            String result = "";
            for(int i =0; i<length; i++){
                result += symbols.charAt(random.nextInt(symbols.length()));
            }
            return result;
        }
    }
}
