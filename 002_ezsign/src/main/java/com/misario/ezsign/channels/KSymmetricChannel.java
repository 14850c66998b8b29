/*
 * Provides AES key operations for one named channel. The constructor reads the channel's numbered
 * properties. Only when the channel is enabled does it create a token, open a key store at
 * keyStoreRoot/channelName with that token and load the saved keys. Key generation, listing and
 * deletion keep the store and the token in step. Encryption and decryption look a key object up in
 * the store by label and hand it to the token.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.KEncipherException;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KObject;

import java.util.ArrayList;
import java.util.Properties;

public class KSymmetricChannel extends KChannel {

    /**
     * Label used by encryptData and decryptData when the caller passes no label; it counts as
     * unset when null or empty.
     */
    String m_defaultKeyId;

    public KSymmetricChannel(String keyStoreRoot, String channelName, int channelNum, Properties props, String masterPassword) throws KEzSignException, KTokenException {
        this.m_name = channelName;
        this.m_props = props;
        this.m_keyStoreRoot = keyStoreRoot;

        // Must run first: it sets m_enabled and m_token, and the key store below is built around
        // that token.
        loadProperties(channelNum, masterPassword);

        if (!m_enabled) {
            // Not enabled - nothing further to do here
            return;
        }

        // Initialise the key store
        String channelPath = m_keyStoreRoot + "/" + m_name;
        // For example, root "/keys" and name "sign1" give the path "/keys/sign1".
        m_channelKeyStore = new KChannelKeyStore(channelName, channelPath, m_token);

        // Load all the saved keys
        m_channelKeyStore.loadObjects();
    }

    private void loadProperties(int channelNum, String masterPassword) throws KEzSignException, KTokenException {
        KSigLog.LogDebug("Loading properties for channel " +m_name+ "...");
        String enabledStr = getProperty("channel." + channelNum + ".enabled", false, "true");
        // Compared ignoring case, so "TRUE" enables the channel while any other text, such as
        // "yes", disables it.
        m_enabled = enabledStr.compareToIgnoreCase("true") == 0;
        KSigLog.LogDebug("Enabled = " + m_enabled);
        if (!m_enabled) {
            return;
        }

        String tokenType = getProperty("channel." + channelNum + ".tokenType", true, "");
        m_token = createToken(tokenType, channelNum, masterPassword);
        KSigLog.LogDebug("Created token type = " + tokenType);

        // Get the default keyId
        m_defaultKeyId = getProperty("channel." + channelNum + ".defaultKeyLabel", false, "");
        if (!defaultKeyDefined()) {
            KSigLog.LogDebug("No default encryption key defined");
        } else {
            KSigLog.LogDebug("Default encryption key ID = " +m_defaultKeyId);
        }
    }

    private boolean defaultKeyDefined() {
        return m_defaultKeyId != null && m_defaultKeyId.length() != 0;
    }

    public byte[] generateRandom(int numBytes) throws KEzSignException {
        return  m_token.generateRandomBytes(numBytes);
    }

    /**
     * Any KEzSignException from the lookup is taken to mean the key is missing.
     */
    private boolean keyExists(String keyId) {
        try {
            m_channelKeyStore.getSecretKeyObj(keyId);
            return true;
        } catch(KEzSignException ex) {
            return false;
        }
    }

    public void generateAESKey(int keySize, String keyLabel) throws KEzSignException {
        // Duplicate labels are refused before the token is asked to generate anything.
        if (keyExists(keyLabel)) {
            throw new KEzSignException("Could not create a key with label '" +keyLabel+ "' as this key already exists");
        }
        KObject aesKey = m_token.generateAESKey(keySize, keyLabel);
        KSigLog.LogEvent("AES Key created OK");
        // The new key is saved and added to the store only after the token has created it.
        m_channelKeyStore.saveObjectAndAddToStore(aesKey);
    }

    public ArrayList getAllAesKeys() throws KEzSignException {
        return m_channelKeyStore.getAllAesKeys();
    }

    public void deleteAesKey(String keyLabel) throws KEzSignException {
        // The key leaves the store first, so if that throws, the token key is left in place; if
        // the token deletion then fails, the store entry is already gone.
        m_channelKeyStore.removeAesKeyFromStore(keyLabel);
        m_token.deleteAESKey(keyLabel);
        KSigLog.LogEvent("AES Key labelled '"+keyLabel+"' deleted from the file system and token OK");
    }

    public byte[] encryptData(String keyLabel, byte[] clearData) throws KEncipherException {
        byte[] encData;
        // A null or empty label falls back to the default key; for example, a null label with
        // default "k1" encrypts under "k1".
        if (keyLabel == null || keyLabel.length() == 0) {
            if (!defaultKeyDefined()) {
                throw new KEncipherException("No key label was passed to the encryptData method but no defaultKeyId was defined.  Unable to encrypt data");
            }
            keyLabel = m_defaultKeyId;
        }

        KSigLog.LogEvent("Encrypting Data with key '"+keyLabel+"'");

        try {
            KObject secretKey = m_channelKeyStore.getSecretKeyObj(keyLabel);
            encData = m_token.encryptData(secretKey, clearData);
        } catch (KEzSignException ex) {
            // Only the message is carried over into the KEncipherException; the original exception
            // is not attached.
            throw new KEncipherException(ex.getMessage());
        }
        return encData;
    }

    public byte[] decryptData(String keyLabel, byte[] encData) throws KEncipherException {
        byte[] clearData;
        // Same label fallback as encryptData.
        if (keyLabel == null || keyLabel.length() == 0) {
            if (!defaultKeyDefined()) {
                throw new KEncipherException("No key label was passed to the decryptData method but no defaultKeyId was defined.  Unable to decrypt data");
            }
            keyLabel = m_defaultKeyId;
        }

        KSigLog.LogEvent("Decrypting Data with key '"+keyLabel+"'");

        try {
            KObject secretKey = m_channelKeyStore.getSecretKeyObj(keyLabel);
            clearData = m_token.decryptData(secretKey, encData);
        } catch (KEzSignException ex) {
            throw new KEncipherException(ex.getMessage());
        }
        return clearData;
    }
}
