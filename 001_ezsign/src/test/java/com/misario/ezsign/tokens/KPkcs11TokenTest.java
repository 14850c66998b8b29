/*
 * Exercises KPkcs11Token against the SoftHSM token labelled "ezsign", using one token object that
 * is opened and logged in once for the whole class and shared by every test. Tests create key
 * pairs and certificates under their own labels, then read them back through the token's listing,
 * lookup and signing calls. Signatures are checked with the JDK verifier over the same document
 * bytes. Certificates are written straight through the token's PKCS#11 wrapper and session handle.
 * One test closes the shared session and checks that signing reopens it, and any test that runs
 * after it depends on that.
 */
package com.misario.ezsign.tokens;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.SoftHsm;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

class KPkcs11TokenTest
{
    /**
     * Milliseconds in one day; the int day count in putCertificate is widened to long before
     * multiplying, so -3 * DAY gives a time three days back without int overflow.
     */
    static final long DAY = 86400000L;
    static KPkcs11Token token;
    /**
     * The document that sha256DigestInfo hashes and that verifies checks against; both must use
     * these same bytes.
     */
    byte[] data = "the document".getBytes();

    @BeforeAll
    static void logIn() throws Exception
    {
        token = new KPkcs11Token(SoftHsm.LIBRARY);
        token.loadDriver();
        token.openSession(false, SoftHsm.slotIndex("ezsign"));
        token.login(SoftHsm.PIN);
    }

    private byte[] sha256DigestInfo() throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        // Wraps the digest in a DER DigestInfo with the SHA-256 identifier and NULL parameters, so
        // a raw RSA signature over it verifies as SHA256withRSA over the plain data.
        return new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest).getEncoded();
    }

    /**
     * Hashes data itself, so it accepts only signatures made over sha256DigestInfo of the same
     * bytes.
     */
    private boolean verifies(byte[] signature, PublicKey publicKey) throws Exception
    {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signature);
    }

    // Puts a certificate valid from..to (days from now) on the token as a session object
    private X509Certificate putCertificate(KeyPair keys, String cn, int fromDays, int toDays) throws Exception
    {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=" + cn);
        // Self-signed: the same name is subject and issuer, and the key's own private key signs
        // it; the serial is the current time in milliseconds.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now + fromDays * DAY), new Date(now + toDays * DAY), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        // CKA_TOKEN false makes this a PKCS#11 session object, so it lasts only as long as the
        // session that created it.
        token.m_pkcs11.C_CreateObject(token.m_sessionId, new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, false),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, name.getEncoded()),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, cert.getEncoded())});
        return cert;
    }

    /**
     * True when some listed object has this label as objectId and this id string as data.
     */
    private static boolean holds(ArrayList<KObject> objects, String label, String hexId)
    {
        return objects.stream().anyMatch(o -> o.objectId().equals(label) && o.data().equals(hexId));
    }

    @Test
    void generatesAKeyPairAndReadsItsPublicKey() throws Exception
    {
        // Each half of the new pair must carry a handle other than -1.
        KKeyPair keyPair = token.generateKeyPair(2048, "001-key-pair");
        assertNotEquals(-1, keyPair.getPublic().getP11Handle());
        assertNotEquals(-1, keyPair.getPrivate().getP11Handle());

        // Looked up through the handle the generated pair carries.
        RSAPublicKey byHandle = (RSAPublicKey) token.getPublicKey(keyPair.getPublic());
        assertEquals(2048, byHandle.getModulus().bitLength());
        // Built from label, type and stored id alone, to check that this lookup gives a key equal
        // to the one found through the generated pair.
        KObject storedId = new KObject("001-key-pair", KObject.KObjectType.PUBLICKEY, keyPair.getPublic().data());
        assertEquals(byHandle, token.getPublicKey(storedId));
    }

    @Test
    void listsTheKeysAndTheCertificatesStillInForce() throws Exception
    {
        KKeyPair keyPair = token.generateKeyPair(2048, "001-listed");
        // The listings cover the whole token, so keys from other tests may be present; holds looks
        // only for this label and id.
        assertTrue(holds(token.getAllPrivateKeys(), "001-listed", keyPair.getPrivate().data()));
        assertTrue(holds(token.getAllPublicKeys(), "001-listed", keyPair.getPublic().data()));

        // A software key pair, because these certificates are made off the token and only then
        // stored on it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The windows are current -1 to +1 days, expired -3 to -2, and not yet valid +2 to +3.
        X509Certificate current = putCertificate(keys, "current", -1, 1);
        X509Certificate expired = putCertificate(keys, "expired", -3, -2);
        X509Certificate notYetValid = putCertificate(keys, "not yet valid", 2, 3);

        ArrayList<X509Certificate> certificates = token.getAllCertificates();
        assertTrue(certificates.contains(current));
        // Only the expired certificate is dropped; a start date in the future still leaves a
        // certificate in the list.
        assertFalse(certificates.contains(expired));
        assertTrue(certificates.contains(notYetValid));
    }

    @Test
    void signsWithTheKeyFoundByItsLabel() throws Exception
    {
        KKeyPair keyPair = token.generateKeyPair(2048, "001-signer");

        // The private key object signs the precomputed DigestInfo, and the result must verify
        // against the pair's public key.
        byte[] signature = token.signHashedDataRaw(sha256DigestInfo(), keyPair.getPrivate());
        assertTrue(verifies(signature, token.getPublicKey(keyPair.getPublic())));

        // No key has this label, so signing must fail with KSigningException.
        KObject unknown = new KObject("001-no-such-key", KObject.KObjectType.PRIVATEKEY, "00");
        assertThrows(KSigningException.class, () -> token.signHashedDataRaw(sha256DigestInfo(), unknown));
    }

    @Test
    void reopensAClosedSessionAndLogsInAgainToSign() throws Exception
    {
        KKeyPair keyPair = token.generateKeyPair(2048, "001-recovery");
        // The public key is read while the session is still open.
        PublicKey publicKey = token.getPublicKey(keyPair.getPublic());

        // Closing the shared session means signHashedDataRaw must open a new one and log in again
        // before it can sign.
        token.closeSession();
        byte[] signature = token.signHashedDataRaw(sha256DigestInfo(), keyPair.getPrivate());

        // After signing, the token must hold a session id other than -1.
        assertNotEquals(-1, token.getSessionId());
        assertTrue(verifies(signature, publicKey));

        // a token opened without a slot searches for one, and reopens the slot it found (no logon here)
        KPkcs11Token searched = new KPkcs11Token(SoftHsm.LIBRARY);
        // Set before loadDriver and openSession, so this token is used without calling login.
        searched.m_useModuleProtection = true;
        searched.loadDriver();
        searched.openSession(false);
        searched.closeSession();
        // Drawing random bytes after closeSession must reopen a session on its own.
        assertEquals(8, searched.generateRandomBytes(8).length);
    }

    @Test
    void randomBytesAesKeysAndOids() throws Exception
    {
        // Two 32-byte draws are expected to differ.
        assertFalse(java.util.Arrays.equals(token.generateRandomBytes(32), token.generateRandomBytes(32)));

        assertEquals(256, token.generateAESKey(256, "001-aes").getAesKeySize());
        // A second delete of the same label must fail, which shows the first delete removed the
        // key.
        token.deleteAESKey("001-aes");
        assertThrows(KEzSignException.class, () -> token.deleteAESKey("001-aes"));

        // The expected DER encoding of the OID string passed below.
        byte[] rsaEncryptionOid = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01};
        // encodeOid must produce exactly these bytes.
        assertArrayEquals(rsaEncryptionOid, token.encodeOid("1.2.840.113549.1.1.1"));
    }
}
