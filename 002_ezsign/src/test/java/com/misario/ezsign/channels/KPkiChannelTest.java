/*
 * Tests KPkiChannel on the SoftHSM "ezsign" token with a new key-store folder for each test. A
 * software root CA and intermediate CA, made once per class, issue certificates for the CSRs the
 * channel generates, and the issued certificate is imported along with that chain. The channel's
 * stored keys are read back from the files it writes under the "pki" subfolder, where each .priv
 * file name gives a key id. Signing tests set properties for the key id, hash, certificate
 * inclusion and signature type, then build a new channel from those properties.
 */
package com.misario.ezsign.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.ezsign.KSigningException;
import com.misario.ezsign.SoftHsm;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KPkiChannelTest
{
    /**
     * Root name used as both subject and issuer of the root, and as issuer of the intermediate.
     */
    static final X500Name ROOT_NAME = new X500Name("CN=Test Root CA");
    static final X500Name CA_NAME = new X500Name("CN=Test Issuing CA");
    /**
     * The intermediate CA's private key, which certifyNewKey uses to sign certificates for channel
     * keys.
     */
    static PrivateKey caKey;
    static X509Certificate root;
    /**
     * Issued under the root's name and signed by the root key.
     */
    static X509Certificate intermediate;

    /**
     * A fresh folder for each test, so keyIds()[0] is the only key a test has made, even though
     * keys on the shared token remain.
     */
    @TempDir
    Path keyStoreRoot;

    byte[] data = "the document".getBytes();
    /**
     * Set when a test certifies a key, and passed later to raw verification as the signer
     * certificate.
     */
    X509Certificate issued;

    @BeforeAll
    static void makeCaChain() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair();
        KeyPair caKeys = generator.generateKeyPair();
        // The root is self-signed, so its subject and issuer are the same and its own key signs
        // it.
        root = issue(ROOT_NAME, ROOT_NAME, SubjectPublicKeyInfo.getInstance(rootKeys.getPublic().getEncoded()), rootKeys.getPrivate(), true);
        intermediate = issue(CA_NAME, ROOT_NAME, SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), rootKeys.getPrivate(), true);
        caKey = caKeys.getPrivate();
    }

    /**
     * Validity runs from one minute before now to one day after; the serial is the current
     * millisecond time, and basicConstraints is marked critical with the CA flag taken from isCa.
     */
    static X509Certificate issue(X500Name subject, X500Name issuer, SubjectPublicKeyInfo publicKey, PrivateKey signer, boolean isCa) throws Exception
    {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + 86400000L), subject, publicKey);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    static PKCS10CertificationRequest parse(String pem) throws Exception
    {
        // Strips the PEM header and footer lines; the MIME decoder accepts the line breaks left in
        // the Base64 body.
        String body = pem.replace("-----BEGIN CERTIFICATE REQUEST-----", "").replace("-----END CERTIFICATE REQUEST-----", "");
        return new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(body.trim()));
    }

    private KPkiChannel channel(Properties props) throws Exception
    {
        // Each channel here is number 2 in subfolder "pki", so it reads the channel.2.*
        // properties; the master password decrypts the token PIN that channelProps stored.
        return new KPkiChannel(keyStoreRoot.toString(), "pki", 2, props, SoftHsm.MASTER_PASSWORD);
    }

    // The ids of the key pairs whose private key objects the channel saved
    private String[] keyIds()
    {
        // Key ids come from the file names, so for example a file abc.priv gives the id abc.
        String[] files = keyStoreRoot.resolve("pki").toFile().list((dir, name) -> name.endsWith(".priv"));
        for (int i = 0; i < files.length; i++)
        {
            files[i] = files[i].replace(".priv", "");
        }
        return files;
    }

    // A CSR from the channel, issued by the intermediate CA
    private X509Certificate certifyNewKey(KPkiChannel channel) throws Exception
    {
        // The CSR carries the subject and public key of a newly generated key; the issued
        // certificate copies both, and that shared public key is what ties the certificate back to
        // its key.
        PKCS10CertificationRequest csr = parse(channel.generateCSR(2048, "CN=EzSign Signer,O=Misario"));
        return issue(csr.getSubject(), CA_NAME, csr.getSubjectPublicKeyInfo(), caKey, false);
    }

    // A channel whose signing key has its certificate and CA chain in the store
    private Properties signingChannelProps() throws Exception
    {
        // The same Properties object is returned, so the keyId set below reaches every channel
        // later built from it.
        Properties props = SoftHsm.channelProps(2);
        KPkiChannel channel = channel(props);
        issued = certifyNewKey(channel);
        channel.importCertificate(issued);
        channel.importCertificate(intermediate);
        channel.importCertificate(root);
        // Points signing at the single key in this folder, which is the key certifyNewKey
        // certified.
        props.setProperty("channel.2.signature.keyId", keyIds()[0]);
        return props;
    }

    @Test
    void generatesACsrSignedByTheNewKey() throws Exception
    {
        PKCS10CertificationRequest csr = parse(channel(SoftHsm.channelProps(2)).generateCSR(2048, "CN=EzSign Signer,O=Misario"));

        // The CSR must be signed by the private key matching the public key it carries.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        assertEquals(new X500Name("CN=EzSign Signer,O=Misario"), csr.getSubject());
        // Generating a CSR also leaves the public key in a .pub file next to the .priv file.
        assertTrue(new File(keyStoreRoot.resolve("pki").toFile(), keyIds()[0] + ".pub").exists());

        // signed with the configured hash
        Properties props = SoftHsm.channelProps(2);
        // With SHA3_256 configured, the CSR's signature algorithm must be RSA PKCS#1 v1.5 with
        // SHA3-256.
        props.setProperty("channel.2.signature.hash", "SHA3_256");
        csr = parse(channel(props).generateCSR(2048, "CN=EzSign Signer,O=Misario"));
        assertEquals(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, csr.getSignatureAlgorithm().getAlgorithm());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
    }

    @Test
    void importsCertificatesAndTiesTheIssuedOneToItsKey() throws Exception
    {
        KPkiChannel channel = channel(SoftHsm.channelProps(2));
        issued = certifyNewKey(channel);
        channel.importCertificate(issued);
        channel.importCertificate(intermediate);
        channel.importCertificate(root);

        // The issued certificate receives the id of the key whose public key it holds.
        assertEquals(keyIds()[0], channel.getCertificateId(issued));
        assertTrue(channel.certHasAssociatedKey(issued));
        // The intermediate's private key is not on this channel, so no key is tied to it.
        assertFalse(channel.certHasAssociatedKey(intermediate));
        // Three entries: the issued certificate, the intermediate and the root.
        assertEquals(3, channel.getAllCerts().size());

        // Importing the root again leaves the count at 3, so a duplicate import adds no entry.
        channel.importCertificate(root);
        assertEquals(3, channel.getAllCerts().size());

        // Deleting removes both the entry and its .cer file, leaving two of each.
        channel.deleteCertificate(intermediate);
        assertEquals(2, channel.getAllCerts().size());
        assertEquals(2, keyStoreRoot.resolve("pki").toFile().list((dir, name) -> name.endsWith(".cer")).length);
    }

    @Test
    void signsAndVerifiesPkcs7AndRawSignatures() throws Exception
    {
        Properties props = signingChannelProps();
        byte[] pkcs7 = null;
        // Each includeCerts value paired with the number of certificates expected in the PKCS#7:
        // the signer alone, the signer plus the intermediate, or the full chain of three.
        String[][] includeCerts = {{"SIGNERONLY", "1"}, {"ALLEXCEPTROOT", "2"}, {"ALL", "3"}};
        for (String[] include : includeCerts)
        {
            props.setProperty("channel.2.signature.includeCerts", include[0]);
            KPkiChannel channel = channel(props);
            byte[] signature = channel.signData(data, false);
            // The last pass uses ALL, so pkcs7 ends up holding a signature that embeds the whole
            // chain, including the root, for the check after the root is deleted.
            pkcs7 = signature;

            channel.verifySignature(signature, data, false);
            // Verification must throw when the content differs from what was signed.
            assertThrows(Exception.class, () -> channel.verifySignature(signature, "altered".getBytes(), false));
            assertEquals(Integer.parseInt(include[1]), new CMSSignedData(signature).getCertificates().getMatches(null).size(), include[0]);
        }

        // RAW makes signData return a bare signature, so verifyRawSignature must be given the
        // signer certificate.
        props.setProperty("channel.2.signature.type", "RAW");
        KPkiChannel channel = channel(props);
        byte[] raw = channel.signData(data, false);
        channel.verifyRawSignature(raw, data, false, issued, null);

        // A CMS signed-data with content but no signers, which verifySignature must reject.
        byte[] noSigners = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(data)).getEncoded();
        assertThrows(Exception.class, () -> channel.verifySignature(noSigners, data, false));

        // the signer certificate is trusted only through a root certificate in the channel's store
        channel.deleteCertificate(root);
        // Copied into an effectively final local so the lambda below can capture it.
        byte[] signedWithAllCerts = pkcs7;
        // The signature still embeds the root, but verification fails once the root is gone from
        // the channel's store.
        Exception untrusted = assertThrows(Exception.class, () -> channel.verifySignature(signedWithAllCerts, data, false));
        assertTrue(untrusted.getMessage().contains("root certificate the channel trusts"), untrusted.getMessage());
        untrusted = assertThrows(Exception.class, () -> channel.verifyRawSignature(raw, data, false, issued, null));
        assertTrue(untrusted.getMessage().contains("root certificate the channel trusts"), untrusted.getMessage());
    }

    @Test
    void refusesWeakHashesAndKeysWithoutCertificates() throws Exception
    {
        Properties props = signingChannelProps();
        // SHA1 is accepted when signing; the refusal comes at verification, with the weak-hash
        // message.
        props.setProperty("channel.2.signature.hash", "SHA1");
        KPkiChannel channel = channel(props);
        byte[] sha1Signature = channel.signData(data, false);
        Exception weak = assertThrows(Exception.class, () -> channel.verifySignature(sha1Signature, data, false));
        assertTrue(weak.getMessage().contains("Deny Weak Hash is True"), weak.getMessage());

        // RAW signatures made with SHA1 are refused the same way.
        props.setProperty("channel.2.signature.type", "RAW");
        byte[] sha1RawSignature = channel(props).signData(data, false);
        weak = assertThrows(Exception.class, () -> channel.verifyRawSignature(sha1RawSignature, data, false, issued, null));
        assertTrue(weak.getMessage().contains("Deny Weak Hash is True"), weak.getMessage());
        // Removing the type returns to the default PKCS#7 signatures for the strong-hash checks.
        props.remove("channel.2.signature.type");

        // Both SHA512 and SHA512_256 must sign and then verify without a weak-hash refusal.
        for (String hash : new String[] {"SHA512", "SHA512_256"})
        {
            props.setProperty("channel.2.signature.hash", hash);
            KPkiChannel strongChannel = channel(props);
            strongChannel.verifySignature(strongChannel.signData(data, false), data, false);
        }

        String certifiedKeyId = props.getProperty("channel.2.signature.keyId");
        // Adds a second key to the folder, and no certificate is issued for it.
        channel.generateCSR(2048, "CN=Uncertified");
        // With exactly two keys in the folder, this selects the new, uncertified one.
        for (String keyId : keyIds())
        {
            if (!keyId.equals(certifiedKeyId))
            {
                props.setProperty("channel.2.signature.keyId", keyId);
            }
        }
        // Signing with a key that has no certificate must fail with KSigningException.
        assertThrows(KSigningException.class, () -> channel(props).signData(data, false));
    }
}
