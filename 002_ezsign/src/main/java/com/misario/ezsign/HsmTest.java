/*
 * Runs an interactive console check of a PKCS#11 module. The steps are: load the library whose
 * path the user types, list the token's slots, open a session on the slot the user picks, then log
 * in with a passphrase read with echo turned off where possible. Each step runs only if the one
 * before it returned without throwing. The first exception stops the run, and its message is
 * printed by the constructor's single catch. All prompts read through one shared BufferedReader on
 * standard input.
 */
package com.misario.ezsign;

import com.misario.ezsign.tokens.KPkcs11Token;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

public class HsmTest
{
    // one reader for all prompts, so that no prompt loses the lines that an earlier reader buffered
    private final BufferedReader m_input = new BufferedReader(new InputStreamReader(System.in));

    public static void main (String[] args)
    {
        new HsmTest();
    }

    public HsmTest()
    {
        try
        {
            Write("");
            Write("> Misario HSM Test Tool");
            Write("");

            String lib = getInput("Enter PKCS#11 library path > ");
            Write("");

            // Only the library path is given here; the driver is loaded in the next call, and the
            // slot list, session and login calls all come after it.
            KPkcs11Token token = new KPkcs11Token(lib);

            token.loadDriver();
            Write("HSM Driver loaded OK");
            Write("");

            CK_SLOT_INFO[] slotInfos = token.getSlotList();

            // The number the user types is taken as a position in slotInfos, matching the "Slot:
            // i" numbering printed by getSlot. Text that is not a number makes Integer.parseInt
            // throw, which ends the run through the catch below.
            int slotIndex = getSlot(slotInfos);
            Write("");

            token.openSession(true, slotIndex);
            Write("HSM Session Opened OK.  Session ID: " + token.getSessionId());
            Write("");

            String password = getPasswordInput("Enter HSM OCS Passphrase > ");
            Write("");

            token.login(password);
            Write("");
            Write("Logged in OK.  Configuration is good");
            Write("");

        }
        catch (Exception e)
        {
            // Any step above that throws ends here. If the exception has no message, getMessage
            // returns null and the line prints the word null.
            Write("There was an error checking the HSM: " + e.getMessage());
        }
    }

    /**
     * A null or empty slot array is treated the same way and throws, so the caller never reaches
     * the prompt without something to choose. Null entries are still listed by position so that
     * the numbering stays aligned with the array.
     */
    private int getSlot(CK_SLOT_INFO[] slotInfos) throws Exception
    {
        if (slotInfos == null || slotInfos.length == 0)
        {
            throw new Exception("There are no slots available");
        }

        Write("There are " + slotInfos.length + " slots:");
        Write("");

        for (int i=0; i<slotInfos.length; i++)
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
     * When a console is attached, readPassword reads without echoing; it returns null at end of
     * input, and that null is passed on. When System.console() is null, as with redirected input,
     * the passphrase is read through getInput and is shown as typed. The loop repeats only if
     * reading throws.
     */
    private String getPasswordInput(String message)
    {
        while (true)
        {
            try
            {
                Console c = System.console();
                if (c != null)
                {
                    char[] passwordChars = c.readPassword(message);
                    return passwordChars == null ? null : new String(passwordChars);
                }
                else
                {
                    Write("Unable to open the console to get the password.  Password will be displayed if entered now!!");

                    return getInput(message);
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
     * readLine returns null at end of input instead of throwing, so the caller gets null rather
     * than a new prompt. Only an exception from reading makes the loop prompt again.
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
        System.out.println(message);
    }

}
