package com.misario.ezsign;

import com.misario.ezsign.utils.KEncrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * The SoftHSM2 tokens that the build makes under target/softhsm: "ezsign" for the tests' work and "fresh",
 * which no test logs in to (SoftHSM keeps one login per token for the whole process).
 */
public class SoftHsm
{
    /**
     * Path of the SoftHSM2 PKCS#11 library, from a system property set by the build.
     */
    public static final String LIBRARY = System.getProperty("softhsm.library");
    public static final String PIN = "1234";
    public static final String MASTER_PASSWORD = "master password";

    // Index of the token in the slot list, as HsmTest and KPkcs11Token count slots
    public static int slotIndex(String tokenLabel) throws Exception
    {
        // CKF_OS_LOCKING_OK lets the module use OS locks for calls from several threads.
        CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
        initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
        PKCS11 pkcs11 = PKCS11.getInstance(LIBRARY, "C_GetFunctionList", initArgs, false);
        // true lists only slots with a token present; the result is a position in this list, not a
        // slot id.
        long[] slots = pkcs11.C_GetSlotList(true);
        for (int i = 0; i < slots.length; i++)
        {
            // PKCS#11 token labels are blank-padded to a fixed width, hence the trim.
            if (new String(pkcs11.C_GetTokenInfo(slots[i]).label).trim().equals(tokenLabel))
            {
                return i;
            }
        }
        throw new IllegalStateException("No SoftHSM token labelled " + tokenLabel);
    }

    // The properties of channel N on the "ezsign" token, as a caller of the channels writes them
    public static Properties channelProps(int channelNum) throws Exception
    {
        String start = "channel." + channelNum + ".";
        Properties props = new Properties();
        props.setProperty(start + "tokenType", "PKCS11");
        props.setProperty(start + "token.library", LIBRARY);
        props.setProperty(start + "token.slot", Integer.toString(slotIndex("ezsign")));
        // Channels expect the token password encrypted under the master password, which they use
        // to decrypt it.
        props.setProperty(start + "token.password", new KEncrypt(MASTER_PASSWORD).encryptData(PIN));
        return props;
    }

    // Runs a console tool with these lines typed at its prompts and returns what it printed
    public static String runConsole(Runnable tool, String... lines)
    {
        // Each line answers one prompt; the trailing newline ends the last answer.
        InputStream typed = new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes());

        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(typed);
        System.setOut(new PrintStream(printed, true));
        try
        {
            // The finally block restores System.in and System.out even if the tool throws, so
            // later tests print to the real console.
            tool.run();
        }
        finally
        {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        return printed.toString();
    }
}
