/*
 * Base token type that holds a channel's properties and its token password, which is decrypted at
 * construction with the master password. Each cryptographic operation here only throws a
 * not-implemented exception and disconnect does nothing. A token type that supports an operation
 * must override it. extractIV is shared support for taking an IV off the front of data.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;

import java.security.PublicKey;
import java.util.Properties;

public class KToken {

    String m_password;
    /**
     * Stays -1 when the no-argument constructor is used, which gives the prefix
     * "channel.-1.token.".
     */
    int m_channelNum = -1;
    Properties m_props;
    public int LEN_IV = 16;
    KEncrypt m_encrypt = null;


    /**
     * For channel 3 this gives "channel.3.token.", so the password is read from
     * "channel.3.token.password".
     */
    String propStartStr() {
        return "channel." + m_channelNum + ".token.";
    }

    /**
     * Leaves the password, the properties and the decryptor null.
     */
    public KToken() {
    }

    public KToken(Properties props, int channelNum, String masterPassword) throws KTokenException {
        m_props = props;
        m_channelNum = channelNum;

        String propName = propStartStr() + "password";
        String encPwd = props.getProperty(propName);
        // A missing or empty password property stops construction.
        if (encPwd == null || encPwd.length() == 0) {
            throw new KTokenException(propName + " - No Token Password has not been specified.  This is required.");
        }

        // Any failure while creating the decryptor or decrypting becomes a KTokenException that
        // names only the channel number; the cause is dropped.
        try {
            m_encrypt = new KEncrypt(masterPassword);
            m_password = m_encrypt.decryptData(encPwd);
        } catch (Exception e) {
            throw new KTokenException("There was an error decrypting the token password for channel " + channelNum);
        }
    }

    /**
     * Copies the first LEN_IV bytes, for example bytes 0 to 15 of a 48-byte input; input shorter
     * than LEN_IV throws ArrayIndexOutOfBoundsException.
     */
    protected byte[] extractIV(byte[] originalData) {
        // Return the sub array containing only the IV data
        byte[] iv = new byte[LEN_IV];
        for (int i = 0; i < LEN_IV; i++) {
            iv[i] = originalData[i];
        }

        return iv;
    }

    public String getTokenPassword() {
        return m_password;
    }

    public PublicKey getPublicKey(KObject publicKeyObject) throws KEzSignException {
        throw new KEzSignException("getPublicKey has not been implemented for this token type");
    }

    public KKeyPair generateKeyPair(int keySize, String keyId) throws KEzSignException {
        throw new KEzSignException("generateKeyPair has not been implemented for this token type");
    }

    public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException {
        throw new KSigningException("signHashedDataRaw has not been implemented for this token type");
    }

    public byte[] generateRandomBytes(int numBytes) throws KEzSignException {
        throw new KEzSignException("generateRandomBytes has not been implemented for this token type");
    }

    public KObject generateAESKey(int keySize, String keyId) throws KEzSignException {
        throw new KEzSignException("generateAESKey has not been implemented for this token type");
    }

    public void deleteAESKey(String keyId) throws KEzSignException {
        throw new KEzSignException("deleteAESKey has not been implemented for this token type");
    }

    public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException {
        throw new KEzSignException("encryptData has not been implemented for this token type");
    }

    public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException {
        throw new KEzSignException("decryptData has not been implemented for this token type");
    }

    public void disconnect() {
    }


}
