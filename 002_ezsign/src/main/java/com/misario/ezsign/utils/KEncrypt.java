package com.misario.ezsign.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text under a password: AES-256-GCM with a key derived from the password (PBKDF2) and a random salt and IV
 * that are kept with the text.  The result is a single Base64 line of salt, IV and cipher text.
 */
public class KEncrypt
{
    private static final int SALT_LEN = 16;
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 10000;

    private final char[] m_password;
    private final SecureRandom m_random = new SecureRandom();

    public KEncrypt(String password)
    {
        m_password = password.toCharArray();
    }

    private Cipher getCipher(int mode, byte[] salt, byte[] iv) throws Exception
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] keyBytes = factory.generateSecret(new PBEKeySpec(m_password, salt, ITERATIONS, KEY_BITS)).getEncoded();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    public String encryptData(String clearText) throws Exception
    {
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        m_random.nextBytes(salt);
        m_random.nextBytes(iv);

        byte[] cipherText = getCipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(clearText.getBytes(StandardCharsets.UTF_8));

        ByteBuffer out = ByteBuffer.allocate(SALT_LEN + IV_LEN + cipherText.length);
        out.put(salt).put(iv).put(cipherText);
        return KConvert.ToBase64String(out.array());
    }

    // Throws when the text was not encrypted under this password (the GCM tag does not verify)
    public String decryptData(String encryptedText) throws Exception
    {
        ByteBuffer in = ByteBuffer.wrap(KConvert.B64StringToBytes(encryptedText.trim()));
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        in.get(salt).get(iv);
        byte[] cipherText = new byte[in.remaining()];
        in.get(cipherText);

        byte[] clearBytes = getCipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(cipherText);
        return new String(clearBytes, StandardCharsets.UTF_8);
    }
}
