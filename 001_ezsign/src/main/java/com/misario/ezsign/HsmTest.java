/*
 * Interactive console check of a PKCS#11 module. It asks for a library path and loads the driver
 * through KPkcs11Token, then lists the slots and lets the user pick one. It then opens a session
 * on that slot and, if a passphrase is given, logs in. The token must be driven in that order,
 * since each step depends on the one before. Every text prompt reads through the one shared
 * reader, and any exception from the sequence ends the run with a single error line.
 */
package com.misario.ezsign;

import com.misario.ezsign.tokens.KPkcs11Token;
import com.misario.ezsign.tokens.objects.KKeyPair;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

/** 
 * This is a test tool for the HSM integration.
 */
public class HsmTest
{
	// one reader for all prompts, so that no prompt loses the lines that an earlier reader buffered
	private final BufferedReader m_input = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args)
	{
		new HsmTest();
	}

	public HsmTest()
	{
		try
		{
			// Gates the key import and key generation steps; while it is false the run stops after
			// the login step.
			boolean runExtraTests = false;
			Write("");
			Write("> Examplesoft HSM Test Tool");
			Write("");
			String lib = getInput("Enter PKCS#11 library path > ");
			Write("Using " + lib);
			Write("");
			
			KPkcs11Token token = new KPkcs11Token(lib);
			
			token.loadDriver();
			
			Write("HSM Driver loaded OK");
			Write("");
			
			CK_SLOT_INFO[] slotInfos = token.getSlotList();
			
			int slotIndex = getSlot(slotInfos);
			
			Write("");
			
			// Key generation writes to the token, so the session is opened read-write only when
			// the extra tests are enabled.
			boolean readOnlySession = !runExtraTests;
			token.openSession(readOnlySession, slotIndex);
			
			Write("HSM Session Opened OK.  Session ID: " + token.getSessionId());
			Write("");
			
			// Log in
			String password = getPasswordInput("Enter HSM OCS Passphrase > ");
			Write("");
			// A null passphrase (input ended) or an empty one skips login, relying on the module's
			// own protection instead of a user login.
			if (password != null && password.length() != 0)
			{
				token.login(password);
				Write("");
				Write("Logged in OK.  Configuration is good");
			}
			else
			{
				Write("No password provided, assuming module protection - bypassing logon");
			}
			
			Write("");
			
			if (runExtraTests)
			{
				Write("Importing Private Keys...");
				token.getAllPrivateKeys();
				Write("Imported OK");
				
				Write("");
				Write("Importing Public Keys...");
				token.getAllPublicKeys();
				Write("Imported OK");
				
				Write("");
				Write("Importing Certificates...");
				token.getAllCertificates();
				Write("Imported OK");
				
	
				Write("");
				Write("");
	
				Write("Generating Key Pair...");
				String keyId = getInput("Enter Key ID > ");
				
				int keySize = 2048;
				
				KKeyPair kp = token.generateKeyPair(keySize, keyId);
				// Reads back the public half of the new pair to confirm that the token can return
				// it.
				token.getPublicKey(kp.getPublic());
				Write("Key Pair Created OK and got Public Key OK");
	
			}
		}
		catch (Exception e)
		{
			Write("There was an error checking the HSM: " + e.getMessage());
		}
		
	}
	
	private KKeyPair generateKeyPair(KPkcs11Token token, int keySize, String objectId) throws KEzSignException
	{
		try
		{
			KKeyPair keyPair = token.generateKeyPair(keySize, objectId);
			Write("Key pair created OK");
			return keyPair;
		}
		catch (Exception e)
		{
			throw new KEzSignException(e.getMessage());
		}
	}
	
	/**
	 * Prints each slot under its position, then returns the number the user types, which
	 * openSession uses directly as the slot index; non-numeric input makes parseInt throw, which
	 * ends the run through the caller's handler.
	 */
	private int getSlot(CK_SLOT_INFO[] slotInfos) throws Exception
	{
		if (slotInfos == null || slotInfos.length == 0)
		{
			throw new Exception("There are no slots available");
		}
		
		Write("There are " + slotInfos.length + " slots:");
		Write("");
		for (int i = 0; i < slotInfos.length; i++)
		{
			Write("Slot: " + i);
			if (slotInfos[i] == null)
			{
				Write("No details");
			}
			else
			{
				Write(slotInfos[i].toString());
			}
			Write("");
		}
		
		String selectedIndex = getInput("Select Slot > ");
		
		return Integer.parseInt(selectedIndex);
	}
	
	/**
	 * Uses Console.readPassword so the passphrase is not echoed; without a console, such as when
	 * input is redirected, it warns and falls back to the visible line reader. An exception
	 * repeats the prompt.
	 */
	private String getPasswordInput(String message)
	{
		while (true)
		{
			try
			{
				Console c = System.console();
				if (c == null)
				{
					Write("Unable to open the console to get the password.  Password will be displayed if entered now!!");
					return getInput(message);
				}
				else
				{
					char[] passwordChars = c.readPassword(message);
					return passwordChars == null ? null : new String(passwordChars);
				}
			}
			catch (Exception e)
			{
				Write("Input not recognised");
				Write("");
			}
		}
		
	}
	
	/**
	 * Retries the prompt after an exception and returns null once standard input has ended.
	 */
	private String getInput(String message)
	{
		while (true)
		{
			try
			{
				System.out.print(message);
				return m_input.readLine();
			}
			catch (Exception e)
			{
				Write("Input not recognised");
				Write("");
			}
		}
		
	}
	
	private static void Write(String message)
	{		
		// Console output
		System.out.println(message);
	}
	

}
