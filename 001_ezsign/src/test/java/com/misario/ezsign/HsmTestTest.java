/*
 * Runs the HsmTest console tool with a library path, a slot index and a passphrase typed at its
 * prompts, then checks what it prints for a good login, a wrong passphrase, and the logon bypass
 * taken when the passphrase is empty.
 */
package com.misario.ezsign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HsmTestTest
{
    private String runHsmTest(String tokenLabel, String passphrase) throws Exception
    {
        return SoftHsm.runConsole(HsmTest::new, SoftHsm.LIBRARY, Integer.toString(SoftHsm.slotIndex(tokenLabel)), passphrase);
    }

    @Test
    void logsInToTheChosenSlotWithThePassphrase() throws Exception
    {
        String printed = runHsmTest("ezsign", SoftHsm.PIN);

        assertTrue(printed.contains("Logged in OK.  Configuration is good"), printed);
    }

    @Test
    void reportsAWrongPassphraseAndBypassesLogonWithoutOne() throws Exception
    {
        String printed = runHsmTest("fresh", "9999");
        assertTrue(printed.contains("There was an error checking the HSM: "), printed);
        assertTrue(printed.contains("The PIN/password was not correct"), printed);

        // The empty passphrase types a bare newline at the last prompt.
        printed = runHsmTest("fresh", "");
        assertTrue(printed.contains("No password provided, assuming module protection - bypassing logon"), printed);
    }
}
