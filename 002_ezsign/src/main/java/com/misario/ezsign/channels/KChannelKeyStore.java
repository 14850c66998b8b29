/*
 * Keeps a channel's keys and certificates as KObjects in the in-memory map m_keyStore, mirrored as
 * one file per object in the channel directory. Each file holds one line, encrypted with a
 * KEncrypt built from the token's password while m_encryptObjects is set. loadObjects fills the
 * map from the directory. Saving writes the file first and then adds the object to the map, while
 * the two removal methods drop the map entry first and then delete the file. A certificate takes
 * the object ID of the public key it matches, so a key and its certificate can share one ID while
 * staying apart by type.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class KChannelKeyStore
{
    String m_channelPath;
    String m_name;
    KToken m_channelToken = null;
    /**
     * Number of random decimal digits that generateObjectId appends after the hex timestamp.
     */
    int RND_DIGITS = 4;
    /**
     * Maps a key of object ID plus the type's string form to its KObject, so one ID can hold a
     * private key, a public key and a certificate side by side. Lookups must build keys with the
     * same concatenation, as the get*ObjectKey helpers do.
     */
    HashMap m_keyStore = new HashMap();
    /**
     * Built from the token password in the constructor; it stays null if that construction throws,
     * because the exception is discarded there.
     */
    KEncrypt m_encrypt = null;
    /**
     * Always true here, so every object file is written encrypted and decrypted on load.
     */
    boolean m_encryptObjects = true;


    // constructor ****************************************************************************************************
    public KChannelKeyStore(String channelName, String channelPath, KToken channelToken)
    {
        m_channelPath = channelPath;
        m_name = channelName;
        m_channelToken = channelToken;
        try
        {
            m_encrypt = new KEncrypt(m_channelToken.getTokenPassword());
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Loads channel objects from a local store
     *
     * @throws KEzSignException
     */
    public void loadObjects() throws KEzSignException
    {
        KSigLog.LogDebug("Loading objects for channel " + m_name);

        String objectFilename = "";

        File folder = new File(m_channelPath);
        File[] objectFiles = folder.listFiles();
        if (objectFiles == null || objectFiles.length == 0)
        {
            KSigLog.LogDebug("There are no objects stored for channel " + m_name + " at " + m_channelPath);
            return;     // no more to do
        }

        for (int i = 0; i < objectFiles.length; i++)
        {
            try
            {
                objectFilename = objectFiles[i].getAbsolutePath();

                KObject obj = readObject(objectFilename);
                addObjectToKeyStore(obj);
            }
            catch (Exception e)
            {
                KSigLog.LogError("There was an error whilst loading the object at " + objectFilename + " for channel " + m_name + ". Skipping this file");
            }
        }
    }

    /**
     * Joins the current time in milliseconds, written in hex, with RND_DIGITS random decimal
     * digits padded with leading zeros. For example, time 1000 gives "3e8", and a random draw of
     * 0.5 gives (int)(5000 - 1) = 4999, so the ID is "3e84999". A draw of 0.0042 gives 41, padded
     * to "0041".
     */
    public String generateObjectId()
    {
        long tm = System.currentTimeMillis();
        int randomVal = (int)(Math.random() * Math.pow(10, RND_DIGITS) - 1);
        return Long.toHexString(tm) + String.format("%0" + RND_DIGITS +"d", randomVal);
    }

    /**
     * Only the first line of the file is read, and both readers are closed before the line is
     * checked or decrypted. An empty first line throws. Every exception, including that one, is
     * wrapped again with the filename, so its message appears inside the outer message.
     */
    private KObject readObject(String filename) throws KEzSignException
    {
        BufferedReader input;
        FileReader fr;
        try
        {
            KSigLog.LogDebug("Loading object from " + filename);

            fr = new FileReader(filename);
            input = new BufferedReader(fr);

            String line;
            try
            {
                line = input.readLine();
            }
            finally
            {
                input.close();
                fr.close();
            }

            if (line == null || line.length() == 0)
            {
                throw new KEzSignException("Unable to read object stored at " + filename + ".  The object contained no data");
            }

            KSigLog.LogDebug("Loaded object " + filename + " OK.");

            String decryptedLine = line;

            if (m_encryptObjects)
            {
                decryptedLine = m_encrypt.decryptData(line);
            }

            return new KObject(decryptedLine);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error reading the object from " + filename + ". " + e.getMessage());
        }
    }

    /**
     * Files.createDirectory creates only the last part of the path. If a parent directory is
     * missing, it throws, and that is reported as the creation error.
     */
    private void checkChannelPath() throws KEzSignException
    {
        try
        {
            Path channelPath = Paths.get(m_channelPath);
            if (!Files.exists(channelPath))
            {
                Files.createDirectory(channelPath);
            }
        }
        catch (Exception e)
        {
            throw new KEzSignException("The channel path: " + m_channelPath + " does not exist and there was an error whilst attempting to create. " + e.getMessage());
        }
    }

    /**
     * The filename is the object ID plus an extension for its type: .priv, .pub, .cer or .sec. For
     * example, ID "abc" of type CERTIFICATE under "store/ch1" becomes "store/ch1/abc.cer". An
     * unknown type throws before anything is written. FileWriter replaces any existing file of
     * that name. The map is updated only after the write succeeds, and addObjectToKeyStore keeps
     * an existing entry with the same key.
     */
    public void saveObjectAndAddToStore(KObject obj) throws KEzSignException
    {
        try
        {
            checkChannelPath();

            String pathName = m_channelPath + "/" + obj.objectId();

            if (obj.type() == KObject.KObjectType.PRIVATEKEY)
            {
                pathName += ".priv";
            }
            else if (obj.type() == KObject.KObjectType.PUBLICKEY)
            {
                pathName += ".pub";
            }
            else if (obj.type() == KObject.KObjectType.CERTIFICATE)
            {
                pathName += ".cer";
            }
            else if (obj.type() == KObject.KObjectType.SECRETKEY)
            {
                pathName += ".sec";
            }
            else
            {
                throw new KEzSignException("Could not save object.  Could not determine what type it was.  Type provided: " + obj.type());
            }

            KSigLog.LogDebug("Saving object " + pathName);

            String fileData = obj.getFileContents();
            String encryptedFileData = fileData;

            if (m_encryptObjects)
            {
                encryptedFileData = m_encrypt.encryptData(fileData);
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(pathName));
            try
            {
                writer.write(encryptedFileData);
            }
            finally
            {
                writer.close();
            }

            KSigLog.LogDebug("Saved object " + pathName + " OK.");

            addObjectToKeyStore(obj);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error saving the object to the key store. " + e.getMessage());
        }
    }

    /**
     * A stored certificate counts as a match only when both its public key and its serial number
     * equal the given certificate's. The first match in HashMap iteration order supplies the ID.
     * No match and any error both return an empty string, so callers cannot tell the two apart.
     */
    public String getCertificateId(X509Certificate cert)
    {
        try
        {
            Set set = m_keyStore.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext())
            {
                Object key = iterator.next();
                KObject obj= (KObject)m_keyStore.get(key);
                if (obj.type() == KObject.KObjectType.CERTIFICATE)
                {
                    X509Certificate c = obj.getCertificate();
                    if (publicKeysAreEqual(c.getPublicKey(), cert.getPublicKey()) &&
                            c.getSerialNumber().compareTo(cert.getSerialNumber()) == 0)
                    {
                        return obj.objectId();
                    }
                }
            }
            return "";
        }
        catch (Exception e)
        {
            KSigLog.LogError("There was an error in when checking if a certificate exists in the store");
            return "";
        }
    }

    /**
     * Removes an AES key Object from the store
     *
     * @param keyLabel The label of the key being deleted
     * @throws KEzSignException if there was an error deleting the key
     */
    public void removeAesKeyFromStore(String keyLabel) throws KEzSignException
    {
        try
        {
            KSigLog.LogDebug("Deleting AES key labelled '" + keyLabel + "' from store...");
            Set set = m_keyStore.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext())
            {
                Object key = iterator.next();
                KObject obj = (KObject)m_keyStore.get(key);

                // check for key label
                if (obj.type() == KObject.KObjectType.SECRETKEY && obj.objectId().compareTo(keyLabel) == 0)
                {
                    KSigLog.LogDebug("Located key in store.  Deleting...");

                    m_keyStore.remove(key);

                    // remove the file
                    String filenameToDelete = m_channelPath + "/" + obj.objectId() + ".sec";
                    Path filePath = Paths.get(filenameToDelete);
                    Files.delete(filePath);
                    KSigLog.LogDebug("Key removed from store OK");
                    // Returning right after removing the entry means the iterator is never
                    // advanced over the changed map.
                    return;
                }
            }

            // failed to locate entry in store
            KSigLog.LogError("Failed to locate the AES key labelled '" + keyLabel + "' in store - unable to delete");
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error removing the AES key from the store. " + e.getMessage());
        }
    }

    /**
     * Removes an Certificate from the store
     *
     * @param cert The certificate to be removed
     * @throws KEzSignException If there was an error deleting the certificate
     */
    public void removeCertFromStore(X509Certificate cert) throws KEzSignException
    {
        try
        {
            KSigLog.LogDebug("Deleting certificate with SN=" + cert.getSerialNumber().toString(16) + " Issuer DN="+
                    cert.getIssuerDN().getName() + " Subject DN=" + cert.getSubjectDN().getName() + " from store...");
            Set set = m_keyStore.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext())
            {
                Object key = iterator.next();
                KObject obj= (KObject)m_keyStore.get(key);
                if (obj.type() == KObject.KObjectType.CERTIFICATE)
                {
                    X509Certificate c = obj.getCertificate();
                    if (publicKeysAreEqual(c.getPublicKey(), cert.getPublicKey()) &&
                            c.getSerialNumber().compareTo(cert.getSerialNumber()) == 0)
                    {
                        KSigLog.LogDebug("Located certificate in store.  Deleting...");

                        m_keyStore.remove(key);

                        // remove the file
                        String filenameToDelete = m_channelPath + "/" + obj.objectId() + ".cer";
                        Path filePath = Paths.get(filenameToDelete);
                        Files.delete(filePath);
                        KSigLog.LogDebug("Certificate removed from store OK");
                        return;
                    }
                }
            }

            // failed to locate entry in store
            KSigLog.LogError("Failed to locate the certificate with Subject DN: " + cert.getSubjectDN().getName() + " Issuer DN: " + cert.getIssuerDN().getName() + "Serial Number: " + cert.getSerialNumber().toString(16) + " in store - unable to delete");
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error removing the certificate from the store. " + e.getMessage());
        }
    }

    /**
     * Must produce the same key format as the four helpers below, or objects added here could not
     * be found by the get*Obj lookups.
     */
    private String getObjectKey(KObject obj)
    {
        return obj.objectId() + obj.type();
    }

    private String getPrivateKeyObjectKey(String id)
    {
        return id + KObject.KObjectType.PRIVATEKEY;
    }

    private String getSecretKeyObjectKey(String id)
    {
        return id + KObject.KObjectType.SECRETKEY;
    }

    private String getPublicKeyObjectKey(String id)
    {
        return id + KObject.KObjectType.PUBLICKEY;
    }

    private String getCertObjectKey(String id)
    {
        return id + KObject.KObjectType.CERTIFICATE;
    }

    /**
     * The first object stored under a key is kept. A later object with the same ID and type is
     * logged and dropped, and this happens both while loading and after saving.
     */
    public void addObjectToKeyStore(KObject obj)
    {
        if (m_keyStore.containsKey(getObjectKey(obj)))
        {
            KSigLog.LogDebug("Object " + obj.objectId() + " already exists in keystore.  Ignoring.");
        }
        else
        {
            m_keyStore.put(getObjectKey(obj), obj);
            KSigLog.LogDebug("Object " + obj.objectId() + " added to keystore.");
        }
    }

    /**
     * Reads the whole file into memory. If its text contains "CERTIFICATE", as in a PEM header,
     * the file is reopened and parsed as a stream; otherwise the bytes read are parsed directly,
     * as for DER.
     */
    private X509Certificate loadCertificate(String pathToCert) throws Exception
    {
        X509Certificate cert= null;
        File file = new File(pathToCert);
        InputStream fin = new FileInputStream(file);
        byte[] fileContent =new byte [(int)file.length()];
        fin.read(fileContent);
        String fileText = new String(fileContent);

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        if (fileText.contains("CERTIFICATE"))
        {
            fin.close();
            file = new File(pathToCert);
            fin = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fin);
            cert = (X509Certificate) certFactory.generateCertificate(bis);
        }
        else
        {
            InputStream in = new ByteArrayInputStream(fileContent);
            cert = (X509Certificate) certFactory.generateCertificate(in);
        }
        return cert;
    }

    /**
     * Delegates to k1.equals, so k1 must not be null; whether two keys count as equal depends on
     * that key class's equals.
     */
    boolean publicKeysAreEqual(PublicKey k1, PublicKey k2)
    {
        return k1.equals(k2);
    }

    /**
     * Asks the token to turn each stored public key object into a PublicKey and compares it with
     * the certificate's key. An exception from any lookup ends the whole search, and the method
     * returns false, the same result as no match.
     */
    public boolean certHasAssociatedKey(X509Certificate cert)
    {
        try
        {
            Set set = m_keyStore.keySet();
            Iterator iterator = set.iterator();

            while (iterator.hasNext())
            {
                Object key = iterator.next();
                KObject obj= (KObject)m_keyStore.get(key);

                if (obj.type() == KObject.KObjectType.PUBLICKEY)
                {
                    PublicKey pkey = m_channelToken.getPublicKey(obj);

                    if (publicKeysAreEqual(cert.getPublicKey(), pkey))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            KSigLog.LogError("There was an error checking a certificate for an associated key. " + e.getMessage());
        }

        return false;
    }

    /**
     * A root certificate always gets a fresh generated ID. Any other certificate takes the ID of a
     * stored public key with the same key value, so the certificate and its key share an ID. If
     * several keys match, the last one in HashMap order wins, and with no match the generated ID
     * stays. An exception from the comparison itself is ignored, but one from the token's
     * getPublicKey aborts the whole method.
     */
    private KObject createCertObject(X509Certificate cert) throws KEzSignException
    {
        try
        {
            byte[] certData = cert.getEncoded();
            String certDataStr = KConvert.ToBase64String(certData);
            String objectId = generateObjectId();

            if (!KCertUtils.IsCertRoot(cert))
            {
                Set set = m_keyStore.keySet();
                Iterator iterator = set.iterator();

                while (iterator.hasNext())
                {
                    Object key = iterator.next();
                    KObject obj = (KObject)m_keyStore.get(key);

                    if (obj.type() == KObject.KObjectType.PUBLICKEY)
                    {
                        PublicKey pkey = m_channelToken.getPublicKey(obj);

                        try
                        {
                            if (publicKeysAreEqual(cert.getPublicKey(), pkey))
                            {
                                objectId = obj.objectId();
                                KSigLog.LogEvent("Certificate " + cert.getSubjectDN().toString() + " is associated with a key on this token.");
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }

            return new KObject(objectId, KObject.KObjectType.CERTIFICATE, certDataStr);
        }
        catch (CertificateEncodingException certEx)
        {
            throw new KEzSignException("There was a problem creating the certificate object.  Certificate may be corrupt.");
        }
        catch (Exception ex)
        {
            throw new KEzSignException("There was an error creating the certificate object. " + ex.getMessage());
        }
    }

    /**
     * Returns an array list containing all certificates in the store
     *
     * @return an array of all certificates in the store
     * @throws KEzSignException
     */
    public ArrayList<X509Certificate> getAllCertificates() throws KEzSignException
    {
        try
        {
            ArrayList<X509Certificate> allCerts = new ArrayList<>();
            Set set = m_keyStore.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext())
            {
                Object key = iterator.next();
                KObject obj= (KObject)m_keyStore.get(key);
                if (obj.type() == KObject.KObjectType.CERTIFICATE)
                {
                    X509Certificate cert = obj.getCertificate();

                    allCerts.add(cert);
                }
            }

            return allCerts;
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error obtaining all certificates from the channel. " + e.getMessage());
        }
    }

    /**
     * Returns an array list containing all AES keys in the store
     *
     * @return an array of all secret key objects in the store
     * @throws KEzSignException
     */
    public ArrayList<KObject> getAllAesKeys() throws KEzSignException
    {
        try
        {
            ArrayList<KObject> allAesKeys= new ArrayList<>();
            Set set = m_keyStore.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext())
            {
                Object key = iterator.next();
                KObject obj= (KObject)m_keyStore.get(key);
                if (obj.type() == KObject.KObjectType.SECRETKEY)
                {
                    allAesKeys.add(obj);
                }
            }

            return allAesKeys;
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error obtaining all AES keys from the channel. " + e.getMessage());
        }
    }

    /**
     * The certificate object is built first, taking a matching key's ID where there is one, and is
     * then saved as a .cer file and added to the map.
     */
    public void importCertificate(X509Certificate cert) throws KEzSignException
    {
        try
        {
            KObject certObj = createCertObject(cert);
            saveObjectAndAddToStore(certObj);
        }
        catch (Exception e)
        {
            throw new KEzSignException("There was an error importing the certificate. " + e.getMessage());
        }
    }

    /**
     * A null or empty ID means no signing key is set for the channel, which gets its own message.
     * Otherwise only an entry of type PRIVATEKEY with that ID is returned.
     */
    public KObject getPrivateKeyObj(String id) throws KEzSignException
    {
        if (id == null || id.isEmpty())
        {
            throw new KEzSignException("No signing key has been configured for channel " + m_name + ". Generate a CSR and process the response or set the current signing key from the management utility");
        }

        String key = getPrivateKeyObjectKey(id);

        if (m_keyStore.containsKey(key))
        {
            return (KObject) m_keyStore.get(key);
        }

            throw new KEzSignException("There is no key in channel " + m_name + " with the ID: " + (id));

    }

    /**
     * Only an entry of type SECRETKEY with that ID is returned. A null or empty label throws
     * before the lookup.
     */
    public KObject getSecretKeyObj(String id) throws KEzSignException
    {
        if (id == null || id.isEmpty())
        {
            throw new KEzSignException("Unable to locate key as an empty key label was specified.  Supply a key label or configure the defaultKeyLabel property");
        }

        String key = getSecretKeyObjectKey(id);

        if (m_keyStore.containsKey(key))
        {
            return (KObject) m_keyStore.get(key);
        }

        throw new KEzSignException("There is no key in channel " + m_name + " with the ID: " + (id));

    }

    /**
     * This lookup has no empty check of its own. A null ID builds the key "nullCERTIFICATE", finds
     * nothing and throws. The error message shows the composite map key, not the bare ID.
     */
    public KObject getCertObj(String id) throws KEzSignException
    {
        String key = getCertObjectKey(id);

        if (m_keyStore.containsKey(key))
        {
            return (KObject) m_keyStore.get(key);
        }

        throw new KEzSignException("There is no certificate in channel " + m_name + " with the ID: " + (key));

    }

}
