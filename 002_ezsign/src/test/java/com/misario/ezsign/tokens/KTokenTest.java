/*
 * Checks that KToken decrypts a channel's token password with the master password, and that a
 * PKCS#11 token opened on slot -1 can close its session and still produce random bytes.
 */
package com.misario.ezsign.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.misario.ezsign.KTokenException;
import com.misario.ezsign.SoftHsm;
import com.misario.ezsign.utils.KEncrypt;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class KTokenTest
{
    @Test
    void tokenPasswordIsDecryptedWithTheMasterPassword() throws Exception
    {
        Properties props = new Properties();
        // Encrypted with KEncrypt under the master password, as channelProps does, and stored for
        // channel 3.
        props.setProperty("channel.3.token.password", new KEncrypt("master").encryptData("token pin"));

        assertEquals("token pin", new KToken(props, 3, "master").getTokenPassword());
        // A wrong master password and a channel number with no password property both throw
        // KTokenException.
        assertThrows(KTokenException.class, () -> new KToken(props, 3, "not the master"));
        assertThrows(KTokenException.class, () -> new KToken(props, 4, "master"));
    }

    @Test
    void aTokenThatSearchedForItsSlotReopensThatSlot() throws Exception
    {
        // slot -1: the first slot that opens a session (no logon, so no token is logged in to here)
        KPkcs11Token token = new KPkcs11Token(SoftHsm.LIBRARY);
        token.m_pkcs11Slot = -1;
        token.loadDriver();
        token.openSession(false);

        // Closing first means generateRandomBytes must reopen the session itself.
        token.closeSession();
        assertEquals(8, token.generateRandomBytes(8).length);
    }
}
