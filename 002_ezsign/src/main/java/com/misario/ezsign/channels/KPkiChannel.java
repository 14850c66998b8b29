/*
 * Reads one numbered channel's settings from a Properties set and then signs and verifies data
 * with RSA keys that a token holds and a per-channel key store tracks. Signing hashes the data
 * unless it is already a digest, and optionally hashes a set of signed attributes in its place. It
 * then wraps the hash in a DigestInfo and has the token sign it, returning either a PKCS#7
 * SignedData or the bare signature bytes. Verification decrypts the RSA block with the signer
 * certificate's public key and rebuilds the expected DigestInfo from the caller's data, then
 * compares the two byte for byte. Before decrypting, it builds a PKIX path from the signer
 * certificate to a root held in the channel store. The constructor must load properties and the
 * key store before anything else runs, since every other method reads m_token, m_channelKeyStore
 * and the configured fields.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Store;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * All configuration lives in instance fields that loadProperties fills once at construction; only
 * the two bypass flags can be changed afterwards, through their setters, and they take effect on
 * the next trust check.
 */
public class KPkiChannel extends KChannel
{
    /**
     * Selects which certificates getCertsToInclude places into a PKCS#7; the signer certificate is
     * added in every case, and the options differ only in how much of its issuer chain follows.
     */
    enum CertsToInclude
    {
        ALLEXCEPTROOT,
        SIGNERONLY,
        ALL
    };

    /**
     * Hash choices accepted by setSignatureHash; getAlgorithmIdentifier and getHashAlgorithmName
     * turn a constant into an RSA signature identifier and a JCA digest name respectively.
     */
    public enum SignatureHash
    {
        SHA1,
        SHA224,
        SHA256,
        SHA384,
        SHA512,
        SHA512_224,
        SHA512_256,
        SHA3_224,
        SHA3_256,
        SHA3_384,
        SHA3_512,
        SHA3_KE218,
        SHA3_KE256
    };

    /**
     * PKCS7 yields an encoded SignedData structure; RAW yields only the RSA signature bytes over a
     * DigestInfo, which verifyRawSignature checks against a separately supplied signer
     * certificate.
     */
    public enum SignatureType
    {
        PKCS7,
        RAW
    };

    /**
     * Compared case-insensitively in checkSignerCertTrusted: any text other than NONE adds a
     * revocation checker, and only CRL changes its options.
     */
    String m_revCheckType = "";
    /**
     * Object id under which the key store holds both the signing private key and the signer
     * certificate, so one id serves signDataPkcs7, signDataRaw and getCertsToInclude.
     */
    String m_signingKeyId;

    /**
     * These initial values last only for a disabled channel, where loadProperties returns early;
     * otherwise they are overwritten, and the hash then defaults to SHA256 rather than SHA1.
     */
    SignatureHash m_signatureHash = SignatureHash.SHA1;
    CertsToInclude m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
    SignatureType m_signatureType = SignatureType.PKCS7;
    /**
     * When true the PKCS#7 carries the signed bytes as an OCTET STRING; when false the signature
     * is detached and a verifier needs the data separately.
     */
    boolean m_includeContent = false;
    /**
     * When true the RSA signature covers a hash of content-type, signing-time and message-digest
     * attributes instead of the content hash itself.
     */
    boolean m_includeSignedAttribs = true;
    /**
     * Used only by verifySignature, which rejects a signer without signed attributes when this is
     * true.
     */
    boolean m_signedAttributesRequired = false;
    /**
     * Both bypass flags are read only by checkSignerCertTrusted; path-build bypass skips the whole
     * trust check, revocation included.
     */
    boolean m_bypassRevocationCheck = false;
    boolean m_bypassPathBuild = false;

    /**
     * The first finder maps names such as "SHA256withRSA" to signature AlgorithmIdentifiers for
     * PKCS#10 requests; the second maps a digest AlgorithmIdentifier back to a name such as
     * "SHA256".
     */
    DefaultSignatureAlgorithmIdentifierFinder m_sigAlgFinder = new DefaultSignatureAlgorithmIdentifierFinder();
    DefaultAlgorithmNameFinder m_hashAlgFinder = new DefaultAlgorithmNameFinder();

    /**
     * Enforced only while verifying, through checkWeakHash; signing with SHA1 is still possible
     * when configured.
     */
    boolean m_denyWeakSignatureHash = true;

    /**
     * Values accepted for the revocationChecker.type property.
     */
    String CRL_REVCHECK_STR = "CRL";
    String OCSP_REV_CHECK_STR = "OCSP";
    String NO_REV_CHECK_STR = "NONE";

    /**
     * Values matched by setCertsToInclude for the includeCerts property.
     */
    String ALLCERTS_STR = "ALL";
    String ALLEXCEPTROOTCERTS_STR = "ALLEXCEPTROOT";
    String SIGNERONLYCERTS_STR = "SIGNERONLY";
    String NOCERTS_STR = "NONE";

    /**
     * Values matched by setSignatureType for the signature.type property.
     */
    String SIG_PKCS7_STR = "PKCS7";
    String SIG_RAW_STR = "RAW";


    /**
     * Name, properties and root are stored first because loadProperties reads m_props and logs
     * m_name; a disabled channel returns with neither token nor key store, so its signing and
     * verifying methods cannot be used.
     */
    public KPkiChannel (String keyStoreRoot, String channelName, int channelNum, Properties props, String masterPassword) throws KEzSignException, KTokenException
    {
        m_name = channelName;
        m_props = props;
        m_keyStoreRoot = keyStoreRoot;

        loadProperties (channelNum, masterPassword);
        if (!m_enabled)
            return;

        // load the keystore for this channel
        String channelPath = m_keyStoreRoot + "/" + m_name;
        // The store lives under root plus "/" plus channel name, for example "/keys/signer1" for
        // root "/keys" and channel "signer1"; it is built with the token just created and its
        // objects are loaded before any lookup by key id.
        m_channelKeyStore = new KChannelKeyStore (channelName, channelPath, m_token);
        m_channelKeyStore.loadObjects();
    }

    /**
     * Every key is prefixed with the channel number, so channel 2 reads "channel.2.enabled",
     * "channel.2.signature.hash", "channel.2.verify.denyWeakSignatureHash" and so on.
     */
    private void loadProperties (int channelNum, String masterPassword) throws KEzSignException, KTokenException
    {
        KSigLog.LogDebug ("Loading properties for channel " + m_name + "...");

        String enabledStr = getProperty ("channel." + channelNum + ".enabled", false, "true");
        // Only the text "true" in any letter case enables the channel; "yes", "1" or an empty
        // value leave it disabled.
        m_enabled = enabledStr.compareToIgnoreCase ("true") == 0;
        KSigLog.LogDebug ("Enabled = " + m_enabled);
        // A disabled channel stops here, so token, key id and every later setting keep their field
        // defaults.
        if (!m_enabled)
            return;

        String tokenType = getProperty ("channel." + channelNum + ".tokenType", true, "");
        // The token must exist before the constructor builds the key store, which is handed
        // m_token.
        m_token = createToken (tokenType, channelNum, masterPassword);
        KSigLog.LogDebug ("Created token type = " + tokenType);

        String propStartStr = "channel." + channelNum + ".signature.";
        m_signingKeyId = getProperty (propStartStr + "keyId", false, "");
        KSigLog.LogDebug ("Signing key ID = " + m_signingKeyId);

        // An unknown hash name fails construction with a KEzSignException, unlike includeCerts and
        // type, which fall back to a default after logging an error.
        String hashAlg = getProperty (propStartStr + "hash", false, "SHA256");
        try
        {
            setSignatureHash (hashAlg);
        }
        catch (NoSuchAlgorithmException e)
        {
            KSigLog.LogError (e.getMessage());
            throw new KEzSignException (e.getMessage());
        }
        KSigLog.LogDebug ("Signature hash = " + hashAlg);

        String includeCertsStr = getProperty (propStartStr + "includeCerts", false, ALLEXCEPTROOTCERTS_STR);
        setCertsToInclude (includeCertsStr);
        KSigLog.LogDebug ("Include certs = " + includeCertsStr);

        String includeContentStr = getProperty (propStartStr + "includeContent", false, "false");
        m_includeContent = includeContentStr.compareToIgnoreCase ("true") == 0;
        KSigLog.LogDebug ("Include content = " + m_includeContent);

        String includeSignedAttribsStr = getProperty (propStartStr + "includeSignedAttribs", false, "true");
        m_includeSignedAttribs = includeSignedAttribsStr.compareToIgnoreCase ("true") == 0;
        KSigLog.LogDebug ("Include signed attributes = " + m_includeSignedAttribs);

        String signatureTypeStr = getProperty (propStartStr + "type", false, SIG_PKCS7_STR);
        setSignatureType (signatureTypeStr);
        KSigLog.LogDebug ("Signature Type = " + signatureTypeStr);

        // The revocation type is stored as given and only interpreted when a signer certificate is
        // checked.
        m_revCheckType = getProperty ("channel." + channelNum + ".revocationChecker.type", false, NO_REV_CHECK_STR);

        propStartStr = "channel." + channelNum + ".verify.";

        // This property defaults to "true", so signed attributes are required during verification
        // unless the property says otherwise.
        String signedAttribsRequiredStr = getProperty (propStartStr + "signedAttribsRequired", false, "true");
        m_signedAttributesRequired = signedAttribsRequiredStr.compareToIgnoreCase ("true") == 0;
        KSigLog.LogDebug ("Signed attributes required = " + m_signedAttributesRequired);


        String denyWeakHashStr = getProperty (propStartStr + "denyWeakSignatureHash", false, "true");
        m_denyWeakSignatureHash = denyWeakHashStr.compareToIgnoreCase ("true") == 0;
        KSigLog.LogDebug ("Deny weak signature hash = " + m_denyWeakSignatureHash);
    }

    /**
     * The warning is logged only when bypassing is switched on; switching it off is silent.
     */
    public void setBypassRevocationCheck (boolean bypassRevCheck)
    {
        if (bypassRevCheck)
            KSigLog.LogDebug ("By-passing revocation checking.  The certificates being validated may be REVOKED!");

        m_bypassRevocationCheck = bypassRevCheck;
    }

    /**
     * Setting this skips checkSignerCertTrusted entirely, so neither path building nor revocation
     * checking happens during verification.
     */
    public void setBypassPathBuild (boolean bypassPathBuild)
    {
        if (bypassPathBuild)
            KSigLog.LogDebug ("By-passing path building.  The certificates being validated may not be trusted!");

        m_bypassPathBuild = bypassPathBuild;
    }

    /**
     * Case-insensitive match: "signeronly" selects SIGNERONLY, while an unrecognised value such as
     * "xyz" is logged and replaced by ALLEXCEPTROOT.
     */
    private void setCertsToInclude (String certsToInclude)
    {
        if (certsToInclude.compareToIgnoreCase (ALLCERTS_STR) == 0)
            m_certsToInclude = CertsToInclude.ALL;
        else if (certsToInclude.compareToIgnoreCase (ALLEXCEPTROOTCERTS_STR) == 0)
            m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
        else if (certsToInclude.compareToIgnoreCase (SIGNERONLYCERTS_STR) == 0)
            m_certsToInclude = CertsToInclude.SIGNERONLY;
        else
        {
            KSigLog.LogError ("Unknown option specified for includeCerts option: " + certsToInclude + " defaulting to ALLEXCEPTROOT");
            m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
        }
    }

    /**
     * Case-insensitive match with the same fallback pattern: "raw" selects RAW, anything
     * unrecognised is logged and treated as PKCS7.
     */
    private void setSignatureType (String signatureType)
    {
        if (signatureType.compareToIgnoreCase (SIG_PKCS7_STR) == 0)
            m_signatureType = SignatureType.PKCS7;
        else if (signatureType.compareToIgnoreCase (SIG_RAW_STR) == 0)
            m_signatureType = SignatureType.RAW;
        else
        {
            KSigLog.LogError ("Unknown option specified for signature type option: " + signatureType + " defaulting to PKCS7");
            m_signatureType = SignatureType.PKCS7;
        }
    }

    /**
     * Names use underscores and no dashes: "sha512_256" selects SHA512_256, while "SHA-256"
     * matches nothing and throws, which loadProperties turns into a constructor failure.
     */
    private void setSignatureHash (String hashAlg) throws NoSuchAlgorithmException
    {
        if (hashAlg.compareToIgnoreCase ("SHA1") == 0)
            m_signatureHash = SignatureHash.SHA1;
        else if (hashAlg.compareToIgnoreCase ("SHA224") == 0)
            m_signatureHash = SignatureHash.SHA224;
        else if (hashAlg.compareToIgnoreCase ("SHA256") == 0)
            m_signatureHash = SignatureHash.SHA256;
        else if (hashAlg.compareToIgnoreCase ("SHA384") == 0)
            m_signatureHash = SignatureHash.SHA384;
        else if (hashAlg.compareToIgnoreCase ("SHA512") == 0)
            m_signatureHash = SignatureHash.SHA512;
        else if (hashAlg.compareToIgnoreCase ("SHA512_224") == 0)
            m_signatureHash = SignatureHash.SHA512_224;
        else if (hashAlg.compareToIgnoreCase ("SHA512_256") == 0)
            m_signatureHash = SignatureHash.SHA512_256;
        else if (hashAlg.compareToIgnoreCase ("SHA3_224") == 0)
            m_signatureHash = SignatureHash.SHA3_224;
        else if (hashAlg.compareToIgnoreCase ("SHA3_256") == 0)
            m_signatureHash = SignatureHash.SHA3_256;
        else if (hashAlg.compareToIgnoreCase ("SHA3_384") == 0)
            m_signatureHash = SignatureHash.SHA3_384;
        else if (hashAlg.compareToIgnoreCase ("SHA3_512") == 0)
            m_signatureHash = SignatureHash.SHA3_512;
        else if (hashAlg.compareToIgnoreCase ("SHA3_KE218") == 0)
            m_signatureHash = SignatureHash.SHA3_KE218;
        else if (hashAlg.compareToIgnoreCase ("SHA3_KE256") == 0)
            m_signatureHash = SignatureHash.SHA3_KE256;
        else
        {
            KSigLog.LogError ("Unknown hash algorithm: " + hashAlg);
            throw new NoSuchAlgorithmException ("Unknown hash algorithm: " + hashAlg);
        }
    }

    /**
     * Supplies the signatureAlgorithm field of a PKCS#10 request; any constant without its own
     * case gets the SHA1withRSA identifier.
     */
    private AlgorithmIdentifier getAlgorithmIdentifier (SignatureHash hashAlg)
    {
        switch (hashAlg)
        {
            case SHA1:
                return m_sigAlgFinder.find ("SHA1withRSA");

            case SHA224:
                return m_sigAlgFinder.find ("SHA224withRSA");

            case SHA256:
                return m_sigAlgFinder.find ("SHA256withRSA");

            case SHA384:
                return m_sigAlgFinder.find ("SHA384withRSA");

            case SHA512:
                return m_sigAlgFinder.find ("SHA512withRSA");

            case SHA512_224:
                return m_sigAlgFinder.find ("SHA512(224)withRSA");

            case SHA512_256:
                return m_sigAlgFinder.find ("SHA512(256)withRSA");

            case SHA3_224:
                return m_sigAlgFinder.find ("SHA3-224withRSA");

            case SHA3_256:
                return m_sigAlgFinder.find ("SHA3-256withRSA");

            case SHA3_384:
                return m_sigAlgFinder.find ("SHA3-384withRSA");

            case SHA3_512:
                return m_sigAlgFinder.find ("SHA3-512withRSA");

            default:
                return m_sigAlgFinder.find ("SHA1withRSA");
        }
    }

    /**
     * The finder returns names without a dash, such as "SHA256", while MessageDigest expects the
     * JCA form; verifyRawSignature uses this to hash data with the algorithm named inside the
     * decrypted DigestInfo.
     */
    private String getHashAlgorithmName (AlgorithmIdentifier hashAlgId)
    {
        String hashAlgNoDash = m_hashAlgFinder.getAlgorithmName (hashAlgId);
        // SHA3 names hold their dash already, and a name the finder does not know comes back as its OID
        if (hashAlgNoDash.startsWith ("SHA3") || !hashAlgNoDash.startsWith ("SHA"))
            return hashAlgNoDash;
        // Inserts the dash after the first three characters: "SHA256" becomes "SHA" + "-" + "256",
        // that is "SHA-256", and "SHA512" becomes "SHA-512".
        return hashAlgNoDash.substring (0, 3) + "-" + hashAlgNoDash.substring (3, hashAlgNoDash.length());
    }

    /**
     * Gives the JCA MessageDigest name, which signDataPkcs7 also passes to AlgorithmId.get;
     * constants without a case fall to "SHA-1".
     */
    private String getHashAlgorithmName (SignatureHash hashAlg)
    {
        switch (hashAlg)
        {
            case SHA1:
                return "SHA-1";

            case SHA224:
                return "SHA-224";

            case SHA256:
                return "SHA-256";

            case SHA384:
                return "SHA-384";

            case SHA512:
                return "SHA-512";

            case SHA512_224:
                return "SHA-512/224";

            case SHA512_256:
                return "SHA-512/256";

            case SHA3_224:
                return "SHA3-224";

            case SHA3_256:
                return "SHA3-256";

            case SHA3_384:
                return "SHA3-384";

            case SHA3_512:
                return "SHA3-512";

            default:
                return "SHA-1";
        }
    }

    /**
     * Expects a name holding "with" after at least three characters, as produced by
     * getSignatureAlgFromSigner; "SHA256withRSA" gives "SHA-256", "SHA512(224)withRSA" gives
     * "SHA-512/224", and "SHA3-256withRSA" stays "SHA3-256".
     */
    private String getHashAlgFromSignatureAlg (String signatureAlg)
    {
        // SHA512(224) is SHA-512/224; SHA3 names hold their dash already
        String digestName = signatureAlg.substring (0, signatureAlg.indexOf ("with")).replace ("(", "/").replace (")", "");
        if (digestName.startsWith ("SHA3"))
            return digestName;
        String firstPart = digestName.substring (0, 3);
        String secondPart = digestName.substring (3);

        return firstPart + "-" + secondPart;
    }

    /**
     * Builds and signs the request in the same DigestInfo-then-token sequence as the signing
     * paths; the digest and signature identifier follow sigHash while the DigestInfo follows
     * m_signatureHash, and generateCSR passes m_signatureHash so all three agree.
     */
    private PKCS10CertificationRequest buildRequest (X500Name subject, SubjectPublicKeyInfo publicKeyInfo, KObject privKey, SignatureHash sigHash) throws Exception
    {
        CertificationRequestInfo info = new CertificationRequestInfo (subject, publicKeyInfo, null);
        // The signature must cover exactly the DER bytes that CertificationRequest later embeds,
        // so the info is encoded once here and hashed from that encoding.
        byte [] encodedReq = info.getEncoded ("DER");

        byte [] hashedRequest = getDigest (getHashAlgorithmName (sigHash), encodedReq);

        byte [] digestInfoData = getDigestInfo (hashedRequest, m_signatureHash);

        byte [] signature = m_token.signHashedDataRaw (digestInfoData, privKey);

        // The token's signature bytes go into a BIT STRING alongside the unchanged info and the
        // matching algorithm identifier, forming the complete PKCS#10 structure.
        return new PKCS10CertificationRequest (new CertificationRequest (info, getAlgorithmIdentifier (sigHash), new DERBitString (signature)));
    }

    /**
     * Creates and stores a fresh key pair, reads its public key back from the token and produces a
     * PEM request; any failure becomes a KEzSignException, and nothing here removes a key pair
     * already saved by generateKeyPair.
     */
    public String generateCSR (int keySize, String requestedDn) throws KEzSignException
    {
        try
        {
            KKeyPair kp = generateKeyPair (keySize);

            PublicKey publicKey = m_token.getPublicKey (kp.getPublic());

            // PublicKey.getEncoded returns an X.509 SubjectPublicKeyInfo in DER, so it is parsed
            // back into the Bouncy Castle form the request info needs.
            SubjectPublicKeyInfo info =
                    SubjectPublicKeyInfo.getInstance ((ASN1Sequence) new ASN1InputStream (new ByteArrayInputStream (
                            publicKey.getEncoded())).readObject());

            // RFC4519Style parses the DN text using that standard's attribute names, so a value
            // such as "cn=Test,o=Example" becomes an X500Name with those two attributes.
            PKCS10CertificationRequest req = buildRequest (new X500Name (RFC4519Style.INSTANCE, requestedDn), info, kp.getPrivate(), m_signatureHash);

            byte [] reqData = req.getEncoded();

            // The MIME encoder breaks lines at 76 characters with CRLF, matching the CRLF placed
            // around the PEM header and footer.
            String reqB64 = Base64.getMimeEncoder().encodeToString (reqData);

            return "-----BEGIN CERTIFICATE REQUEST-----\r\n" + reqB64 + "\r\n-----END CERTIFICATE REQUEST-----";
        }
        catch (Exception e)
        {
            throw new KEzSignException ("There was an error generating the PKCS#10 request. " + e.getMessage());
        }
    }

    /**
     * Returns the key store's list as is; any failure while reading it is rewrapped with its
     * message.
     */
    public ArrayList getAllCerts() throws KEzSignException
    {
        try
        {
            return m_channelKeyStore.getAllCertificates();
        }
        catch (Exception ex)
        {
            throw new KEzSignException ("Could not obtain all certificates from the channel: " + ex.getMessage());
        }
    }

    /**
     * The signer always comes first, which signDataPkcs7 relies on when it takes element 0; for
     * signer, intermediate and root all in the store, SIGNERONLY gives [signer], ALLEXCEPTROOT
     * gives [signer, intermediate], and ALL or getAll true gives all three.
     */
    public X509Certificate[] getCertsToInclude (boolean getAll) throws KEzSignException
    {
        // The signer's certificate is stored under the object id of its signing key
        X509Certificate signerCert = m_channelKeyStore.getCertObj (m_signingKeyId).getCertificate();
        ArrayList<X509Certificate> certs = new ArrayList<>();
        certs.add (signerCert);

        // getAll true overrides the configured option with ALL.
        CertsToInclude certsToInclude = getAll ? CertsToInclude.ALL : m_certsToInclude;
        if (certsToInclude != CertsToInclude.SIGNERONLY)
        {
            // then its issuers up the chain
            ArrayList<X509Certificate> storeCerts = m_channelKeyStore.getAllCertificates();
            X509Certificate issuer = findIssuer (signerCert, storeCerts);
            // The contains check ends the walk when findIssuer returns a certificate already
            // listed; a self-signed signer finds itself as issuer, so the result holds just that
            // one certificate even under ALL.
            while (issuer != null && !certs.contains (issuer))
            {
                // A root ends the walk; it is added only under ALL, so ALLEXCEPTROOT stops one
                // step short of it.
                if (KCertUtils.IsCertRoot (issuer))
                {
                    if (certsToInclude == CertsToInclude.ALL)
                        certs.add (issuer);
                    break;
                }
                certs.add (issuer);
                issuer = findIssuer (issuer, storeCerts);
            }
        }

        return certs.toArray (new X509Certificate [certs.size()]);
    }

    /**
     * A matching subject name alone is not enough: the candidate's public key must also verify the
     * certificate's signature, so two CAs sharing a name resolve to the one that signed it;
     * returns null when no candidate passes.
     */
    private X509Certificate findIssuer (X509Certificate cert, ArrayList<X509Certificate> storeCerts)
    {
        for (X509Certificate issuer : storeCerts)
        {
            try
            {
                // Any exception from the comparison or from verify counts as "not this issuer" and
                // the search moves on to the next candidate.
                if (issuer.getSubjectX500Principal().equals (cert.getIssuerX500Principal()))
                {
                    cert.verify (issuer.getPublicKey());
                    return issuer;
                }
            }
            catch (Exception e)
            {
                // not issued by this certificate
            }
        }
        return null;
    }

    /**
     * When dataIsDigest is true the caller must pass a hash made with the configured algorithm;
     * neither branch checks its length.
     */
    public byte [] signData (byte [] dataToSign, boolean dataIsDigest) throws KSigningException
    {
        switch (m_signatureType)
        {
            case PKCS7:
                return signDataPkcs7 (dataToSign, dataIsDigest);

            case RAW:
                return signDataRaw (dataToSign, dataIsDigest);

            default:
                return signDataPkcs7 (dataToSign, dataIsDigest);
        }
    }


    /**
     * With signed attributes on, the RSA block covers the hash of the encoded attribute set, which
     * itself carries the content hash as its message digest; with them off, the block covers the
     * content hash directly.
     */
    private byte [] signDataPkcs7 (byte [] dataToSign, boolean dataIsDigest) throws KSigningException
    {
        try
        {
            KSigLog.LogDebug ("Generating a PKCS7 signature...");

            KObject privateKey = m_channelKeyStore.getPrivateKeyObj (m_signingKeyId);

            String digestName = getHashAlgorithmName (m_signatureHash);

            byte [] digestedContent = hashOriginalData (dataToSign, dataIsDigest, digestName);

            byte [] bytesToSign = null;
            PKCS9Attributes authenticatedAttributes = null;
            // The attribute set holds the data content type, the current time as signing time, and
            // the content hash as the message digest that verifySignedAttributes later checks.
            if (m_includeSignedAttribs)
            {
                // add authenitcated attributes if specified - this should be true by default for a PKCS7 signature
                PKCS9Attribute [] authenticatedAttributeList =
                        {
                                new PKCS9Attribute (PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                                new PKCS9Attribute (PKCS9Attribute.SIGNING_TIME_OID, new Date()),
                                new PKCS9Attribute (PKCS9Attribute.MESSAGE_DIGEST_OID, digestedContent)
                        };

                authenticatedAttributes = new PKCS9Attributes (authenticatedAttributeList);

                // The signature covers the hash of this exact DER encoding, and a verifier
                // recomputes the hash from the encoded attribute set it finds in the SignerInfo.
                byte [] signedAttribs = authenticatedAttributes.getDerEncoding();

                bytesToSign = getDigest (digestName, signedAttribs);
            }
            else
            {
                bytesToSign = digestedContent;
            }

            // Wrapping the hash in a DigestInfo records which hash was used inside the RSA block;
            // both verification paths decrypt the block and read or rebuild this structure.
            byte [] digestInfoData = getDigestInfo (bytesToSign, m_signatureHash);

            byte [] signatureBytes = m_token.signHashedDataRaw (digestInfoData, privateKey);

            // Include content ?
            ContentInfo contentInfo = null;
            // With content included the SignedData is attached; with null content it is detached
            // and the verifier must be given the data.
            if (m_includeContent)
            {
                contentInfo = new ContentInfo (ContentInfo.DATA_OID, new DerValue (DerValue.tag_OctetString, dataToSign));
            }
            else
            {
                contentInfo = new ContentInfo (ContentInfo.DATA_OID, null);
            }

            // false means the configured includeCerts option applies; element 0 is always the
            // signer certificate.
            X509Certificate [] certificates = getCertsToInclude (false);
            X509Certificate signingCert = certificates [0];

            // Set unauthenticated attributes (null)
            PKCS9Attributes unauthenticatedAttribs = null;
            BigInteger serial = signingCert.getSerialNumber();

            // The signer is identified by issuer name and serial number of the signer certificate,
            // with the digest algorithm named by its JCA name and rsaEncryption as the signature
            // algorithm.
            SignerInfo si = new SignerInfo (new sun.security.x509.X500Name (signingCert.getIssuerDN().getName()),
                    serial,
                    AlgorithmId.get (digestName),
                    authenticatedAttributes,
                    new AlgorithmId (AlgorithmId.RSAEncryption_oid),
                    signatureBytes,
                    unauthenticatedAttribs);

            SignerInfo [] signerInfos = {si};
            // The SignedData digestAlgorithms set lists the one digest used by the single signer.
            AlgorithmId [] digestAlgorithmIds = {AlgorithmId.get(digestName)};

            PKCS7 p7 = new PKCS7 (digestAlgorithmIds, contentInfo, certificates, signerInfos);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            // Writes the complete ContentInfo-wrapped SignedData as DER into the buffer.
            p7.encodeSignedData (outStream);

            KSigLog.LogDebug ("Signature generated OK");

            byte [] sigData = outStream.toByteArray();

            KSigLog.LogDebug ("Signature data: " + KConvert.ToBase64String (sigData));

            return sigData;
        }
        catch (Exception e)
        {
            // Every failure, including a missing key or certificate, is reported as a
            // KSigningException carrying only the cause's message.
            throw new KSigningException ("There was an error generating the signature. " + e.getMessage());
        }
    }

    /**
     * Produces only the RSA signature over a DigestInfo of the hash, without certificates or
     * attributes; a verifier needs the signer certificate from elsewhere, as verifyRawSignature
     * requires.
     */
    private byte [] signDataRaw (byte [] dataToSign, boolean dataIsDigest) throws KSigningException
    {
        try
        {
            KSigLog.LogDebug ("Generating a PKCS1 signature...");

            KObject privateKey = m_channelKeyStore.getPrivateKeyObj (m_signingKeyId);

            String digestAlgorithm = getHashAlgorithmName (m_signatureHash);

            byte [] digestedBytes = hashOriginalData (dataToSign, dataIsDigest, digestAlgorithm);

            byte [] digestInfoData = getDigestInfo (digestedBytes, m_signatureHash);

            byte [] signatureBytes = m_token.signHashedDataRaw (digestInfoData, privateKey);

            KSigLog.LogDebug ("Signature raw data: " + KConvert.ToBase64String (signatureBytes));

            return signatureBytes;
        }
        catch (Exception e)
        {
            throw new KSigningException ("There was an error generating the raw signature. " + e.getMessage());
        }
    }

    /**
     * Passes the bytes to the token unchanged, with no hashing and no DigestInfo wrapping, so the
     * caller must supply the complete block to be signed.
     */
    private byte [] rsaEncrypt (byte [] dataToSign) throws KSigningException
    {
        try
        {
            KSigLog.LogDebug ("Generating a RAW signature (no hashing will be performed)...");

            KObject privateKey = m_channelKeyStore.getPrivateKeyObj (m_signingKeyId);

            byte [] signatureBytes = m_token.signHashedDataRaw (dataToSign, privateKey);

            KSigLog.LogDebug ("Signature raw data: " + KConvert.ToBase64String (signatureBytes));

            return signatureBytes;
        }
        catch (Exception e)
        {
            throw new KSigningException ("There was an error generating the raw signature. " + e.getMessage());
        }
    }

    /**
     * Random bytes come straight from the token; numBytes is not checked here.
     */
    public byte [] generateRandom (int numBytes) throws KEzSignException
    {
        return m_token.generateRandomBytes (numBytes);
    }

    public boolean certHasAssociatedKey (X509Certificate cert)
    {
        return m_channelKeyStore.certHasAssociatedKey (cert);
    }

    /**
     * An empty id from the key store means the certificate is not held yet; a certificate already
     * present is skipped without an error.
     */
    public void importCertificate (X509Certificate cert) throws KEzSignException
    {
        if (m_channelKeyStore.getCertificateId (cert).length() == 0)
        {
            m_channelKeyStore.importCertificate (cert);
        }
        // else - already have this cert - skip
    }

    public String getCertificateId (X509Certificate cert)
    {
        return m_channelKeyStore.getCertificateId (cert);
    }

    /**
     * On failure the message names the certificate by subject, issuer and hexadecimal serial
     * number together with the channel and the underlying error.
     */
    public void deleteCertificate (X509Certificate certToDelete) throws KEzSignException
    {
        try
        {
            m_channelKeyStore.removeCertFromStore (certToDelete);
        }
        catch (Exception e)
        {
            throw new KEzSignException ("Failed to delete certificate with Subject DN: " + certToDelete.getSubjectDN().getName() +
                                        " Issuer DN: " + certToDelete.getIssuerDN().getName() +
                                        "Serial Number: " + certToDelete.getSerialNumber().toString (16) +
                                        " from channel " + m_name + " (" + e.getMessage() + ")");
        }
    }

    /**
     * The key store supplies a new object id before the token generates the pair, and both halves
     * are saved and added to the store before the pair is returned.
     */
    private KKeyPair generateKeyPair (int keySize) throws KEzSignException
    {
        try
        {
            KKeyPair keyPair = m_token.generateKeyPair (keySize, m_channelKeyStore.generateObjectId());
            KSigLog.LogEvent ("Key pair created OK");
            m_channelKeyStore.saveObjectAndAddToStore (keyPair.getPublic());
            m_channelKeyStore.saveObjectAndAddToStore (keyPair.getPrivate());

            return keyPair;
        }
        catch (Exception e)
        {
            throw new KEzSignException (e.getMessage());
        }
    }

    /**
     * The encryption identifier is rebuilt with NULL parameters from the signer's OID, and the
     * generator combines it with the digest identifier into a name such as "SHA256withRSA", which
     * checkWeakHash and getHashAlgFromSignatureAlg both consume.
     */
    private String getSignatureAlgFromSigner (SignerInformation si)
    {
        AlgorithmIdentifier digestAlgId = si.getDigestAlgorithmID();
        AlgorithmIdentifier encAlgId = new AlgorithmIdentifier (new ASN1ObjectIdentifier (si.getEncryptionAlgOID()), DERNull.INSTANCE);

        DefaultCMSSignatureAlgorithmNameGenerator algGen = new DefaultCMSSignatureAlgorithmNameGenerator();

        return algGen.getSignatureName (digestAlgId, encAlgId);
    }

    /**
     * The second array is the encoded messageDigest attribute, so its last bytes must equal the
     * content hash; for SHA-256 a 32-byte digest requires a 49-byte encoding, whose bytes 17 to 48
     * are compared.
     */
    private boolean digestMatchesEncodedDigest (byte [] contentDigest, byte [] signedAttribsContentDigest)
    {
        try
        {
            // PKCS7 include a short header for the digest information
            int numLeadingAsn1Chars = 17;

            // Ensure the arrays are the correct length
            if (contentDigest.length + numLeadingAsn1Chars != signedAttribsContentDigest.length)
                return false;

            // Given the length check above, this rejects an empty content digest against a 17-byte
            // encoding.
            if (contentDigest.length == 0 || signedAttribsContentDigest.length == 0)
                return false;

            // Do a byte by byte match for each byte of the two arrays (digest from the content and digest from the signed attributes)
            // The encoded signed attribute digest is preceded by a 17 byte ASN.1 header
            for (int digesti = 0; digesti < contentDigest.length; digesti++)
            {
                if (contentDigest [digesti] != signedAttribsContentDigest [digesti + numLeadingAsn1Chars])
                    return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Throws instead of returning false, so each mismatch stops verification; in verifySignature
     * whole DigestInfo encodings are compared, algorithm identifier included, while
     * verifyRawSignature compares bare digests.
     */
    private void digestsMatch (byte [] contentDigest, byte [] signatureDigest) throws Exception
    {
        try
         {
             // sanity check digest lengths
             if (contentDigest.length != signatureDigest.length)
                 throw new Exception ("The content digest length does not match the digest length from the decrypted signature - possible hash mismatch");

             // Ensure the arrays are not empty
             if (contentDigest.length == 0)
                 throw new Exception ("The content digest length was zero");


             if (signatureDigest.length == 0)
                 throw new Exception ("The decrypted signature digest length was zero");


             // do a byte by byte match on the two digests
             for (int digesti = 0; digesti < contentDigest.length; digesti++)
             {
                if (contentDigest [digesti] != signatureDigest [digesti])
                    throw new Exception ("The content digest does not match the decrypted signature digest (but lengths are equal)");
             }
         }
         catch (Exception e)
         {
             // Every failure above is rethrown with one shared message that keeps the specific
             // reason at its end.
             throw new Exception ("The signature did not verify against the provided data.  The original data has been altered, there may be encoding differences or the data is corrupt. Error: " + e.getMessage());
         }
    }

    /**
     * True only when the certificate is among the channel store's certificates; a null certificate
     * or an error while reading the store gives false.
     */
    private boolean isRootTrusted (X509Certificate rootCert)
    {
        if (rootCert == null)
            return false;

        try
        {
            if (!m_channelKeyStore.getAllCertificates().contains (rootCert))
                return false;
        }
        catch (KEzSignException e)
        {
            KSigLog.LogDebug ("There was an error whilst checking if the certificate " + rootCert.getSubjectDN().getName()
                                 + " Serial Num: " + rootCert.getSerialNumber().toString (16) + " was a root.  Error: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Trust anchors are the certificates in the channel store that KCertUtils reports as roots,
     * and path candidates are every store certificate plus the signer and supplied others; a store
     * without roots cannot give PKIXBuilderParameters a non-empty anchor set, so it throws and the
     * signer is reported untrusted.
     */
    private void checkSignerCertTrusted (X509Certificate signerCert, Collection<X509Certificate> otherCerts) throws Exception
    {
        if (m_bypassPathBuild)
            return;

        try
        {
            // The root certificates in the channel's store are the trusted ones
            ArrayList<X509Certificate> pathCerts = m_channelKeyStore.getAllCertificates();
            Set<TrustAnchor> trustedRoots = new HashSet<>();
            for (X509Certificate cert : pathCerts)
            {
                if (KCertUtils.IsCertRoot (cert))
                    trustedRoots.add (new TrustAnchor (cert, null));
            }
            pathCerts.add (signerCert);
            pathCerts.addAll (otherCerts);

            // The selector names the signer certificate as the target, so the builder has to find
            // a path from that exact certificate to one of the anchors.
            X509CertSelector target = new X509CertSelector();
            target.setCertificate (signerCert);
            PKIXBuilderParameters params = new PKIXBuilderParameters (trustedRoots, target);
            params.addCertStore (CertStore.getInstance ("Collection", new CollectionCertStoreParameters (pathCerts)));

            CertPathBuilder builder = CertPathBuilder.getInstance ("PKIX");
            // Default revocation checking is switched off so that revocation is checked only
            // through the explicit checker added below, and only when the channel asks for it.
            params.setRevocationEnabled (false);
            if (!m_bypassRevocationCheck && m_revCheckType.compareToIgnoreCase (NO_REV_CHECK_STR) != 0)
            {
                PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) builder.getRevocationChecker();
                // For CRL the checker prefers CRLs; for OCSP or any other non-NONE text it keeps
                // its defaults, which prefer OCSP with CRLs as fallback.
                if (m_revCheckType.compareToIgnoreCase (CRL_REVCHECK_STR) == 0)
                    revocationChecker.setOptions (EnumSet.of (PKIXRevocationChecker.Option.PREFER_CRLS));
                params.addCertPathChecker (revocationChecker);
            }
            // The result is discarded; only the exception matters, since a failed build throws and
            // is rewrapped below.
            builder.build (params);
        }
        catch (Exception e)
        {
            throw new Exception ("The signer certificate " + signerCert.getSubjectDN().getName() + " could not be validated to a root certificate the channel trusts. " + e.getMessage());
        }
    }

    /**
     * A new MessageDigest is created for each call, so no state carries over between hashes; an
     * unknown JCA name throws NoSuchAlgorithmException.
     */
    private byte [] getDigest (String digestName, byte [] data) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance (digestName);
        digest.update (data);
        return digest.digest();
    }

    /**
     * Checks the start of the signature name: "SHA224withRSA" passes through "SHA2",
     * "SHA512(224)withRSA" through "SHA5" and "SHA3-256withRSA" through "SHA3", while
     * "SHA1withRSA" or "MD5withRSA" is rejected.
     */
    private void checkWeakHash (String signatureName, String otherText) throws NoSuchAlgorithmException
    {
        // Make sure we have SHA2+ hash
        if (m_denyWeakSignatureHash)
        {
            String upperName = signatureName.toUpperCase();
            if (!upperName.startsWith ("SHA2") && !upperName.startsWith ("SHA3") && !upperName.startsWith ("SHA5"))
            {
                throw new NoSuchAlgorithmException ("Deny Weak Hash is True.  " +
                                                    otherText + "The algorithm " + signatureName +  " is weak and has therefore been rejected.  " +
                                                    "To permit this algorithm set the denyWeakSignatureHash property to false");
            }
        }
    }

    private byte [] hashData (byte [] contentBytes, String digestName) throws NoSuchAlgorithmException
    {
        return getDigest (digestName, contentBytes);
    }

    /**
     * A digest given by the caller is returned unchanged, with no check that its length fits the
     * named algorithm.
     */
    private byte [] hashOriginalData (byte [] contentBytes, boolean dataIsDigest, String digestName) throws NoSuchAlgorithmException
    {
        // Hash the content/data if it is not already a hash (digest)
        byte [] hashedBytes = null;
        if (dataIsDigest)
        {
            hashedBytes = contentBytes;
        }
        else
            hashedBytes = hashData (contentBytes, digestName);

        return hashedBytes;
    }

    /**
     * Applies the signer's public key to the signature block with the JCE "RSA" cipher; callers
     * treat the output as the encoded DigestInfo, and each JCE failure is rethrown with a message
     * naming its likely cause.
     */
    byte [] decryptSignature (byte [] signature, X509Certificate signerCert) throws Exception
    {
        Cipher cipher = null;
        try
        {
            cipher = Cipher.getInstance ("RSA");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new Exception ("The RSA algorithm was not recognised");
        }
        catch (NoSuchPaddingException e)
        {
            throw new Exception ("The padding mechanism is not recognised");
        }

        try
        {
            cipher.init (Cipher.DECRYPT_MODE, signerCert.getPublicKey());
        }
        catch (InvalidKeyException e)
        {
            throw new Exception ("The public key obtained from the signer certificate is invalid.  " +
                                 "Check it is the correct type RSA/ECC and the signer certificate is not corrupt. " +
                                 "Error: " + e.getMessage());
        }

        try
        {
            return cipher.doFinal (signature);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new Exception ("The signature block size was not correct.  Error: " + e.getMessage());
        }
        catch (BadPaddingException e)
        {
            throw new Exception ("The signature padding ws not correct.  Th signature should be PKCS#1 padded.  Error: " + e.getMessage());
        }
    }

    /**
     * verifySignature compares this output byte for byte with the DigestInfo decrypted from a
     * signature, so its encoding has to match the one the signer produced.
     */
    private byte [] getDigestInfo (byte [] hashedData, AlgorithmIdentifier digestAlgId) throws Exception
    {
        DigestInfo di = new DigestInfo (digestAlgId, hashedData);
        try
        {
            return di.getEncoded ("BER");
        }
        catch (IOException e)
        {
            throw new Exception ("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
        }
    }

    /**
     * Looks up the digest identifier for the configured hash through getHashAlgIdentifier; any
     * failure, including one from the other overload, is rewrapped, nesting its message.
     */
    private byte [] getDigestInfo (byte [] hashedData, SignatureHash hashAlg) throws Exception
    {
        try
        {
            AlgorithmIdentifier digestAlgId = getHashAlgIdentifier (hashAlg);
            return getDigestInfo (hashedData, digestAlgId);
        }
        catch (Exception e)
        {
            throw new Exception ("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
        }
    }

    /**
     * A null table means the signer had no signed attributes and nothing is checked; when the
     * table lacks a messageDigest attribute, att is null and the resulting NullPointerException
     * reaches verifySignature's handler as a parse error.
     */
    private void verifySignedAttributes (AttributeTable signedAttribs, byte [] bytesToVerify) throws Exception
    {
        // were there signed attributes present in the signature ?
        if (signedAttribs != null)
        {
            // First make sure the signed attributes hold the digest of the original (un-signed) data.
            Attribute att = signedAttribs.get (PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
            byte [] messageDigestBytes = new byte [0];
            try
            {
                messageDigestBytes = att.getEncoded();
            }
            catch (IOException e)
            {
                throw new Exception ("There was an error obtaining the encoded message digest from the signed attributes." +
                                        "  Encoding may be wrong or the signature may be corrupt.  Error: " + e.getMessage());
            }

            // Ensure the unhashed content digest matches the digest from the signed attributes
            if (!digestMatchesEncodedDigest (bytesToVerify, messageDigestBytes))
            {
                throw new Exception ("The supplied digest did not match the signature digest data.");
            }
        }
    }

    /**
     * Order matters: the signer certificate is required, then its chain is checked before any
     * decryption, then the DigestInfo is decoded, its algorithm checked for weakness, and the data
     * hashed and compared; success is a normal return, and every failure throws.
     */
    public void verifyRawSignature (final byte [] signature, byte [] contentBytes, boolean dataIsDigest, X509Certificate signerCert, X509Certificate [] otherCerts) throws Exception
    {
        KSigLog.LogDebug ("Verifying Raw Signature. Signature Data: " + KConvert.ToBase64String (signature));
        KSigLog.LogDebug ("Verifying Raw Signature. Content Data (" + (dataIsDigest ? "digest" : "original data") + "): " + KConvert.BytesToHexStr (contentBytes));

        // We must be supplied the signer certificate, otherwise we cannot verify a raw signature
        if (signerCert == null)
            throw new Exception ("The signer certificate has not been provided.  The signer certificate is required to verify a raw signature");

        // Check the signer certificate chains to a root the channel trusts
        checkSignerCertTrusted (signerCert, otherCerts == null ? new ArrayList<X509Certificate>() : Arrays.asList (otherCerts));

        // Decrypt the signature using the supplied signer certificate
        byte [] decryptedSignature = decryptSignature (signature, signerCert);
        KSigLog.LogDebug ("Verifying Raw Signature. Decrypted the signature with the signer certificate OK");

        try
        {
            // The signature block is a DigestInfo block object, decode it from its byte array
            ASN1Sequence diSequence = ASN1Sequence.getInstance (ASN1Primitive.fromByteArray (decryptedSignature));
            DigestInfo di = new DigestInfo (diSequence);

            // Obtain the hash algorithm from the DigestInfo
            AlgorithmIdentifier algId = di.getAlgorithmId();

            // Check the hash algorithm is not weak and rejected.
            AlgorithmIdentifier rsaAlgId = new AlgorithmIdentifier (PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            // A "withRSA" name is built only so checkWeakHash can judge the hash taken from the
            // signature itself, not the channel's configured hash.
            checkWeakHash (new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName (algId, rsaAlgId), "Checking signature algorithm. ");

            // hash the data if not already a digest
            byte [] providedDataHash = contentBytes;
            // The data is hashed with the algorithm named in the decrypted DigestInfo, so a
            // signature made with any non-weak hash verifies regardless of the channel's own hash
            // setting.
            if (!dataIsDigest)
                providedDataHash = hashData (contentBytes, getHashAlgorithmName (algId));

            // Digest from signature
            byte [] digestFromSignature = di.getDigest();

            // Verify the digest from the data and from the decrypted signature match
            digestsMatch (providedDataHash, digestFromSignature);
            KSigLog.LogDebug ("Verifying Signature. The provided data verified against the signature OK");


            KSigLog.LogDebug ("Verifying Raw Signature. Signature validated OK");
            // validation OK
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new Exception ("The signature algorithm is not supported. " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new Exception (e.getMessage());
        }
        catch (NullPointerException npe)
        {
            throw new Exception ("The signature did not verify. There was an error parsing the signature");
        }
    }

    /**
     * The caller must supply the content or its digest, because this method never reads
     * encapsulated content; every signer in the structure must pass every check, and the first
     * failure throws.
     */
    public void verifySignature (final byte [] signature, byte [] contentBytes, boolean dataIsDigest) throws Exception
    {
        KSigLog.LogDebug ("Verifying Signature. Signature Data: " + KConvert.ToBase64String (signature));
        KSigLog.LogDebug ("Verifying Signature. Content Data (" + (dataIsDigest ? "digest" : "original data") + "): " + KConvert.BytesToHexStr (contentBytes));

        CMSSignedData cms = null;
        try
        {
            cms = new CMSSignedData (signature);

            Store certs = cms.getCertificates();
            ArrayList<X509Certificate> includedCerts = new ArrayList<>();
            // A null selector returns every embedded certificate, and all of them become
            // candidates for building each signer's path.
            for (Object holder : certs.getMatches (null))
                includedCerts.add (new JcaX509CertificateConverter().getCertificate ((X509CertificateHolder) holder));

            // Get the set of signers
            SignerInformationStore store = cms.getSignerInfos();
            Collection signers = store.getSigners();
            // A structure with no signers is rejected outright; an empty loop would otherwise
            // return as if verification had passed.
            if (signers.isEmpty())
                throw new Exception ("The signature did not include any signer information.");

            Iterator signersIter = signers.iterator();

            // A signature could be from multiple signers ...
            while (signersIter.hasNext())
            {
                // Get the signature from the set of signers - Should be 1 signature but can be more...
                SignerInformation si = (SignerInformation) signersIter.next();

                String signatureName = getSignatureAlgFromSigner (si);

                // Check the hash algorithm is not weak and rejected.
                checkWeakHash (signatureName, "Checking signature algorithm. ");

                // Get the signer certificate
                Collection<X509CertificateHolder> collection = certs.getMatches (si.getSID());
                if (collection == null || collection.isEmpty())
                    throw new Exception ("No signer certificate was included in the signature.");

                // Convert to X509 certificate
                X509Certificate signerCert = new JcaX509CertificateConverter().getCertificate (collection.iterator().next());
                KSigLog.LogDebug ("Verifying Signature. Found signer certificate: " + signerCert.getSubjectDN().toString());

                // Check the signer certificate chains to a root the channel trusts, through the certificates included in the signature
                checkSignerCertTrusted (signerCert, includedCerts);

                // Decrypt the hashed signature block
                byte [] digestInfoFromSignature = decryptSignature (si.getSignature(), signerCert);
                KSigLog.LogDebug ("Verifying Signature. Decrypted the signature with the signer certificate OK");

                byte [] digestInfoFromData = null;

                // Digest of the data
                String digestName = getHashAlgFromSignatureAlg (signatureName);
                byte [] bytesToVerify = hashOriginalData (contentBytes, dataIsDigest, digestName);

                // Get any signed attributes
                byte [] signedAttributes = si.getEncodedSignedAttributes();

                // If we don't have any signed attrs then digest the provided data and match with decrypted signature block
                if (signedAttributes == null)
                {
                    if (m_signedAttributesRequired)
                        throw new Exception ("The signature did not include any signed attributes and the signedAttributesRequired is set to true");

                    KSigLog.LogDebug ("Verifying Signature. Signature does not include signed attributes");

                    // Create a DigestInfo ASN.1 block using the digest of the provided data and the correct signer algorithm from the signer info
                    digestInfoFromData = getDigestInfo (bytesToVerify, si.getDigestAlgorithmID());
                }
                else
                {
                    // we have signed attributes, verify them (as well as digest)
                    verifySignedAttributes (si.getSignedAttributes(), bytesToVerify);
                    KSigLog.LogDebug ("Verifying Signature. Signed attributes Message Digest validated against provided data OK");

                    // hash the encoded signed attributes
                    byte [] hashOfSignedAttributes = hashData (signedAttributes, digestName);

                    // Create a DigestInfo ASN.1 block using the digest of the signed attributes and the correct signer algorithm from the signer info
                    digestInfoFromData = getDigestInfo (hashOfSignedAttributes, si.getDigestAlgorithmID());
                }

                // Now check the digestInfo from the signed data block matches the digestInfo built from the content data
                digestsMatch (digestInfoFromSignature, digestInfoFromData);
                KSigLog.LogDebug ("Verifying Signature. The provided data verified against the signature OK");

                KSigLog.LogDebug ("Verifying Signature. Signature validated OK");
            }
        }
        catch (CMSException e)
        {
            throw new Exception ("There was an error parsing the signature data" + e.getMessage());
        }
        catch (CertificateException e)
        {
            throw new Exception ("There was an error obtaining the certificates from signature data. " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new Exception ("The signature algorithm is not supported. " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new Exception (e.getMessage());
        }
        catch (NullPointerException npe)
        {
            throw new Exception ("The signature did not verify. There was an error parsing the signature");
        }
    }

    /**
     * Disconnects only the token; the key store object is left as is.
     */
    @Override
    public void logout()
    {
        m_token.disconnect();
    }
}
