import com.misario.ezsign.channels.KPkiChannel;
import com.misario.ezsign.channels.KSymmetricChannel;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.io.File;
import java.util.Properties;

/**
 * One PKI channel and one symmetric channel of the EzSign library on a PKCS#11 token (see README.md).
 * Arguments: PKCS#11 library path, token PIN, key-store folder
 */
public class ChannelExample
{
    public static void main(String[] args) throws Exception
    {
        String masterPassword = "example master password";
        new File(args[2]).mkdirs();

        // Channel 1 (PKI) and channel 2 (symmetric) on the same token; the token PIN is kept encrypted under the master password
        Properties props = new Properties();
        for (int channel = 1; channel <= 2; channel++)
        {
            props.setProperty("channel." + channel + ".tokenType", "PKCS11");
            props.setProperty("channel." + channel + ".token.library", args[0]);
            props.setProperty("channel." + channel + ".token.password", new KEncrypt(masterPassword).encryptData(args[1]));
        }

        KPkiChannel pki = new KPkiChannel(args[2], "pki", 1, props, masterPassword);
        String csr = pki.generateCSR(2048, "CN=EzSign Example,O=Misario");

        KSymmetricChannel symmetric = new KSymmetricChannel(args[2], "symmetric", 2, props, masterPassword);
        String keyLabel = "example-" + System.currentTimeMillis();
        symmetric.generateAESKey(256, keyLabel);
        byte[] encrypted = symmetric.encryptData(keyLabel, "Hello from EzSign".getBytes());

        System.out.println();
        System.out.println(csr);
        System.out.println("Encrypted: " + KConvert.ToBase64String(encrypted));
        System.out.println("Decrypted: " + new String(symmetric.decryptData(keyLabel, encrypted)));
        System.out.println("Random:    " + KConvert.BytesToHexStr(symmetric.generateRandom(16)));
    }
}
