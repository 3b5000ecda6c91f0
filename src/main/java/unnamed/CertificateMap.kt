package unnamed

import com.dalleria.ksw.RSKSWCertificate

/**
 * Map of the details of a user certificate.
 */
class CertificateMap(userCert: RSKSWCertificate) : HashMap<String, Any>() {

    init {
        put(POLICY_KEY, userCert.policy)
        put(SUBJECT_NAME_KEY, userCert.subjectDn)
        put(EXPIRED_TIME_KEY, userCert.notAfterDate)
        put(ISSUER_NAME_KEY, userCert.issuerOrg)
        put(EXPIRED_IMG_KEY, userCert.isExpired)
    }

    companion object {
        private const val serialVersionUID = 1L
        private const val POLICY_KEY = "policy"

        /**
         * Key used for the certificate issuer name.
         */
        const val ISSUER_NAME_KEY = "issuerName"

        /**
         * Key used for the certificate subject name.
         */
        const val SUBJECT_NAME_KEY = "subjectName"

        /**
         * Key used for the certificate expiration timestamp.
         */
        const val EXPIRED_TIME_KEY = "expiredTime"

        /**
         * Key used for the certificate expiration flag.
         */
        const val EXPIRED_IMG_KEY = "expiredImg"
    }
}
