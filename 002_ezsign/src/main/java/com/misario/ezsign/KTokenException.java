/*
 * Carries token failures with a "Token Exception: " prefix added by getMessage; only the
 * message-only constructor writes the prefixed text to the error log.
 */
package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

public class KTokenException extends Exception
{
    String m_message = "";
    String exceptionString = "Token Exception: ";

    public KTokenException(String message)
    {
        super(message);
        m_message = message;
        KSigLog.LogError(exceptionString + message);
    }

    /**
     * Unlike the message-only constructor, this one logs nothing; getMessage still adds the prefix
     * to the stored message.
     */
    public KTokenException(String message, Throwable t)
    {
        super(message, t);
        m_message = message;
    }

    @Override
    public String getMessage()
    {
        return exceptionString + m_message;
    }
}
