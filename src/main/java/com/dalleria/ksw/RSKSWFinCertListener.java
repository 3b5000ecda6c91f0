package com.dalleria.ksw;

/** What the app hears from RSKSWFinCertManager when the FinCert web SDK is done. */
public interface RSKSWFinCertListener {
    void fail(RSKSWException error);

    void successInit();

    void successSign();

    void successMyDataSign();

    void successGetCertFromSign();

    void successGetCertInfo();

    void successRegSimpleKeyToken();
}
