/*
 * Runs one CMP exchange at a time on a process-wide singleton whose fields carry state from call
 * to call. cmpIssueInit or cmpUpdateInit resets the state and makes the new key pair. Then, for
 * each step, cmp_PKIMessage writes a request and cmp_dPKIMessage checks the CA's answer, and
 * cmpFinal wraps the private key at the end. The genm/genp step must come first, because the ir or
 * kur answer's certificate is checked against the caCert that genp sets. Each request carries the
 * transaction ID drawn at reset and a fresh sender nonce, and each answer must echo both; the
 * answer's sender nonce becomes the next request's recipient nonce. Errors come back as negative
 * codes, with their text left in errMsg for cmpGetErrMsg and KSCmp.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWCertManager;
import com.dalleria.ksw.RSKSWException;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.cmp.CMPCertificate;
import org.spongycastle.asn1.cmp.CertRepMessage;
import org.spongycastle.asn1.cmp.CertResponse;
import org.spongycastle.asn1.cmp.ErrorMsgContent;
import org.spongycastle.asn1.cmp.GenMsgContent;
import org.spongycastle.asn1.cmp.GenRepContent;
import org.spongycastle.asn1.cmp.InfoTypeAndValue;
import org.spongycastle.asn1.cmp.PKIBody;
import org.spongycastle.asn1.cmp.PKIConfirmContent;
import org.spongycastle.asn1.cmp.PKIFreeText;
import org.spongycastle.asn1.cmp.PKIHeader;
import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.asn1.crmf.CertReqMessages;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.RSAPrivateKey;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.cmp.GeneralPKIMessage;
import org.spongycastle.cert.cmp.ProtectedPKIMessage;
import org.spongycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.spongycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.spongycastle.cert.crmf.PKMACBuilder;
import org.spongycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * The library's CMP engine (RFC 4210 messages over CRMF, RFC 4211): one exchange at a time, issue
 * (genm, ir protected by a password-based MAC under the reference number and auth code, pkiconf)
 * or renewal (genm, kur signed with the certificate to renew, pkiconf). It makes the new RSA key
 * pair, builds each request, checks each answer of the CA and keeps the issued certificate and,
 * after cmpFinal, its private key under the user's password for KSCmp to hand out. Modes are the
 * PKIBody tags. SpongyCastle's cmp and crmf packages do the encoding.
 */
public class KSNative {
    /**
     * Negative results of the int methods, each paired with a text in errMsg through fail.
     */
    public static final int ERR_PARAM = -8701;
    public static final int ERR_KEY = -8702;
    public static final int ERR_BUILD = -8703;
    public static final int ERR_PARSE = -8704;
    public static final int ERR_PROTECTION = -8705;
    public static final int ERR_UNEXPECTED = -8706;
    public static final int ERR_REJECTED = -8707;
    public static final int ERR_MODE = -8708;

    /** id-it-caCerts (RFC 9480): the CA certificates asked for in genm and given in genp. */
    static final ASN1ObjectIdentifier IT_CA_CERTS = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.4.17");
    /** id-regInfo-utf8Pairs (RFC 4211): the caller's payload, sent with the ir. */
    static final ASN1ObjectIdentifier REG_INFO_UTF8_PAIRS = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.5.2.1");
    /** The random value (R) of the owner's virtual ID, an attribute of the private key. */
    static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
    /**
     * Used only by cmpGetErrMsg to encode the error text.
     */
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    /**
     * Made lazily by getInstance, and every caller shares its exchange state, so a second init in
     * the middle of an exchange wipes the first one's state.
     */
    private static KSNative instance;
    /**
     * A single generator serves transaction IDs, nonces, generated keys and the random value R.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * True for a renewal, where the kur is signed with oldKey, and false for an issue, where the
     * ir is MAC'd with authCode. It decides the protection of every request and which answer
     * protection is accepted.
     */
    private boolean update;
    private String refNum;
    private String authCode;
    private X509CertificateHolder oldCert;
    private PrivateKey oldKey;
    private KeyPair newKey;
    private byte[] payload;
    /**
     * transactionId is drawn once per exchange in reset and senderNonce once per request.
     * recipNonce is the CA's last sender nonce, echoed in the next request.
     */
    private byte[] transactionId;
    private byte[] senderNonce;
    private byte[] recipNonce;
    /**
     * Set only from a genp whose checks pass. It names the recipient of later requests and
     * verifies signed answers and the issued certificate.
     */
    private X509CertificateHolder caCert;
    /**
     * Package-private so KSCmp can read the results: userCert is set by an ir or kur answer,
     * userKey by cmpFinal.
     */
    byte[] userCert;
    byte[] userKey;
    String errMsg = "";

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized KSNative getInstance() {
        if (instance == null)
            instance = new KSNative();
        return instance;
    }

    /**
     * Clears every result of the previous exchange, so KSCmp sees nothing stale, and draws a new
     * 16-byte transaction ID. update is not touched here; each init sets it.
     */
    private void reset() {
        refNum = authCode = null;
        oldCert = null;
        oldKey = null;
        newKey = null;
        payload = null;
        senderNonce = recipNonce = null;
        caCert = null;
        userCert = userKey = null;
        errMsg = "";
        transactionId = new byte[16];
        random.nextBytes(transactionId);
    }

    /**
     * Records the text and hands back the code, so callers can write return fail(...).
     */
    private int fail(int code, String message) {
        errMsg = message;
        return code;
    }

    /**
     * A new issue. issueInfo is "reference number|auth code" as the CA's registration gave them;
     * key, when given, is the PKCS#8 RSA private key to certify, else a key of keyBytes*8 bits is
     * made; payload goes with the request as UTF-8 registration info.
     */
    public synchronized int cmpIssueInit(String issueInfo, String license, int caName, byte[] key, int keyLen,
                                         byte[] payload, int payloadLen, int keyBytes, int isNew) {
        reset();
        update = false;
        // The first '|' splits the text: "abc|xyz" gives refNum "abc" and authCode "xyz", and in
        // "a|b|c" the auth code is "b|c". A missing bar, a bar at index 0 or a bar as the last
        // character is refused.
        int bar = issueInfo == null ? -1 : issueInfo.indexOf('|');
        if (bar <= 0 || bar == issueInfo.length() - 1)
            return fail(ERR_PARAM, "issueInfo must be \"reference number|auth code\"");
        refNum = issueInfo.substring(0, bar);
        authCode = issueInfo.substring(bar + 1);
        // Only the first payloadLen bytes are kept, and a payloadLen of 0 or less means no
        // registration info is sent.
        this.payload = payloadLen > 0 ? Arrays.copyOf(payload, payloadLen) : null;
        return makeKey(key, keyLen, keyBytes);
    }

    /**
     * A renewal of cert, whose encrypted key file userKey opens with the password lic; key, when
     * given, is the PKCS#8 RSA private key to certify, else a new key of keyBytes*8 bits is made.
     */
    public synchronized int cmpUpdateInit(byte[] lic, int licLen, byte[] cert, int certLen, byte[] userKey, int userKeyLen,
                                          byte[] key, int keyLen, int caName, int keyBytes) {
        reset();
        update = true;
        // A null certificate, or a null or empty encrypted key, is refused before any decoding;
        // the lengths pick a prefix of each array.
        if (cert == null || userKey == null || userKeyLen == 0)
            return fail(ERR_PARAM, "the certificate and its private key are needed");
        try {
            oldCert = new X509CertificateHolder(Arrays.copyOf(cert, certLen));
            // An RSKSWException from decryptPrivateKey keeps its own code. Any other failure, such
            // as an unparsable certificate or a key KeyFactory cannot read as RSA, becomes
            // ERR_KEY.
            byte[] plain = RSKSWCertManager.decryptPrivateKey(Arrays.copyOf(userKey, userKeyLen), Arrays.copyOf(lic, licLen));
            oldKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(plain));
        } catch (RSKSWException e) {
            return fail(e.errorCode, e.getMessage());
        } catch (Exception e) {
            return fail(ERR_KEY, "cannot read the certificate or its private key");
        }
        return makeKey(key, keyLen, keyBytes);
    }

    private int makeKey(byte[] key, int keyLen, int keyBytes) {
        try {
            if (key != null && keyLen > 0) {
                // The public half is rebuilt from the modulus and public exponent stored in the
                // PKCS#8 RSAPrivateKey, so a supplied key needs no separate public key.
                RSAPrivateKey k = RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(Arrays.copyOf(key, keyLen)).parsePrivateKey());
                KeyFactory f = KeyFactory.getInstance("RSA");
                newKey = new KeyPair(f.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())),
                        f.generatePrivate(new PKCS8EncodedKeySpec(Arrays.copyOf(key, keyLen))));
            } else {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                // keyBytes counts bytes, so 256 gives a 2048-bit key.
                g.initialize(keyBytes * 8, random);
                newKey = g.generateKeyPair();
            }
            return 0;
        } catch (Exception e) {
            return fail(ERR_KEY, "cannot make the key pair");
        }
    }

    /** Writes the request of this mode into out; its length, or a negative error. */
    public synchronized int cmp_PKIMessage(byte[] out, int mode) {
        // newKey is set only by a successful init, so it marks a live exchange.
        if (newKey == null)
            return fail(ERR_PARAM, "no CMP exchange was started");
        try {
            PKIBody body;
            switch (mode) {
                case PKIBody.TYPE_GEN_MSG:
                    // genm asks for the CA certificates with an id-it-caCerts entry that has no
                    // value.
                    body = new PKIBody(mode, new GenMsgContent(new InfoTypeAndValue(IT_CA_CERTS)));
                    break;
                case PKIBody.TYPE_INIT_REQ:
                case PKIBody.TYPE_KEY_UPDATE_REQ:
                    // An issue accepts only ir and a renewal only kur; asking for the other
                    // returns ERR_MODE.
                    if (update != (mode == PKIBody.TYPE_KEY_UPDATE_REQ))
                        return fail(ERR_MODE, "mode " + mode + " does not belong to this exchange");
                    // certReqId is 0, and the proof of possession is a SHA256withRSA signature by
                    // the new key.
                    CertificateRequestMessageBuilder req = new CertificateRequestMessageBuilder(BigInteger.ZERO)
                            .setPublicKey(SubjectPublicKeyInfo.getInstance(newKey.getPublic().getEncoded()))
                            .setProofOfPossessionSigningKeySigner(signer(newKey.getPrivate()));
                    // A renewal asks for the old certificate's subject.
                    if (update)
                        req.setSubject(oldCert.getSubject());
                    else // no subject (the CA has it): the proof of possession is MAC'd under the auth code
                        req.setAuthInfoPKMAC(new PKMACBuilder(new JcePKMACValuesCalculator()), authCode.toCharArray());
                    body = new PKIBody(mode, new CertReqMessages(req.build().toASN1Structure()));
                    break;
                case PKIBody.TYPE_CONFIRM:
                    body = new PKIBody(mode, new PKIConfirmContent());
                    break;
                default:
                    return fail(ERR_MODE, "mode " + mode + " is not offered");
            }

            // Every request gets a fresh nonce, and cmp_dPKIMessage requires the answer's
            // recipNonce to equal it, so only an answer to the latest request is accepted.
            senderNonce = new byte[16];
            random.nextBytes(senderNonce);
            // An issue sends an empty name and identifies itself by the reference number in
            // senderKID. The recipient stays an empty name until genp has set caCert.
            GeneralName sender = new GeneralName(update ? oldCert.getSubject() : new X500Name(new RDN[0]));
            GeneralName recipient = new GeneralName(caCert != null ? caCert.getSubject() : new X500Name(new RDN[0]));
            ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(sender, recipient)
                    .setTransactionID(transactionId).setSenderNonce(senderNonce).setBody(body);
            // Absent on the first request of an exchange, since no answer has supplied a nonce
            // yet.
            if (recipNonce != null)
                b.setRecipNonce(recipNonce);
            ProtectedPKIMessage msg;
            if (update) {
                // A renewal puts the old certificate in extraCerts and signs with its key, while
                // an issue protects the message with a password-based MAC under authCode.
                b.addCMPCertificate(oldCert);
                msg = b.build(signer(oldKey));
            } else {
                b.setSenderKID(refNum.getBytes("UTF-8"));
                // Registration info goes only into the ir's generalInfo, decoded from the payload
                // bytes as UTF-8.
                if (mode == PKIBody.TYPE_INIT_REQ && payload != null)
                    b.addGeneralInfo(new InfoTypeAndValue(REG_INFO_UTF8_PAIRS, new DERUTF8String(new String(payload, "UTF-8"))));
                msg = b.build(new PKMACBuilder(new JcePKMACValuesCalculator()).build(authCode.toCharArray()));
            }
            byte[] der = msg.toASN1Structure().getEncoded();
            // The DER must fit the caller's buffer; when it does not, nothing is written.
            if (der.length > out.length)
                return fail(ERR_BUILD, "the message is longer than the buffer");
            System.arraycopy(der, 0, out, 0, der.length);
            return der.length;
        } catch (Exception e) {
            return fail(ERR_BUILD, "cannot build the message (" + e.getMessage() + ")");
        }
    }

    /** Reads the CA's answer, expected to be of this mode; 0, or a negative error. */
    public synchronized int cmp_dPKIMessage(byte[] in, int len, int mode) {
        // senderNonce stays null until a request has been built, so no answer can be read before a
        // request.
        if (newKey == null || senderNonce == null)
            return fail(ERR_PARAM, "no request was sent");
        GeneralPKIMessage general;
        try {
            general = new GeneralPKIMessage(Arrays.copyOf(in, len));
        } catch (Exception e) {
            return fail(ERR_PARSE, "the answer is not a PKIMessage");
        }
        PKIHeader header = general.getHeader();
        PKIBody body = general.getBody();
        // An error body is reported first, with the CA's status text, ahead of the transaction,
        // nonce and protection checks.
        if (body.getType() == PKIBody.TYPE_ERROR)
            return fail(ERR_REJECTED, text(ErrorMsgContent.getInstance(body.getContent()).getPKIStatusInfo().getStatusString()));
        // The answer must carry this exchange's transaction ID and echo the last senderNonce as
        // its recipNonce.
        if (header.getTransactionID() == null || !Arrays.equals(header.getTransactionID().getOctets(), transactionId)
                || header.getRecipNonce() == null || !Arrays.equals(header.getRecipNonce().getOctets(), senderNonce))
            return fail(ERR_PROTECTION, "the answer belongs to another exchange");
        // mode is the type the caller expects, such as genp after a genm, and any other type
        // returns ERR_UNEXPECTED.
        if (body.getType() != mode)
            return fail(ERR_UNEXPECTED, "expected a message of type " + mode + ", got " + body.getType());
        try {
            if (!general.hasProtection())
                return fail(ERR_PROTECTION, "the answer is not protected");
            ProtectedPKIMessage msg = new ProtectedPKIMessage(general);
            X509CertificateHolder ca = caCert;
            // For a genp, the verifying certificate comes from that same answer because caCert is
            // not set yet; later answers use the stored caCert.
            if (mode == PKIBody.TYPE_GEN_REP)
                ca = caFrom(GenRepContent.getInstance(body.getContent()));
            boolean valid;
            // A MAC-protected answer is accepted only during an issue and is verified under
            // authCode. A signed answer needs a CA certificate, else valid is false.
            if (msg.hasPasswordBasedMacProtection())
                valid = !update && msg.verify(new PKMACBuilder(new JcePKMACValuesCalculator()), authCode.toCharArray());
            else
                valid = ca != null && msg.verify(new JcaContentVerifierProviderBuilder().build(ca));
            if (!valid)
                return fail(ERR_PROTECTION, "the answer's protection does not check out");
            // The CA's sender nonce is kept only after the protection check passes, and becomes
            // the next request's recipNonce.
            recipNonce = header.getSenderNonce() == null ? null : header.getSenderNonce().getOctets();

            if (mode == PKIBody.TYPE_GEN_REP) {
                if (ca == null)
                    return fail(ERR_UNEXPECTED, "the CA sent no certificate");
                // For a renewal, the old certificate must verify under the CA's key, so the kur
                // goes only to the issuer of the certificate being renewed.
                if (update && !oldCert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca)))
                    return fail(ERR_PROTECTION, "the certificate to renew is not of this CA");
                caCert = ca;
            } else if (mode == PKIBody.TYPE_INIT_REP || mode == PKIBody.TYPE_KEY_UPDATE_REP) {
                // Only the first CertResponse is read, matching the single request with certReqId
                // 0.
                CertResponse response = CertRepMessage.getInstance(body.getContent()).getResponse()[0];
                int status = response.getStatus().getStatus().intValue();
                // Status 0 (granted) and 1 (granted with modifications) pass; any other status
                // returns ERR_REJECTED with the CA's text.
                if (status != PKIStatus.GRANTED && status != PKIStatus.GRANTED_WITH_MODS)
                    return fail(ERR_REJECTED, text(response.getStatus().getStatusString()));
                X509CertificateHolder cert = new X509CertificateHolder(
                        response.getCertifiedKeyPair().getCertOrEncCert().getCertificate().getX509v3PKCert());
                // The issued certificate must be signed by caCert and carry exactly the new public
                // key's SubjectPublicKeyInfo encoding, so a certificate for another key is
                // refused.
                if (!cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert))
                        || !Arrays.equals(cert.getSubjectPublicKeyInfo().getEncoded(), newKey.getPublic().getEncoded()))
                    return fail(ERR_PROTECTION, "the issued certificate is not for this key or not of this CA");
                // userCert is set only here, and cmpFinal requires it.
                userCert = cert.getEncoded();
            }
            return 0;
        } catch (Exception e) {
            return fail(ERR_PARSE, "cannot read the answer (" + e.getMessage() + ")");
        }
    }

    /**
     * Returns the first certificate of the first id-it-caCerts entry that has a non-empty value,
     * or null when there is none.
     */
    private static X509CertificateHolder caFrom(GenRepContent content) {
        for (InfoTypeAndValue itv : content.toInfoTypeAndValueArray()) {
            if (IT_CA_CERTS.equals(itv.getInfoType()) && itv.getInfoValue() != null) {
                ASN1Sequence certs = ASN1Sequence.getInstance(itv.getInfoValue());
                if (certs.size() > 0)
                    return new X509CertificateHolder(CMPCertificate.getInstance(certs.getObjectAt(0)).getX509v3PKCert());
            }
        }
        return null;
    }

    /**
     * Ends the exchange: the new private key (with a fresh random value R of the virtual ID) is
     * kept encrypted under the password pwd. 1: the signing key alone (2 would add a
     * key-management key, which this CA does not issue).
     */
    public synchronized int cmpFinal(byte[] pwd, int pwdLen, int authnrId, String hsmName) {
        // Needs a certificate issued in this exchange; reset clears userCert, so calling cmpFinal
        // after a new init fails.
        if (userCert == null || newKey == null)
            return fail(ERR_PARAM, "no certificate was issued");
        try {
            PrivateKeyInfo plain = PrivateKeyInfo.getInstance(newKey.getPrivate().getEncoded());
            // A 20-byte random value R is added as a PKCS#8 attribute under RANDOM_NUM, wrapped in
            // a BIT STRING, beside the unchanged algorithm and key.
            byte[] r = new byte[20];
            random.nextBytes(r);
            PrivateKeyInfo withR = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(),
                    new DERSet(new Attribute(RANDOM_NUM, new DERSet(new DERBitString(r)))));
            // The key is encrypted under the first pwdLen bytes of pwd, and
            // KSCmp.getUserKeyFromServer hands out the result.
            userKey = RSKSWCertManager.encryptPrivateKey(withR.getEncoded(), Arrays.copyOf(pwd, pwdLen));
            return 1;
        } catch (RSKSWException e) {
            return fail(e.errorCode, e.getMessage());
        } catch (Exception e) {
            return fail(ERR_KEY, "cannot keep the private key");
        }
    }

    /** The last error's text in EUC-KR, as much as buf holds. */
    public synchronized void cmpGetErrMsg(byte[] buf) {
        // Copies at most buf.length bytes and adds no terminator. A longer text is cut, possibly
        // inside a multi-byte character, and a shorter one leaves the rest of buf unchanged.
        byte[] text = errMsg.getBytes(EUC_KR);
        System.arraycopy(text, 0, buf, 0, Math.min(text.length, buf.length));
    }

    private ContentSigner signer(PrivateKey key) throws Exception {
        // The proof of possession and the renewal protection both sign with SHA-256 and RSA.
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static String text(PKIFreeText freeText) {
        // Absent or empty free text falls back to a fixed message; several strings are joined with
        // single spaces.
        if (freeText == null || freeText.size() == 0)
            return "the CA refused the request";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < freeText.size(); i++)
            sb.append(i > 0 ? " " : "").append(freeText.getStringAt(i).getString());
        return sb.toString();
    }
}
