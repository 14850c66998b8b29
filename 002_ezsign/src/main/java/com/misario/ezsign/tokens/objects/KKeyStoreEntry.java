/*
 * Groups a public key, a private key and a certificate array; the constructor sets none of them.
 */
package com.misario.ezsign.tokens.objects;

public class KKeyStoreEntry {

    KObject m_publicKey;
    KObject m_privateKey;
    KObject[] m_certificates;


    public KKeyStoreEntry() {

    }
}
