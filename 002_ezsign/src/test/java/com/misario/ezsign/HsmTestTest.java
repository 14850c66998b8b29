/*
 * Runs the HsmTest console tool with the library path, a slot index found by token label and a PIN
 * typed at its prompts, then checks what it prints for a good login and for a rejected PIN.
 */
package com.misario.ezsign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HsmTestTest
{
    @Test
    void logsInToTheChosenSlotWithThePin() throws Exception
    {
        String printed = SoftHsm.runConsole(HsmTest::new, SoftHsm.LIBRARY, Integer.toString(SoftHsm.slotIndex("ezsign")), SoftHsm.PIN);

        assertTrue(printed.contains("Logged in OK.  Configuration is good"), printed);
    }

    @Test
    void reportsAWrongPin() throws Exception
    {
        String printed = SoftHsm.runConsole(HsmTest::new, SoftHsm.LIBRARY, Integer.toString(SoftHsm.slotIndex("fresh")), "9999");

        assertTrue(printed.contains("There was an error checking the HSM: "), printed);
        assertTrue(printed.contains("The PIN/password was not correct"), printed);
    }
}
