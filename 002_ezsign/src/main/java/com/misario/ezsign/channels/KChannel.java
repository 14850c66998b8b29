/*
 * Supplies the shared plumbing for signing channels: property lookup from m_props, checking a
 * password against the password held by m_token, building a token from a type name, and mapping a
 * hash choice to its ASN.1 algorithm identifier. Of the three token type strings, createToken only
 * compares against the PKCS11 one and rejects every other type. Each digest identifier is built
 * with an explicit DER NULL as its parameters.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.tokens.KPkcs11Token;
import com.misario.ezsign.tokens.KToken;

import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class KChannel
{
    String m_name;
    Properties m_props;
    String m_keyStoreRoot;
    KToken m_token;
    /**
     * Starts as null; no code in this class assigns it.
     */
    KChannelKeyStore m_channelKeyStore = null;
    String SOFTWARE_TOKEN_STR = "SOFTWARE";
    String PKCS11_TOKEN_STR = "PKCS11";
    String HSM9000_TOKEN_STR = "HSM9000";
    /**
     * Public numeric codes for channel kinds; they are static but not final, so any code can
     * reassign them.
     */
    public static int TYPE_ANY = 0;
    public static int TYPE_PKI = 1;
    public static int TYPE_SYM = 2;
    boolean m_enabled = true;

    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * A property that is absent and one set to an empty string are handled the same way. If
     * required is true, either case throws; otherwise defaultValue is returned instead. For
     * example, "" with required false and default "x" gives "x". A non-empty value is returned as
     * stored, without trimming.
     */
    protected String getProperty(String propertyName, boolean required, String defaultValue) throws KEzSignException
    {
        String data = m_props.getProperty(propertyName);
        if (data == null || data.length() == 0)
        {
            if (required)
            {
                throw new KEzSignException("The " + propertyName + " property is missing or enpty");
            }
            else
            {
                data = defaultValue;
            }
        }
        return data;
    }

    /**
     * The checks run in a fixed order. The supplied password is checked for null or empty first,
     * then the token's own password, then the two are compared. compareTo returns 0 only for
     * identical strings, so the match is exact and case-sensitive; "Secret" does not match
     * "secret". Each failure throws a different KTokenException, so callers can tell which check
     * failed.
     */
    public void checkTokenPassword(String password) throws KTokenException
    {
        if (password == null || password.isEmpty())
        {
            throw new KTokenException("The password was null or empty.  Could not verify the token password");
        }
        String tokenPassword = m_token.getTokenPassword();
        if (tokenPassword == null || tokenPassword.isEmpty())
        {
            throw new KTokenException("The token password has not been set.  Please set passwords via the management utility");
        }
        if (tokenPassword.compareTo(password) != 0)
        {
            throw new KTokenException("The password provided did not verify against the token. Verify passwords are correct or re-run set passwords from the management utility");
        }
    }

    public void logout()
    {
    }

    /**
     * The type name is compared ignoring case, so "pkcs11" and "Pkcs11" both build a KPkcs11Token
     * from the channel properties, channel number and master password. Any other name throws.
     */
    protected KToken createToken(String tokenType, int channelNum, String masterPassword) throws KEzSignException, KTokenException
    {
        if (tokenType.compareToIgnoreCase(PKCS11_TOKEN_STR) == 0)
        {
            return new KPkcs11Token(m_props, channelNum, masterPassword);
        }
        throw new KEzSignException("The token type " + tokenType + " is not supported");
    }

    /**
     * Maps each listed hash to its OIW or NIST object identifier, with DER NULL parameters. A
     * value that has no case here reaches default and throws NoSuchAlgorithmException.
     */
    protected AlgorithmIdentifier getHashAlgIdentifier(KPkiChannel.SignatureHash hashAlg) throws NoSuchAlgorithmException
    {
        switch (hashAlg)
        {
            case SHA1: return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
            case SHA224: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha224, DERNull.INSTANCE);
            case SHA256: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
            case SHA384: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, DERNull.INSTANCE);
            case SHA512: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE);
            case SHA512_224: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512_224, DERNull.INSTANCE);
            case SHA512_256: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512_256, DERNull.INSTANCE);
            case SHA3_224: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha3_224, DERNull.INSTANCE);
            case SHA3_256: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha3_256, DERNull.INSTANCE);
            case SHA3_384: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha3_384, DERNull.INSTANCE);
            case SHA3_512: return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha3_512, DERNull.INSTANCE);
            default:
                throw new NoSuchAlgorithmException("The algorithm ID: " + hashAlg + " specified as the signing algorithm was not recognised");
        }
    }
}
