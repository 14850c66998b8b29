/*
 * Checked exception that reports its message to KSigLog when constructed.
 */
package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

public class KEncipherException extends Exception
{
    String m_message = "";
    String exceptionString = "Cipher Exception: ";

    public KEncipherException(String message)
    {
        super(message);
        m_message = message;
        // Logging happens at construction, so even an instance that is never thrown gets logged.
        KSigLog.LogEvent(exceptionString + message);
    }

}
