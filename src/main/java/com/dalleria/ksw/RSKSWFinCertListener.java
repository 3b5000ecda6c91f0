/*
 * Callbacks with one failure path carrying the error and one success method per kind of SDK
 * request, none of them passing a result value.
 */
package com.dalleria.ksw;

/** What RSKSWFinCertManager tells the app when the FinCert web SDK answers. */
public interface RSKSWFinCertListener {
    void fail(RSKSWException error);

    void successInit();

    void successSign();

    void successMyDataSign();

    void successGetCertFromSign();

    void successGetCertInfo();

    void successRegSimpleKeyToken();
}
