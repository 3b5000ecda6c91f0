/*
 * Adds to the parsed certificate fields of KSX509Util where one certificate and its encrypted key
 * lie, fixed once in a constructor. The folder constructor derives the NPKI file names inside the
 * folder; the path constructor takes GPKI paths as given and leaves the folder null.
 * RSKSWCertManager uses the package-private paths to save, delete and re-encrypt. getKeyData and
 * the format and bio checks look at the file system each time they are called, so their answers
 * follow later file changes.
 */
package com.dalleria.ksw;

import com.dalleria.crypto.KSCertificateLoader;
import com.dalleria.crypto.KSX509Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A user certificate on storage: its parsed fields and where it and its encrypted private key
 * lie. An NPKI certificate has a folder of its own (signCert.der, signPri.key and maybe
 * kmCert.der, kmPri.key); a GPKI one is a pair of files (*_sig.cer, *_sig.key).
 */
public class RSKSWCertificate extends KSX509Util {
    static final String SIGN_CERT = "signCert.der";
    static final String SIGN_KEY = "signPri.key";

    /** The certificate's own folder (NPKI), or null. */
    private final String dirPath;
    private final String certPath;
    private final String keyPath;

    /**
     * A null folder leaves all three paths null, which is how saveCert builds one only to read its
     * fields.
     */
    public RSKSWCertificate(byte[] certDer, String dirPath) throws RSKSWException {
        // checked runs before the superclass constructor, so a null certificate reports
        // ERR_NO_CERTIFICATE before the parser sees it.
        super(checked(certDer));
        this.dirPath = dirPath;
        this.certPath = dirPath == null ? null : new File(dirPath, SIGN_CERT).getPath();
        this.keyPath = dirPath == null ? null : new File(dirPath, SIGN_KEY).getPath();
    }

    /** keyPath may be null or "null" for a certificate without a key (a CA certificate). */
    public RSKSWCertificate(byte[] certDer, String orgPath, String certPath, String keyPath) throws RSKSWException {
        super(checked(certDer));
        this.dirPath = null;
        this.certPath = certPath;
        // The text "null" is treated the same as a null reference, so such a certificate has no
        // key and getKeyData returns null.
        this.keyPath = keyPath == null || keyPath.equals("null") ? null : keyPath;
    }

    private static byte[] checked(byte[] certDer) throws RSKSWException {
        if (certDer == null)
            throw new RSKSWException(RSKSWDefine.ERR_NO_CERTIFICATE, "no certificate");
        return certDer;
    }

    public byte[] getCertData() {
        return getCert();
    }

    /** The encrypted private key file's bytes, or null when there is none. */
    public byte[] getKeyData() {
        try {
            // The file is read again on every call; a missing or unreadable file gives null, which
            // readKey in RSKSWCertManager turns into ERR_NO_PRIVATE_KEY.
            return keyPath == null ? null : RSKSWUtils.readFile(keyPath);
        } catch (IOException e) {
            return null;
        }
    }

    String getDirPath() {
        return dirPath;
    }

    String getCertPath() {
        return certPath;
    }

    String getKeyPath() {
        return keyPath;
    }

    public String getNotAfterDate() {
        return getNotAfter();
    }

    /** -1 once the certificate's notAfter has passed, else 0. */
    public int isExpired() {
        // Compares the current time text with the raw notAfter bytes from KSX509 through
        // RSKSWUtils.diffTime; a negative result gives -1.
        return RSKSWUtils.diffTime(RSKSWUtils.now().getBytes(), notAfter) < 0 ? -1 : 0;
    }

    /** A certificate whose key lies with a PIN/bio authenticator instead of in a key file. */
    public boolean isLocalBio() {
        // Only a certificate with its own folder can hold signBio.key, so a GPKI certificate never
        // counts.
        return dirPath != null && new File(dirPath, RSKSWCertManager.BIO_KEY).exists();
    }

    /** A user certificate is usable when its private key file is there. */
    public boolean isValidFormat() {
        // The key path must name an existing regular file; a null key path gives false.
        return keyPath != null && new File(keyPath).isFile();
    }

    /** The certificate lies under the NPKI folder of its own issuer. */
    public boolean isInIssuerPath() {
        String folder = issuerFolder();
        // Backslashes are turned into slashes first, and the slashes on both sides of the folder
        // name mean that a folder whose name merely begins with the issuer folder's name does not
        // match.
        return folder != null && dirPath != null && dirPath.replace('\\', '/').contains("/NPKI/" + folder + "/");
    }

    /** The NPKI issuer folder (KSCertificateLoader.getIssuerList) of the issuer's organisation. */
    String issuerFolder() {
        // Matches the issuer's organisation against the loader's list without regard to case and
        // returns the list's own spelling; a decoding failure is logged and gives null, which
        // saveCert reports as ERR_UNKNOWN_ISSUER.
        try {
            String org = getIssuerOrg();
            for (String folder : KSCertificateLoader.getIssuerList()) {
                if (folder.equalsIgnoreCase(org))
                    return folder;
            }
        } catch (UnsupportedEncodingException | RuntimeException e) {
            RSKSWLog.printStackTrace(e);
        }
        return null;
    }
}
