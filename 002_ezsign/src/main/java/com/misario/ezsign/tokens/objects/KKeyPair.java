/*
 * Holds a public and a private key object side by side, as returned by KToken.generateKeyPair, and
 * exposes each through a getter.
 */
package com.misario.ezsign.tokens.objects;

public class KKeyPair {

    KObject m_publicKey;
    KObject m_privateKey;

    public KKeyPair(KObject publicKey, KObject privateKey) {
        m_publicKey = publicKey;
        m_privateKey = privateKey;
    }

    public KObject getPublic() {
        return m_publicKey;
    }

    public KObject getPrivate() {
        return m_privateKey;
    }

}
