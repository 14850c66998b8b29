/*
 * Wraps a native PKCS#11 library so the signing program can use a hardware token: opening a
 * session, logging in, generating RSA and AES keys, listing keys and certificates, signing and
 * producing random bytes. The constructor only records the library path; reinitialise runs
 * loadDriver, then openSession, then login. Every later call goes through the single session
 * handle held in m_sessionId. Signing and random generation first call checkSessionOk, which can
 * rebuild the session or reload the library when the token stops answering. Private key handles
 * found by label are cached per session in m_privateKeyHandles and discarded whenever openSession
 * runs.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.channels.KPkiChannel;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class KPkcs11Token extends KToken
{
	/**
	 * Path handed to PKCS11.getInstance; the constructor rejects null or empty values, so
	 * loadDriver can rely on it being set.
	 */
	String m_pkcs11Lib = null;
	/**
	 * Index into the array from C_GetSlotList(true), which lists only slots holding a token; it is
	 * not the slot ID. -1 means openSession picks the first slot that accepts a session.
	 */
	long m_pkcs11Slot = -1;
	PKCS11 m_pkcs11 = null;
	/**
	 * -1 means no session is open; closeSession and openSession use that value to decide whether
	 * there is work to do.
	 */
	long m_sessionId = -1;
	/**
	 * Maps a key label to the private key handle found for it, so repeated signing skips the token
	 * search. Handles are valid only for the session that found them.
	 */
	HashMap<String, Long> m_privateKeyHandles = new HashMap<>();


	//************************************************************************************
	// public methods
	//************************************************************************************

	public KPkcs11Token(String p11Library) throws KTokenException
	{
		super();

		m_pkcs11Lib = p11Library;
		// Only the path is checked here; nothing is loaded or opened until reinitialise is called.
		if(m_pkcs11Lib == null || m_pkcs11Lib.length() == 0)
			throw new KTokenException("No PKCS#11 library has been specified.  This is required for a PKCS11 token.");
	}


	public void closeSession()
	{
		if(m_sessionId != -1)
		{
			// A failed close is ignored, and the id is reset either way, so the next openSession
			// always tries to open a new session.
			try {m_pkcs11.C_CloseSession(m_sessionId);}
			catch (Exception e) {m_sessionId = -1;}
			m_sessionId = -1;
		}
	}


	public void reinitialise() throws KTokenException
	{
		// The old session must be closed first: openSession returns early whenever m_sessionId is
		// not -1, so it would otherwise keep the stale session.
		closeSession();
		initialise();
	}
	
	
    @Override
	protected void finalize() throws Throwable
    {
    	super.finalize();
    	// Closes the session if the object is garbage collected while one is still open.
    	closeSession();
    }


	private void initialise() throws KTokenException
	{
		// The order matters: login throws when no session is open, and openSession needs m_pkcs11
		// from loadDriver. Sessions are always opened read/write here.
		loadDriver();
		openSession(false);
		login();
	}


	@Override
	public KKeyPair generateKeyPair(int keySize, String keyId) throws KEzSignException
	{
		try
		{
			KSigLog.LogDebug("PKCS#11 Token: Generating the key pair of length " + keySize + " with ID " + keyId + "...");

			//Step 1 - Generate standard fixed public key template
			BigInteger rsaPublicExponent = RSAKeyGenParameterSpec.F4;

			long keyType = PKCS11Constants.CKK_RSA;
			byte[] pubKeyId = new byte[20];
			// Each half of the pair gets its own 20-byte CKA_ID. They are returned as hex strings
			// in the KObjects so getPublicKey can find the key again by ID.
			new java.util.Random().nextBytes(pubKeyId);
			CK_ATTRIBUTE[] publicKeyTemplate = new CK_ATTRIBUTE[]
			{
				// id value
				new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, pubKeyId),
				// modulus size
				new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, keySize),
				// public exponent value
				new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, rsaPublicExponent),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, keyId),
			};

			// Create private key attributes for the generateKey method
			byte[] privKeyId = new byte[20];
			new java.util.Random().nextBytes(privKeyId);
			boolean keyIsPrivate;
			// Under module protection login is skipped, and PKCS#11 shows private objects only to
			// a logged-in user, so the key must be created non-private to be usable.
			if(m_useModuleProtection)
				keyIsPrivate = false;
			else
				keyIsPrivate = true;
			CK_ATTRIBUTE[] privateKeyTemplate = new CK_ATTRIBUTE[]
			{
				// id value
				new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, privKeyId),
				// key is never extractable
				new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, keyIsPrivate),
				// key is used for signatures
				new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, keyType),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, keyId),
			};

	       // ... and then generate a key pair with these attributes
	        CK_MECHANISM mech = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
	        // The wrapper returns two handles: the public key at index 0 and the private key at
	        // index 1, matching the order of the KObjects built below.
	        long[] keyHandles = m_pkcs11.C_GenerateKeyPair(m_sessionId, mech, publicKeyTemplate, privateKeyTemplate);
	        
	        return new KKeyPair(new KObject(keyId, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(pubKeyId), keyHandles[0]), 
					new KObject(keyId, KObject.KObjectType.PRIVATEKEY, KConvert.BytesToHexStr(privKeyId), keyHandles[1]));
		}
		catch(Exception e)
		{
			// Every failure, including a bad key size rejected by the token, reaches the caller as
			// a KEzSignException carrying only the original message.
			throw new KEzSignException("There was an error generating the key pair. " + e.getMessage());
		}
	}


	public byte[] encodeOid(String oid) throws Exception
	{
	      // Produces the DER form of a dotted OID string: the OID tag, a length byte and the
	      // packed arcs.
	      return new ASN1ObjectIdentifier(oid).getEncoded();
	}


	public void loadDriver() throws KTokenException
	{
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		// Lets the library use operating-system locking, so the single session can be reached from
		// more than one thread.
		initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
		try
		{
			KSigLog.LogDebug("PKCS#11 Token: Loading the PKCS#11 library: " + m_pkcs11Lib + "...");
			// The last argument false means the wrapper also calls C_Initialize. Any load or
			// initialise error becomes a KTokenException naming the library.
			m_pkcs11 = PKCS11.getInstance(m_pkcs11Lib, "C_GetFunctionList", initArgs, false);
		}
		catch (Exception e)
		{
			throw new KTokenException("PKCS#11 Token: There was an error loading the library: " + m_pkcs11Lib + " Details: " + e.getMessage());
		}
		KSigLog.LogDebug("PKCS#11 Token: Loaded PKCS#11 Driver " + m_pkcs11Lib + " OK");
	}


	public long getSessionId()
	{
		return m_sessionId;
	}


	public void login() throws KTokenException
	{
		login(null);
	}


	public void login(String password) throws KTokenException
	{
		// Precondition: openSession must have succeeded. This also covers the silent case where
		// openSession found no usable slot.
		if(m_sessionId == -1)
			throw new KTokenException("PKCS#11 Token: Could not log into token as the session was not open");

		// A supplied password is kept, so the parameterless login used during recovery can log in
		// again without it.
		if(password != null)
			m_password = password;

		try
		{
			if(m_useModuleProtection)
			{
				// Using module protection means no password is required, so no login is attempted
				KSigLog.LogDebug("PKCS#11 Token: Using module protection - no password required.  No logon to the token is required");
			}
			else
			{
				KSigLog.LogDebug("PKCS#11 Token: Password provided, attempting logon...");
				// If no password was ever supplied, m_password.toCharArray() throws, and the
				// general catch below turns that into a KTokenException.
				m_pkcs11.C_Login(m_sessionId, PKCS11Constants.CKU_USER, m_password.toCharArray());
				KSigLog.LogDebug("PKCS#11 Token: Logged on to Token");
			}
		}
		catch (PKCS11Exception pkcs11Ex)
		{
			// An existing login counts as success. checkSessionOk depends on this when it calls
			// login on a session that is already logged in.
			if(pkcs11Ex.getErrorCode() == PKCS11Exception.CKR_USER_ALREADY_LOGGED_IN)
			{
				KSigLog.LogDebug("PKCS#11 Token: User already logged in");
				return;
			}
			throw new KTokenException("PKCS#11 Token: Unable to login to Token. " + getErrorCodeString(pkcs11Ex.getErrorCode()));
		}
		catch(Exception e)
		{
			throw new KTokenException("PKCS#11 Token: Failed to login to token: " + e.getMessage());
		}
	}


	private String getErrorCodeString(long code)
	{
		// Narrowing to int keeps only the low 32 bits, which is how the case for -2147483648 can
		// match a long code. A few codes map to readable messages instead of constant names.
		switch((int)code)
		{
		case 5: return "CKR_GENERAL_ERROR";
		case 6: return "CKR_FUNCTION_FAILED";
		case 7: return "CKR_ARGUMENTS_BAD";
		case 8: return "CKR_NO_EVENT";
		case 9: return "CKR_NEED_TO_CREATE_THREADS";
		case 10: return "CKR_CANT_LOCK";
		case 2: return "CKR_HOST_MEMORY";
		case 3: return "CKR_SLOT_ID_INVALID";
		case 48: return "CKR_DEVICE_ERROR";
		case 49: return "CKR_DEVICE_MEMORY";
		case 50: return "CKR_DEVICE_REMOVED";
		case -2147483648: return "CKR_VENDOR_DEFINED";
		case 16: return "CKR_ATTRIBUTE_READ_ONLY";
		case 17: return "CKR_ATTRIBUTE_SENSITIVE";
		case 18: return "CKR_ATTRIBUTE_TYPE_INVALID";
		case 19: return "CKR_ATTRIBUTE_VALUE_INVALID";
		case 32: return "CKR_DATA_INVALID";
		case 33: return "CKR_DATA_LEN_RANGE";
		case 64: return "CKR_ENCRYPTED_DATA_INVALID";
		case 65: return "CKR_ENCRYPTED_DATA_LEN_RANGE";
		case 80: return "CKR_FUNCTION_CANCELED";
		case 81: return "CKR_FUNCTION_NOT_PARALLEL";
		case 101: return "CKR_KEY_CHANGED";
		case 104: return "CKR_KEY_FUNCTION_NOT_PERMITTED";
		case 103: return "CKR_KEY_INDIGESTIBLE";
		case 102: return "CKR_KEY_NEEDED";
		case 100: return "CKR_KEY_NOT_NEEDED";
		case 105: return "CKR_KEY_NOT_WRAPPABLE";
		case 106: return "CKR_KEY_UNEXTRACTABLE";
		case 112: return "CKR_MECHANISM_INVALID";
		case 113: return "CKR_MECHANISM_PARAM_INVALID";
		case 130: return "CKR_OBJECT_HANDLE_INVALID";
		case 144: return "CKR_OPERATION_ACTIVE";
		case 145: return "CKR_OPERATION_NOT_INITIALIZED";
		case 163: return "The PIN/password has expired";
		case 160: return "The PIN/password was not correct";
		case 161: return "The PIN/password was invalid";
		case 162: return "CKR_PIN_LEN_RANGE";
		case 164: return "The PIN/password is locked";
		case 176: return "CKR_SESSION_CLOSED";
		case 177: return "CKR_SESSION_COUNT";
		case 182: return "CKR_SESSION_EXISTS";
		case 179: return "CKR_SESSION_HANDLE_INVALID";
		case 180: return "CKR_SESSION_PARALLEL_NOT_SUPPORTED";
		case 181: return "CKR_SESSION_READ_ONLY";
		case 183: return "CKR_SESSION_READ_ONLY_EXISTS";
		case 184: return "CKR_SESSION_READ_WRITE_SO_EXISTS";
		case 192: return "CKR_SIGNATURE_INVALID";
		case 193: return "CKR_SIGNATURE_LEN_RANGE";
		case 208: return "CKR_TEMPLATE_INCOMPLETE";
		case 209: return "CKR_TEMPLATE_INCONSISTENT";
		case 224: return "CKR_TOKEN_NOT_PRESENT";
		case 225: return "CKR_TOKEN_NOT_RECOGNIZED";
		case 226: return "CKR_TOKEN_WRITE_PROTECTED";
		case 240: return "CKR_UNWRAPPING_KEY_HANDLE_INVALID";
		case 241: return "CKR_UNWRAPPING_KEY_SIZE_RANGE";
		case 242: return "CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT";
		case 256: return "User already logged in";
		case 257: return "CKR_USER_NOT_LOGGED_IN";
		case 258: return "The user PIN/password has not been initialised";
		case 259: return "CKR_USER_TYPE_INVALID";
		case 260: return "CKR_USER_ANOTHER_ALREADY_LOGGED_IN";
		case 261: return "CKR_USER_TOO_MANY_TYPES";
		case 289: return "CKR_RANDOM_NO_RNG";
		case 304: return "CKR_DOMAIN_PARAMS_INVALID";
		case 336: return "CKR_BUFFER_TOO_SMALL";
		case 352: return "CKR_SAVED_STATE_INVALID";
		case 368: return "CKR_INFORMATION_SENSITIVE";
		case 384: return "CKR_STATE_UNSAVEABLE";
		case 400: return "CKR_CRYPTOKI_NOT_INITIALIZED";
		case 401: return "CKR_CRYPTOKI_ALREADY_INITIALIZED";
		case 416: return "CKR_MUTEX_BAD";
		case 417: return "CKR_MUTEX_NOT_LOCKED";
		// Codes not listed come back as their number, so 999 yields "Error: 999".
		default: return "Error: " + code;
		}
	}

    public CK_SLOT_INFO[] getSlotList() throws Exception
    {
        // The returned array runs parallel to this slot list, so its indexes match the slot index
        // used by openSession.
        long[] slots = m_pkcs11.C_GetSlotList(true); // Tokens present only
        CK_SLOT_INFO[] slotInfos = new CK_SLOT_INFO[slots.length];

        int slotIndex = 0;
        for (long slotID : slots)
        {
        	slotInfos[slotIndex] = m_pkcs11.C_GetSlotInfo(slotID);
        	slotIndex++;
        }

        return slotInfos;
    }


	public void openSession(boolean readOnly) throws KTokenException
	{
		openSession(readOnly, -1);
	}

	
	public void openSession(boolean readOnly, int slotIndex) throws KTokenException
	{
		KSigLog.LogDebug("PKCS#11 Token: Opening session...");
		// Passing -1 keeps whatever slot was chosen before, including one found by an earlier
		// automatic search.
		if(slotIndex != -1)
			m_pkcs11Slot = slotIndex;

		// The handle cache is emptied even when the method then returns because a session is
		// already open.
		m_privateKeyHandles.clear();

		// With a session already open, neither the readOnly flag nor the new slot takes effect
		// until closeSession is called.
		if(m_sessionId != -1)
		{
			KSigLog.LogDebug("PKCS#11 Token: Session already open");
			return;
		}

		try
		{
			// PKCS#11 requires CKF_SERIAL_SESSION on every session; CKF_RW_SESSION is added so
			// keys can be created and destroyed.
			long flags = PKCS11Constants.CKF_SERIAL_SESSION;
			if(!readOnly)
				flags |= PKCS11Constants.CKF_RW_SESSION;

			long[] slots = m_pkcs11.C_GetSlotList(true);
			// If no slot accepts a session, the loop ends without throwing: m_sessionId stays -1
			// and m_pkcs11Slot is left at the last index tried.
			if(m_pkcs11Slot == -1)  // Slot not specified, find first available slot
			{
				KSigLog.LogDebug("PKCS#11 Token: Slot provided is -1.  Searching for first available slot...");
				for(int slotIdx = 0; slotIdx < slots.length; slotIdx++)
				{
					try
					{
						// The index is recorded before the attempt, so after a success
						// m_pkcs11Slot names the slot that opened. With three slots where only
						// index 1 opens, it ends at 1.
						m_pkcs11Slot = slotIdx;
						KSigLog.LogDebug("PKCS#11 Token: Trying slot...");
						m_sessionId = m_pkcs11.C_OpenSession(slots[slotIdx], flags, PKCS11Constants.NULL_PTR, null);
						KSigLog.LogDebug("PKCS#11 Token: Slot OK.  Session opened OK");
						return;
					}
					catch(PKCS11Exception pe)
					{
						KSigLog.LogDebug("PKCS#11 Token: Slot not available");
					}
				}
			}
			else
			{
				try
				{
					// An index past the end of the list throws here too. It is rewrapped by the
					// outer catch, so the message nests both texts.
					m_sessionId = m_pkcs11.C_OpenSession(slots[(int)m_pkcs11Slot], flags, PKCS11Constants.NULL_PTR, null);
					KSigLog.LogDebug("PKCS#11 Token: Opened session for slot " + m_pkcs11Slot + " OK");
				}
				catch(Exception e)
				{
					throw new KTokenException("PKCS#11 Token: Could not open session for slot " + m_pkcs11Slot);
				}
			}

		}
		catch (Exception e)
		{
			throw new KTokenException("PKCS#11 Token: There was an error opening the session: " + e.getMessage());
		}
	}


	@Override
	public ArrayList<KObject> getAllPrivateKeys() throws KTokenException
	{
		try
		{
			ArrayList<KObject> privateKeys = new ArrayList<>();

			CK_ATTRIBUTE[] privateKeySearchTemplate = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY)
			};

			// FindObjectsInit, FindObjects and FindObjectsFinal must run as a group. Only one
			// search can be active per session, so the search is finalised before any attribute
			// reads.
			m_pkcs11.C_FindObjectsInit(m_sessionId, privateKeySearchTemplate);
			System.out.println("FindObjectsInit OK");
			// At most 1000 handles are fetched in this single call; any further private keys are
			// not returned.
			long[] keyHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
			System.out.println("FindObjects OK");
			m_pkcs11.C_FindObjectsFinal(m_sessionId);
			System.out.println("FindObjectsFinal OK");
			
			if(keyHandles != null && keyHandles.length > 0)
			{
				for(long keyHandle : keyHandles)
				{
					try
					{
						// The 0 values are placeholders; C_GetAttributeValue replaces each pValue
						// with the token's value, which the getters below read back.
						CK_ATTRIBUTE[] keyTemplate = new CK_ATTRIBUTE[] {
							new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, 0),		// Label
							new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, 0),
							new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, 0)
						};
						m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, keyTemplate);

						if(keyTemplate != null)
						{
							// The label comes back as a char array, so String.valueOf turns it
							// into the name later used for getPrivateKeyHandleFromLabel.
							String keyLabel = String.valueOf(keyTemplate[0].getCharArray());
							byte[] ckId = keyTemplate[1].getByteArray();
							
							// Get the key type
				            long keyType = keyTemplate[2].getLong();
				            KObject.KObjectType keyAlg = KObject.KObjectType.PRIVATEKEY;
				            // EC keys are tagged ECCPRIVATEKEY; every other key type, RSA
				            // included, stays PRIVATEKEY.
				            if(keyType == PKCS11Constants.CKK_EC) keyAlg = KObject.KObjectType.ECCPRIVATEKEY;
				            
			                // This KObject carries no handle. Callers locate the key again by
			                // label or by the hex ID.
			                KObject ko = new KObject(keyLabel, keyAlg, KConvert.BytesToHexStr(ckId));
			                privateKeys.add(ko);
						}
					}
					catch (Exception e)
					{
						// A key whose attributes cannot be read, for example a sensitive
						// attribute, is logged and skipped, and the rest are still listed.
						KSigLog.LogError("There was an error obtaining the details of a private key from its handle.  This key will not be imported.  " + e.getMessage());
					}
				}
			}
			return privateKeys;
		}
		catch (Exception ex)
		{
			throw new KTokenException("There was an error obtaining the private keys from the security module. " + ex.getMessage());
		}
	}


	@Override
	public ArrayList<KObject> getAllPublicKeys() throws KTokenException
	{
		try
		{
			ArrayList<KObject> publicKeys = new ArrayList<>();

			CK_ATTRIBUTE[] publicKeySearchTemplate = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY)
			};

			m_pkcs11.C_FindObjectsInit(m_sessionId, publicKeySearchTemplate);
			long[] keyHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
			m_pkcs11.C_FindObjectsFinal(m_sessionId);
			// Same search sequence and 1000-handle cap as getAllPrivateKeys, but every handle
			// found is tagged PUBLICKEY without checking its key type.
			for(long keyHandle : keyHandles)
			{
				try
				{
					CK_ATTRIBUTE[] keyTemplate = new CK_ATTRIBUTE[] {
							new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, 0),		// Label
							new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, 0)
						};
					m_pkcs11.C_GetAttributeValue(m_sessionId, keyHandle, keyTemplate);

					if(keyTemplate != null)
					{
						String keyLabel = String.valueOf(keyTemplate[0].getCharArray());
						byte[] ckId = keyTemplate[1].getByteArray();
						
		                // The hex CKA_ID stored here is what getPublicKey converts back into bytes
		                // to search for the key.
		                KObject ko = new KObject(keyLabel, KObject.KObjectType.PUBLICKEY, KConvert.BytesToHexStr(ckId));
		                publicKeys.add(ko);
					}
				}
				catch (Exception e)
				{
					KSigLog.LogError("There was an error obtaining the details of a public key from its handle.  This key will not be imported.  " + e.getMessage());
				}

			}
			return publicKeys;
		}
		catch (Exception ex)
		{
			throw new KTokenException("There was an error obtaining the public keys from the security module. " + ex.getMessage());
		}
	}


	@Override
	public ArrayList<X509Certificate> getAllCertificates() throws KTokenException
	{
		try
		{
			ArrayList<X509Certificate> certificates = new ArrayList<>();

			CK_ATTRIBUTE[] certSearchTemplate = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)
			};

			m_pkcs11.C_FindObjectsInit(m_sessionId, certSearchTemplate);
			long[] certHandles = m_pkcs11.C_FindObjects(m_sessionId, 1000);
			m_pkcs11.C_FindObjectsFinal(m_sessionId);
			// Each certificate is read as its DER CKA_VALUE and parsed. Parse or read failures are
			// logged and skip only that certificate.
			for(long certHandle : certHandles)
			{
				try
				{
					X509Certificate cert = readX509Certificate(certHandle);
					boolean okToAddCert = false;

					try
					{
						// checkValidity compares the certificate dates with the current time.
						cert.checkValidity();
						okToAddCert = true;
					}
					catch (CertificateExpiredException expiredEx)
					{
						okToAddCert = false;
					} 
					catch (CertificateNotYetValidException notValidEx)
					{
						// Only expired certificates are dropped; ones not yet valid are still
						// returned.
						okToAddCert = true;
					}
					
					if(okToAddCert)
						certificates.add(cert);
				}
				catch (Exception e)
				{
					KSigLog.LogError("There was an error obtaining the certificate data from its handle.  This certificate will not be imported.  " + e.getMessage());
				}

			}
			return certificates;
		}
		catch (Exception ex)
		{
			throw new KTokenException("There was an error obtaining the certificates from the security module. " + ex.getMessage());
		}
	}


	private long getPrivateKeyHandleFromLabel(String keyLabel) throws Exception
	{
		try
		{
			// A cache hit skips the token search. The cache is emptied whenever openSession runs.
			if(m_privateKeyHandles.containsKey(keyLabel))
			{
				return m_privateKeyHandles.get(keyLabel);
			}

			// The search has no CKA_CLASS, so any RSA object that can sign and carries this label
			// matches.
			CK_ATTRIBUTE[] privateKeySearchTemplate = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN, true),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, keyLabel)
					};

			m_pkcs11.C_FindObjectsInit(m_sessionId, privateKeySearchTemplate);
			// Up to 10 handles are fetched. That is enough to tell none, one or several apart, so
			// the duplicate message reports at most 10.
			long[] objIds = m_pkcs11.C_FindObjects(m_sessionId, 10);
			m_pkcs11.C_FindObjectsFinal(m_sessionId);
			if(objIds == null || objIds.length == 0)
				throw new Exception("There was an error locating the private key from the key Id.  The key with label " + keyLabel + " could not be found on the HSM.  Ensure a CSR has been generated, the issued certificate imported and the HSM's key files are available on, or have been copied to, this server");
			else if(objIds.length > 1)
				throw new Exception("There was an error locating the private key from the key Id.  There are " + objIds.length + " keys with same label of " + keyLabel + " on the HSM.  Could not determine which to use. Remove the duplicate key from the HSM or generate a new CSR");

			// Only a unique match is cached, so a later duplicate label created in the same
			// session is not detected.
			m_privateKeyHandles.put(keyLabel, new Long(objIds[0]));
			return objIds[0];
		}
		catch (PKCS11Exception p11Ex)
		{
			// 179 is the code getErrorCodeString names CKR_SESSION_HANDLE_INVALID. It gets an
			// extra log line before being rethrown.
			if(p11Ex.getErrorCode() == 179)
				KSigLog.LogError("PKCS#11 Token: Session handle invalid.  Token may be down, disconnected or removed from slot");
			throw new Exception("There was an error obtaining the private key. " + p11Ex.getMessage() + "(" + this.getErrorCodeString(p11Ex.getErrorCode()) + ")");
		}
		catch (Exception e)
		{
			// Non-PKCS#11 errors, including the not-found and duplicate errors thrown above, are
			// rethrown as plain Exceptions with the same message.
			throw new Exception(e.getMessage());
		}
	}


	private long getPublicKeyHandle(byte[] id) throws KEzSignException
	{
		try
		{
			// Matches objects that are not private and carry the given CKA_ID, as set by
			// generateKeyPair on the public half.
			CK_ATTRIBUTE[] publicKeySearchTemplate = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, false),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, id)
					};

			m_pkcs11.C_FindObjectsInit(m_sessionId, publicKeySearchTemplate);
			long[] objIds = m_pkcs11.C_FindObjects(m_sessionId, 10);
			m_pkcs11.C_FindObjectsFinal(m_sessionId);
			// Zero or more than one match is an error; the caller cannot choose between
			// duplicates.
			if(objIds == null || objIds.length != 1)
				throw new KEzSignException("There was an error obtaining the public key handle from the key ID");

			return objIds[0];
		}
		catch (Exception e)
		{
			// Every failure, PKCS#11 errors included, is replaced by this one message, so the
			// original cause is not passed on.
			throw new KEzSignException("There was an error obtaining the public key.  Could not locate stored key ID on the HSM.  The key object may have been removed from the HSM");
		}
	}


	private void checkSessionOk() throws Exception
	{
		// Get information about the session
		try
		{
			// Used only as a probe: any PKCS#11 error is taken to mean the session is no longer
			// usable. Errors of other types propagate unchanged.
			m_pkcs11.C_GetSessionInfo(m_sessionId);
		}
		catch (PKCS11Exception p11Ex)
		{
			KSigLog.LogError("PKCS#11 Token: Session handle invalid.  Token may be down, disconnected or removed from slot.  Attempting recovery...");
			try
			{
				// First recovery tier: reopen a read/write session on the same slot and log in
				// again with the stored password.
				closeSession();
				openSession(false);
				login();
				KSigLog.LogEvent("PKCS#11 Token: Recovered from previous failure OK.  Session reloaded");
			}
			catch (KTokenException e)
			{
				try
				{
					// Second tier: drop the login and session, then reload the library with
					// initialise, which itself opens a session and logs in. Logout errors are
					// swallowed so this can proceed.
					logout();
					closeSession();
					initialise();
					// The session is already open here, so openSession only clears the handle
					// cache, and login accepts the already-logged-in result.
					openSession(false);
					login();
					KSigLog.LogEvent("PKCS#11 Token: Recovered from previous failure OK.  Driver reloaded");
				}
				catch (KTokenException e2)
				{
					KSigLog.LogError("PKCS#11 Token: Unable to recover from previous failure.  Token is down!  For Thales nCipher - check hardserver is running.  If hardserver has failed restart this EzSign instance once the hardserver has restarted");
					// Only a failure of both tiers reaches the caller, as a plain Exception that
					// signHashedDataRaw and generateRandomBytes wrap.
					throw new Exception("Unable to recover from previous failure.  Token is down!");
				}
			}
		}
	}


	private void finalise()
	{
		if(m_pkcs11 != null)
		{
			// Calls C_Finalize on the library and ignores any error.
			try {m_pkcs11.C_Finalize(PKCS11Constants.NULL_PTR);}
			catch (Exception e) {}
		}
	}


	private void logout()
	{
		if(m_pkcs11 != null)
		{
			// Errors are ignored, so a dead session does not stop recovery in checkSessionOk.
			try {m_pkcs11.C_Logout(m_sessionId);}
			catch (Exception e) {}
		}
	}


	private long getPrivateKeyHandle(byte[] id) throws KEzSignException
	{
		try
		{
			// Finds an RSA object with the given CKA_ID and requires exactly one match, as with
			// getPublicKeyHandle.
			CK_ATTRIBUTE[] privateKeySearchTemplate = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
					new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, id)
					};

			m_pkcs11.C_FindObjectsInit(m_sessionId, privateKeySearchTemplate);
			long[] objIds = m_pkcs11.C_FindObjects(m_sessionId, 10);
			m_pkcs11.C_FindObjectsFinal(m_sessionId);
			if(objIds == null || objIds.length != 1)
				throw new KEzSignException("There was an error generating the key pair.  Could not locate private after generation.");

			return objIds[0];
		}
		catch (Exception e)
		{
			throw new KEzSignException("There was an error obtaining the private key");
		}
	}


	private long getMechFromAlg(KPkiChannel.SignatureHash hashAlg) throws KSigningException
	{
		long mech = 0;
		// Maps a hash choice to the PKCS#11 mechanism that both hashes and signs with RSA PKCS#1
		// v1.5. Hashes not listed throw a KSigningException.
		switch(hashAlg)
		{
		case SHA1:
			mech = PKCS11Constants.CKM_SHA1_RSA_PKCS;
			break;
		case SHA224:
			mech = PKCS11Constants.CKM_SHA224_RSA_PKCS;
			break;
		case SHA256:
			mech = PKCS11Constants.CKM_SHA256_RSA_PKCS;
			break;
		case SHA384:
			mech = PKCS11Constants.CKM_SHA384_RSA_PKCS;
			break;
		case SHA512:
			mech = PKCS11Constants.CKM_SHA512_RSA_PKCS;
			break;
		default:
			throw new KSigningException("Algorithm not supported by this token");
		}
		return mech;
	}


	@Override
	// Sign data with the signing key
	public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException
	{
		try
		{
			// The session is checked and, if needed, rebuilt first, so the handle lookup below
			// runs on a live session.
			this.checkSessionOk();

			KSigLog.LogDebug("PKCS#11 Token: Signing data with key " + key.objectId() + "...");
			// The object's id is used as the label to search for, so it must match the key's
			// CKA_LABEL exactly.
			long privKeyHandle = getPrivateKeyHandleFromLabel(key.objectId());

			// Set Signature Mechanism
			CK_MECHANISM signatureMechanism = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS);

			// Create a signature with the private key
			m_pkcs11.C_SignInit(m_sessionId, signatureMechanism, privKeyHandle);
			// CKM_RSA_PKCS does no hashing; the token only pads data with PKCS#1 v1.5. For a
			// standard signature, data must already be the DER DigestInfo of the hash.
			byte[] signature = m_pkcs11.C_Sign(m_sessionId, data);

			KSigLog.LogDebug("PKCS#11 Token: Signed data OK");
			return signature;
		}
		catch (Exception e)
		{
			throw new KSigningException("There was an error signing the data: " + e.getMessage());
		}
	}


	@Override
	public byte[] generateRandomBytes(int numBytes) throws KEzSignException
	{
		// The array is created outside the try, so a negative numBytes throws
		// NegativeArraySizeException unwrapped; zero sends an empty buffer.
		byte[] randomBytes = new byte[numBytes];

		try
		{
			this.checkSessionOk();

			// The token fills the supplied array in place, and that same array is returned.
			m_pkcs11.C_GenerateRandom(m_sessionId, randomBytes);
			return randomBytes;
		}
		catch (PKCS11Exception e)
		{
			throw new KEzSignException("There was a token error generating random values: " + e.getMessage());
		}
		catch (Exception e)
		{
			throw new KEzSignException("There was an error generating random values: " + e.getMessage());
		}
	}


	private PublicKey getPublicKeyFromHandle(long handle) throws PKCS11Exception, NoSuchAlgorithmException, InvalidKeySpecException
	{
	   CK_ATTRIBUTE[] getattributes = new CK_ATTRIBUTE[]
	                   {
	                           new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS, 0),
	                           new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, 0),
	                           new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, 0)
	};
	   // The modulus bit count is also requested, but only the modulus and exponent are used to
	   // rebuild the key.
	   m_pkcs11.C_GetAttributeValue(m_sessionId, handle, getattributes);
	   BigInteger modulus = getattributes[1].getBigInteger();
	   BigInteger exponent = getattributes[2].getBigInteger();
	   RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
	   // Assumes an RSA key; the token's modulus and exponent become a standard Java PublicKey.
	   KeyFactory factory = KeyFactory.getInstance("RSA");
	   return factory.generatePublic(spec);
	}


	@Override
	public PublicKey getPublicKey(KObject pubKeyObj) throws KEzSignException
	{
		if(pubKeyObj == null)
			throw new KEzSignException("Could not get public key as the key object was null");

		try
		{
			long pkHandle = pubKeyObj.getP11Handle();
			// A handle of -1 means the object has none, for example one listed by
			// getAllPublicKeys, so its hex ID is converted back to bytes and searched for.
			if(pkHandle == -1)
			{
				String pkIdStr = pubKeyObj.data();
				byte[] pkId = KConvert.HexStrToBytes(pkIdStr);
				pkHandle = getPublicKeyHandle(pkId);
			}

			return getPublicKeyFromHandle(pkHandle);
		}
		catch (Exception e)
		{
			throw new KEzSignException("Could not get public key.  " + e.getMessage());
		}
	}


	@Override
	public void disconnect()
	{
		try
		{
			// Logout errors, such as not being logged in, are ignored so the session is still
			// closed.
			m_pkcs11.C_Logout(m_sessionId);
		}
		catch (Exception e)
		{}
		closeSession();

	}


	/** Reads the DER-encoded certificate data from the current session for the given handle
	 *
	 * @param certificateHandleId  the handle of the certificate object
	 * @return the DER-encoded certificate bytes
	 * @throws sun.security.pkcs11.wrapper.PKCS11Exception on low level errors
	 */
	private byte[] readCertificate(long certificateHandleId) throws PKCS11Exception {

	    CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[1];
	    template[0] = new CK_ATTRIBUTE();
	    template[0].type = PKCS11Constants.CKA_VALUE;

	    m_pkcs11.C_GetAttributeValue(m_sessionId, certificateHandleId, template);
	    // CKA_VALUE of a certificate object holds its DER encoding, returned by the wrapper as a
	    // byte array.
	    return (byte[]) template[0].pValue;
	}


	private X509Certificate readX509Certificate(long certificateHandleId) throws PKCS11Exception, CertificateException {
	    byte[] certData = readCertificate(certificateHandleId);
	    // The DER bytes are parsed into an X509Certificate; malformed data raises
	    // CertificateException.
	    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	    ByteArrayInputStream in = new ByteArrayInputStream(certData);
	    return (X509Certificate)certFactory.generateCertificate(in);
	}


	@Override
	public KObject generateAESKey(int keySize, String keyId) throws KEzSignException
	{
        // Bits are turned into bytes for CKA_VALUE_LEN by integer division, so 256 gives 32 and
        // 255 gives 31.
        long keySizeNumBytes = keySize/8;

        byte[] binaryKeyId = new byte[20];
		new java.util.Random().nextBytes(binaryKeyId);
        // The label is given as bytes from String.getBytes(), which uses the platform default
        // charset; getSecretKeyHandleFromLabel searches with the same encoding.
        CK_ATTRIBUTE[] aesKeyTemplate = new CK_ATTRIBUTE[]
        {
        		// id value
				new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, binaryKeyId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE_LEN, keySizeNumBytes),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_AES),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, keyId.getBytes())
        };

        CK_MECHANISM mech = new CK_MECHANISM(PKCS11Constants.CKM_AES_KEY_GEN);
		try
		{
			// The new key's handle is not kept. The returned object records the hex ID and the key
			// size in bits as a string.
			m_pkcs11.C_GenerateKey(m_sessionId, mech, aesKeyTemplate);
			
			return new KObject(keyId, KObject.KObjectType.SECRETKEY, KConvert.BytesToHexStr(binaryKeyId), Integer.toString(keySize));
		}
		catch (PKCS11Exception pk11Ex)
		{
			throw new KEzSignException("There was an error generating the AES key. " + pk11Ex.getMessage());
		}
	}


	@Override
	public void deleteAESKey(String keyId) throws KEzSignException
	{		
		try
		{
			// The key is found by label, so a missing or duplicated label fails before anything is
			// destroyed.
			long keyHandle = getSecretKeyHandleFromLabel(keyId);
			m_pkcs11.C_DestroyObject(m_sessionId, keyHandle);
		}
		catch (Exception e)
		{
			throw new KEzSignException("There was an error deleting the AES key from the PKCS#11 token. " + e.getMessage());
		}
	}


	
   private long getSecretKeyHandleFromLabel(String label) throws Exception
   {
       // The template is built by setting type and pValue directly; the search matches secret-key
       // objects with exactly these label bytes.
       CK_ATTRIBUTE[] attributeTemplateList = new CK_ATTRIBUTE[2];
       attributeTemplateList[0] = new CK_ATTRIBUTE();
       attributeTemplateList[0].type = PKCS11Constants.CKA_CLASS;
       attributeTemplateList[0].pValue = PKCS11Constants.CKO_SECRET_KEY;

       attributeTemplateList[1] = new CK_ATTRIBUTE();
       attributeTemplateList[1].type = PKCS11Constants.CKA_LABEL;
       attributeTemplateList[1].pValue = label.getBytes();

       m_pkcs11.C_FindObjectsInit(m_sessionId, attributeTemplateList);
       long[] availableWorkingKeys = m_pkcs11.C_FindObjects(m_sessionId,10);
       m_pkcs11.C_FindObjectsFinal(m_sessionId);
	   // Up to 10 handles are fetched. Zero or more than one match throws, so deleteAESKey never
	   // destroys an ambiguous key.
	   if(availableWorkingKeys == null || availableWorkingKeys.length == 0)
		   throw new Exception("No working key found with label " + label);
	   else if(availableWorkingKeys.length > 1)
		   throw new Exception("Found multiple working keys with the same label of " + label);

       return availableWorkingKeys[0];		// Return first key
   }	
}
