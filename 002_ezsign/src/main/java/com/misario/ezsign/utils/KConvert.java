/*
 * Converts byte arrays to and from uppercase hexadecimal text and standard single-line Base64
 * text.
 */
package com.misario.ezsign.utils;

import java.util.Base64;

public class KConvert
{
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String BytesToHexStr(byte[] data)
    {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            // Masking after the shift drops sign extension: byte -1 (0xFF) shifts to -1, masks to
            // 15, giving "FF".
            hex.append(HEX_CHARS[(b >> 4) & 0x0F]).append(HEX_CHARS[b & 0x0F]);
        }
        return hex.toString();
    }

    public static byte[] HexStrToBytes(String hex)
    {
        if (hex.length() % 2 != 0)
        {
            throw new IllegalArgumentException("The hex string has an odd number of characters");
        }

        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            // Each pair of characters is parsed in base 16, in either case; "ff" gives 255, which
            // the cast stores as byte -1.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    // One line with no line breaks: key store files are read back with a single readLine
    public static String ToBase64String(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] B64StringToBytes(String b64)
    {
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(b64);
    }
}
