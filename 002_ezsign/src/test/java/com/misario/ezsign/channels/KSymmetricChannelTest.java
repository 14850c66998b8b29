/*
 * Tests KSymmetricChannel, as channel 1 in subfolder "sym", on the SoftHSM "ezsign" token with a
 * new key-store folder for each test. AES keys are generated on the token and saved as files in
 * that folder. The tests cover encryption round trips, the fallback to the default key for an
 * empty label, deletion from both the folder and the token, reloading saved keys into a new
 * channel, and the property and password checks made when a channel is built.
 */
package com.misario.ezsign.channels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.misario.ezsign.KEncipherException;
import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.SoftHsm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KSymmetricChannelTest
{
    @TempDir
    Path keyStoreRoot;

    byte[] clear = "attack at dawn".getBytes();

    private KSymmetricChannel channel(Properties props, String masterPassword) throws Exception
    {
        return new KSymmetricChannel(keyStoreRoot.toString(), "sym", 1, props, masterPassword);
    }

    @Test
    void generatesUsesAndDeletesAesKeys() throws Exception
    {
        Properties props = SoftHsm.channelProps(1);
        // Names the key that an empty key label resolves to.
        props.setProperty("channel.1.defaultKeyLabel", "sym-default");
        KSymmetricChannel channel = channel(props, SoftHsm.MASTER_PASSWORD);

        channel.generateAESKey(256, "sym-a");
        channel.generateAESKey(128, "sym-default");
        assertEquals(2, channel.getAllAesKeys().size());
        // A second key under a label already in use is refused.
        assertThrows(KEzSignException.class, () -> channel.generateAESKey(256, "sym-a"));

        byte[] encrypted = channel.encryptData("sym-a", clear);
        // The output must not contain the plain text.
        assertFalse(new String(encrypted).contains("attack"));
        assertArrayEquals(clear, channel.decryptData("sym-a", encrypted));
        // an empty label falls back to the default key
        assertArrayEquals(clear, channel.decryptData("sym-default", channel.encryptData("", clear)));

        channel.deleteAesKey("sym-a");
        assertEquals(1, channel.getAllAesKeys().size());
        assertFalse(Files.exists(keyStoreRoot.resolve("sym/sym-a.sec")));
        // After deletion the channel no longer knows the label, so encryption fails with
        // KEncipherException.
        assertThrows(KEncipherException.class, () -> channel.encryptData("sym-a", clear));
        // gone from the token too
        assertThrows(KEzSignException.class, () -> channel.deleteAesKey("sym-a"));

        assertEquals(24, channel.generateRandom(24).length);
    }

    @Test
    void aNewChannelLoadsTheSavedKeys() throws Exception
    {
        Properties props = SoftHsm.channelProps(1);
        // The key is made by one channel object; a second object built on the same folder must
        // find it.
        channel(props, SoftHsm.MASTER_PASSWORD).generateAESKey(256, "sym-saved");

        KSymmetricChannel reloaded = channel(props, SoftHsm.MASTER_PASSWORD);
        assertArrayEquals(clear, reloaded.decryptData("sym-saved", reloaded.encryptData("sym-saved", clear)));
        // no default key label is set
        assertThrows(KEncipherException.class, () -> reloaded.encryptData("", clear));

        for (File file : keyStoreRoot.resolve("sym").toFile().listFiles())
        {
            String stored = Files.readString(file.toPath());
            // The saved key files must not show the key label or the text SECRETKEY in readable
            // form.
            assertFalse(stored.contains("sym-saved") || stored.contains("SECRETKEY"), stored);
        }
    }

    @Test
    void channelCreationRules() throws Exception
    {
        Properties props = SoftHsm.channelProps(1);
        // A disabled channel is built without opening its key store, so m_channelKeyStore stays
        // null.
        props.setProperty("channel.1.enabled", "false");
        assertNull(channel(props, SoftHsm.MASTER_PASSWORD).m_channelKeyStore);

        Properties noTokenType = SoftHsm.channelProps(1);
        noTokenType.remove("channel.1.tokenType");
        // A missing or unknown tokenType fails with KEzSignException, while a missing library path
        // fails with KTokenException.
        assertThrows(KEzSignException.class, () -> channel(noTokenType, SoftHsm.MASTER_PASSWORD));

        Properties unknownTokenType = SoftHsm.channelProps(1);
        unknownTokenType.setProperty("channel.1.tokenType", "HSM9000");
        assertThrows(KEzSignException.class, () -> channel(unknownTokenType, SoftHsm.MASTER_PASSWORD));

        Properties noLibrary = SoftHsm.channelProps(1);
        noLibrary.remove("channel.1.token.library");
        assertThrows(KTokenException.class, () -> channel(noLibrary, SoftHsm.MASTER_PASSWORD));

        // A wrong master password cannot decrypt the stored PIN, so building the channel fails
        // with KTokenException.
        assertThrows(KTokenException.class, () -> channel(SoftHsm.channelProps(1), "not the master password"));

        KSymmetricChannel channel = channel(SoftHsm.channelProps(1), SoftHsm.MASTER_PASSWORD);
        // The token's real PIN is accepted; a wrong PIN or an empty one throws KTokenException.
        channel.checkTokenPassword(SoftHsm.PIN);
        assertThrows(KTokenException.class, () -> channel.checkTokenPassword("0000"));
        assertThrows(KTokenException.class, () -> channel.checkTokenPassword(""));
    }
}
