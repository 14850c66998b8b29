/*
 * Carries signing failures with a "Signing Exception: " prefix added by getMessage; only the
 * message-only constructor writes the prefixed text to the error log.
 */
package com.misario.ezsign;

import com.misario.ezsign.log.KSigLog;

public class KSigningException extends Exception
{
    String m_message = "";
    String exceptionString = "Signing Exception: ";

    public KSigningException(String message)
    {
        super(message);
        m_message = message;
        KSigLog.LogError(exceptionString + message);
    }

    /**
     * Unlike the message-only constructor, this one logs nothing, so callers that pass a cause
     * must log it themselves if they need it recorded.
     */
    public KSigningException(String message, Throwable t)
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
