/*
 * Encrypts outgoing text with AES-256 in CBC mode under a fresh random key and IV, both sealed
 * with an RSA public key read from XML, and decrypts replies with the key of the last request.
 * encrypt calls createKeys each time, which rebuilds the shared encryption cipher and RSAKeyToPass
 * and stores a matching decryption cipher for the calling thread only. decrypt then reuses that
 * thread's cipher, so a thread should encrypt its request before it decrypts the reply. Both
 * public methods hold _lock for their whole body.
 */
package pt.pelnonex.move_me3.manager;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Security {

    /**
     * XML with Base64 Modulus and Exponent elements; the system property move_me3.rsaPublicKey
     * overrides the built-in value.
     */
    private final static String RSAOPTPublic =
            System.getProperty("move_me3.rsaPublicKey", "<RSAKeyValue><Modulus>5LuG37eQNulOuhNWinpeffuDpEJjBAIdlrkjXIp4FZyTiKKUpJOTdnERd4jlytyJwuDctpNk8YkwNn8A0aqAGFkn7aPbgj4Ln1VG8uDqSpFY0bEVaxjm7vWeryTkqdQavHwi/BzGmF2eA3i/hf4I/h9A7VnyZVk6+fYhWTwlMKk=</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>");
    /**
     * Holds "encryptedKey|encryptedIv" in Base64, rewritten by each createKeys call and placed in
     * front of every encrypt result.
     */
    private static String RSAKeyToPass = "";
    private static Cipher AESCipherEnc;
    // A reply is encrypted with the key and IV of its request, sent and read on the same thread.
    private static final ThreadLocal<Cipher> AESCipherDec = new ThreadLocal<>();

    /**
     * Serializes createKeys and cipher use across threads, since the static fields are shared.
     */
    private final static Object _lock = new Object();

    private static void createKeys() {
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(RSAOPTPublic));
            Document document = documentBuilder.parse(inputSource);
            Node Modulus = document.getElementsByTagName("Modulus").item(0);
            Node Exponent = document.getElementsByTagName("Exponent").item(0);
            byte[] ExponentBytes = Base64.decode(Exponent.getTextContent().trim(), Base64.NO_CLOSE | Base64.NO_WRAP);
            byte[] ModulusBytes = Base64.decode(Modulus.getTextContent().trim(), Base64.NO_CLOSE | Base64.NO_WRAP);
            // Signum 1 reads the bytes as unsigned, so a leading byte with its high bit set still
            // gives a positive modulus.
            BigInteger modulus = new BigInteger(1, ModulusBytes);
            BigInteger exponent = new BigInteger(1, ExponentBytes);
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey key = factory.generatePublic(rsaPublicKeySpec);
            Cipher RSACipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            RSACipher.init(Cipher.ENCRYPT_MODE, key);
            SecureRandom secureRandom = new SecureRandom();
            // 32 bytes make an AES-256 key and 16 bytes match the AES block size that CBC needs
            // for its IV.
            byte[] aesKey = new byte[32];
            byte[] iv = new byte[16];
            secureRandom.nextBytes(aesKey);
            secureRandom.nextBytes(iv);
            byte[] encryptedKey = RSACipher.doFinal(aesKey);
            // Key and IV are RSA-encrypted as two separate blocks and sent side by side.
            byte[] encryptedIv = RSACipher.doFinal(iv);
            String encryptedKeyBase64 = Base64.encodeToString(encryptedKey, Base64.NO_CLOSE | Base64.NO_WRAP);
            String encryptedIvBase64 = Base64.encodeToString(encryptedIv, Base64.NO_CLOSE | Base64.NO_WRAP);

            RSAKeyToPass = encryptedKeyBase64 + "|" + encryptedIvBase64;

            AESCipherEnc = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The decryption cipher is kept per thread, so another thread's later encrypt cannot
            // swap the key this thread's reply needs.
            AESCipherDec.set(Cipher.getInstance("AES/CBC/PKCS5Padding"));
            IvParameterSpec IvSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
            AESCipherEnc.init(Cipher.ENCRYPT_MODE, keySpec, IvSpec);
            AESCipherDec.get().init(Cipher.DECRYPT_MODE, keySpec, IvSpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes only the Base64 ciphertext, with no key prefix; any cipher error comes back as
     * IOException.
     */
    public static String decrypt(String cryptE) throws IOException {
        synchronized (_lock) {
            // A thread that never encrypted gets new keys here, which also replaces the shared
            // encryption key and RSAKeyToPass.
            if (AESCipherDec.get() == null)
                createKeys();

            byte[] crypt = Base64.decode(cryptE, Base64.NO_CLOSE | Base64.NO_WRAP);
            byte[] utf8;
            try {
                // doFinal resets the cipher to its initial key and IV, so later replies on this
                // thread decrypt with the same values until the next encrypt.
                utf8 = AESCipherDec.get().doFinal(crypt);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            return new String(utf8, "UTF8");
        }
    }

    /**
     * Returns "K|I|C": the RSA-encrypted key, the RSA-encrypted IV and the AES ciphertext, each
     * Base64 with no line breaks.
     */
    public static String encrypt(String plainText) throws UnsupportedEncodingException {
        synchronized (_lock) {
            // A new key and IV for each message.
            createKeys();

            byte[] utf8 = plainText.getBytes("UTF8");
            byte[] enc = null;
            try {
                enc = AESCipherEnc.doFinal(utf8);
            } catch (IllegalBlockSizeException ex) {
                ex.printStackTrace();
            } catch (BadPaddingException ex) {
                ex.printStackTrace();
            }

            String encryptedBase64 = Base64.encodeToString(enc, Base64.NO_CLOSE | Base64.NO_WRAP);
            return RSAKeyToPass + "|" + encryptedBase64;
        }
    }
}
