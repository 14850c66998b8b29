/*
 * Plain checked exception with a message and optional cause; it logs nothing itself.
 */
package com.misario.ezsign;

public class KEzSignException extends Exception
{

    public KEzSignException(String message)
    {
        super(message);
    }

    public KEzSignException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
