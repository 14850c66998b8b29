/*
 * Token object (public, private or secret key, or certificate) kept as text: an id, a type, a data
 * string and the 14-digit local creation time stamped at construction. getFileContents and the
 * one-string constructor form a round trip through the line createTime,id,data,type, so no field
 * may contain a comma. Secret key entries pack key data and size into the data as "keydata:size",
 * which getAesKeyData and getAesKeySize split apart. A PKCS#11 handle can be attached; it defaults
 * to -1.
 */
package com.misario.ezsign.tokens.objects;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class KObject
{
	public enum KObjectType
	{
		PUBLICKEY,
		PRIVATEKEY,
		CERTIFICATE,
		SECRETKEY,
		ECCPUBLICKEY,
		ECCPRIVATEKEY,
	}
	
	KObjectType m_type = KObjectType.PUBLICKEY;
	private String m_createTime;
	String m_objData;
	String m_objId;
	/**
	 * Stays -1 when the object was not created with a handle.
	 */
	private long m_p11Handle = -1;	// Only relevant to HSM
	
	public KObject(String id, KObjectType type, String data)
	{
		m_objId = id;
		m_type = type;
		m_objData = data;
		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		m_createTime = dateFormat.format(cal.getTime());
	}
	
	/**
	 * Joins data and extraData with a colon, e.g. "k1" and "256" give "k1:256", the layout the AES
	 * getters expect.
	 */
	public KObject(String id, KObjectType type, String data, String extraData)
	{
		m_objId = id;
		m_type = type;
		m_objData = data + ":" + extraData;
		
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		m_createTime = dateFormat.format(cal.getTime());
	}
	
	public KObject(String id, KObjectType type, String data, long p11Handle)
	{
		this(id, type, data);
		m_p11Handle = p11Handle;
	}
	
	public long getP11Handle()
	{
		return m_p11Handle;
	}
	
	/**
	 * Parses the stored timestamp back with the same pattern and returns null if it is not in that
	 * form.
	 */
	public Calendar getCreateTimeCal()
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			cal.setTime(dateFormat.parse(m_createTime));
			return cal;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public String getFileContents()
	{
		return m_createTime + "," + m_objId + "," + m_objData + "," + m_type;
	}
	
	/**
	 * Reverses getFileContents, e.g. "t,id,data,CERTIFICATE" yields four fields; three or five
	 * fields are rejected, and an unknown type name makes valueOf throw IllegalArgumentException.
	 */
	public KObject(String fileData) throws Exception
	{
		String[] parts = fileData.split(",");
		
		if (parts.length != 4)
		{
			throw new Exception("Object data is corrupt");
		}
		
		m_createTime = parts[0];
		m_objId = parts[1];
		m_objData = parts[2];
		
		m_type = KObjectType.valueOf(parts[3]);
	}
	
	public String createTime() {return m_createTime;};
	public KObjectType type() {return m_type;};
	public String objectId() {return m_objId;};
	public String data() {return m_objData;};
	
	public String getAesKeyData() throws KEzSignException
	{
		// Requires at least two colon-separated parts; for "k1:256" it returns "k1".
		String[] components = m_objData.split(":");
		if (components != null && components.length >= 2)
		{
			return components[0];
		}
		else
		{
			throw new KEzSignException("The AES key data was not formatted correctly.  Unable to get key data");
		}
	}
	
	public int getAesKeySize() throws KEzSignException
	{
		// For "k1:256" it returns 256; a non-numeric second part raises the key size error
		// instead.
		String[] components = m_objData.split(":");
		if (components != null && components.length >= 2)
		{
			try
			{
				return Integer.parseInt(components[1]);
			}
			catch (Exception e)
			{
				throw new KEzSignException("The AES key data was not formatted correctly.  Unable to get key size");
			}
		}
		else
		{
			throw new KEzSignException("The AES key data was not formatted correctly.  Unable to get key data");
		}
	}
	
	public X509Certificate getCertificate() throws KEzSignException
	{
		try
		{
			// This exception is caught by the general handler below and rethrown with the
			// conversion message put in front of it.
			if (m_type != KObjectType.CERTIFICATE)
			{
				throw new KEzSignException("Could not get certificate from object. Object is not a certificate");
			}
			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// The data is decoded by KConvert.B64StringToBytes before parsing; a failure in
			// decoding or in certificate parsing surfaces as a KEzSignException.
			byte[] certBinData = KConvert.B64StringToBytes(m_objData);
			InputStream in = new ByteArrayInputStream(certBinData);
			return (X509Certificate)certFactory.generateCertificate(in);
		}
		catch (CertificateException certEx)
		{
			throw new KEzSignException("There was an error converting the stored object's data to a certificate. " + certEx.getMessage());
		}
		catch (Exception ex)
		{
			throw new KEzSignException("There was an error converting the stored object's data to a certificate. " + ex.getMessage());
		}
	}
	
}
