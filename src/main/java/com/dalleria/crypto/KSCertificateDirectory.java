package com.dalleria.crypto;

/** The storage roots that KSCertificateLoader scans for the NPKI and GPKI folders. */
public interface KSCertificateDirectory {
    /** The external storage root; makePath gives it its leading "/". */
    String SDCARD_ROOT = "sdcard";
}
