package com.misario.ezsign.utils;

import java.security.cert.X509Certificate;

public class KCertUtils
{
    /**
     * A root certificate is self-signed: its subject is its issuer and it verifies with its own public key
     */
    public static boolean IsCertRoot(X509Certificate cert)
    {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
        {
            return false;
        }

        try
        {
            cert.verify(cert.getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
