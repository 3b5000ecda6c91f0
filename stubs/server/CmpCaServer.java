/*
 * Stand-in for the certificate authority's CMP server that RSKSWCmp talks to (host and port from its
 * constructor). A small CA on 127.0.0.1 with its own RSA key and self-signed certificate
 * (O=yessign), speaking RFC 4210 PKIMessages in the TCP framing of RSKSWCmp (4-byte big-endian
 * length of the message plus one, a flag byte 0, the DER). Registrations (register: reference number,
 * auth code, subject DN) stand for what the user gets at the bank. It answers genm with its
 * certificate (genp, id-it-caCerts); an ir under a password-based MAC with the registration's auth
 * code, with the subject of the registration, gets a certificate (ip), used up once the client's
 * pkiconf comes; a kur signed with a certificate of this CA gets a new certificate of the same
 * subject for the new key (kup), and the old one can't renew again. What doesn't check out gets a
 * signed error message (PKIStatusInfo rejection with its reason and failInfo).
 */
package server;

import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.cmp.CMPCertificate;
import org.spongycastle.asn1.cmp.CertOrEncCert;
import org.spongycastle.asn1.cmp.CertRepMessage;
import org.spongycastle.asn1.cmp.CertResponse;
import org.spongycastle.asn1.cmp.CertifiedKeyPair;
import org.spongycastle.asn1.cmp.ErrorMsgContent;
import org.spongycastle.asn1.cmp.GenRepContent;
import org.spongycastle.asn1.cmp.InfoTypeAndValue;
import org.spongycastle.asn1.cmp.PKIBody;
import org.spongycastle.asn1.cmp.PKIFailureInfo;
import org.spongycastle.asn1.cmp.PKIFreeText;
import org.spongycastle.asn1.cmp.PKIHeader;
import org.spongycastle.asn1.cmp.PKIStatus;
import org.spongycastle.asn1.cmp.PKIStatusInfo;
import org.spongycastle.asn1.crmf.CertReqMessages;
import org.spongycastle.asn1.crmf.CertTemplate;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.cmp.GeneralPKIMessage;
import org.spongycastle.cert.cmp.ProtectedPKIMessage;
import org.spongycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.spongycastle.cert.crmf.CertificateRequestMessage;
import org.spongycastle.cert.crmf.PKMACBuilder;
import org.spongycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.ContentVerifierProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CmpCaServer {
    private static final ASN1ObjectIdentifier IT_CA_CERTS = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.4.17");
    /** The policy of the certificates it issues (personal, bank and insurance use). */
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.410.200005.1.1.4");
    private static final long DAY = 86400000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket socket;
    private final KeyPair caKey;
    private final X509CertificateHolder caCert;
    private final AtomicLong serial = new AtomicLong(1000);
    private final Map<String, String[]> registrations = new ConcurrentHashMap<>(); // ref -> {auth code, subject}
    private final Set<BigInteger> renewed = ConcurrentHashMap.newKeySet();

    private CmpCaServer() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        caKey = g.generateKeyPair();
        X500Name name = new X500Name("CN=CMP Test CA,OU=AccreditedCA,O=yessign,C=kr");
        Date now = new Date();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(now.getTime() - DAY),
                new Date(now.getTime() + 3650 * DAY), name, SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        caCert = b.build(signer());
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "cmp-ca");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a CA on a free port of 127.0.0.1. */
    public static CmpCaServer start() throws Exception {
        return new CmpCaServer();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The registration a user gets from the bank: the ir with this reference number gets this subject. */
    public void register(String refNum, String authCode, String subjectDn) {
        registrations.put(refNum, new String[] {authCode, subjectDn});
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "cmp-ca-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client connection: a frame in, an answer out, until the client closes or confirms. */
    private void serve(Socket s) {
        String issuedRef = null;
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            while (true) {
                int len = in.readInt();
                in.readByte();
                if (len < 1 || len > 32768)
                    return;
                byte[] der = new byte[len - 1];
                in.readFully(der);
                GeneralPKIMessage req = new GeneralPKIMessage(der);
                if (req.getBody().getType() == PKIBody.TYPE_CONFIRM) {
                    if (issuedRef != null && checkMac(req, issuedRef) == null)
                        registrations.remove(issuedRef);
                    return;
                }
                ProtectedPKIMessage answer;
                try {
                    answer = answer(req);
                    if (answer.getBody().getType() == PKIBody.TYPE_INIT_REP)
                        issuedRef = ref(req);
                } catch (Exception e) {
                    Refusal r = e instanceof Refusal ? (Refusal) e : new Refusal(PKIFailureInfo.badDataFormat, "the request cannot be read");
                    answer = message(req, new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(
                            PKIStatus.rejection, new PKIFreeText(r.getMessage()), new PKIFailureInfo(r.failInfo)))), null);
                }
                byte[] a = answer.toASN1Structure().getEncoded();
                out.writeInt(a.length + 1);
                out.writeByte(0);
                out.write(a);
                out.flush();
            }
        } catch (Exception e) {
            // the client went away or sent what isn't a PKIMessage: the connection ends
        }
    }

    private ProtectedPKIMessage answer(GeneralPKIMessage req) throws Exception {
        if (!req.hasProtection())
            throw new Refusal(PKIFailureInfo.badMessageCheck, "the message is not protected");
        ProtectedPKIMessage msg = new ProtectedPKIMessage(req);
        String ref = null;
        X509CertificateHolder userCert = null;
        if (msg.hasPasswordBasedMacProtection()) {
            ref = ref(req);
            String error = checkMac(req, ref);
            if (error != null)
                throw new Refusal(PKIFailureInfo.badMessageCheck, error);
        } else {
            userCert = msg.getCertificates().length > 0 ? msg.getCertificates()[0] : null;
            if (userCert == null || !userCert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caCert)))
                throw new Refusal(PKIFailureInfo.badMessageCheck, "the signer's certificate is not of this CA");
            if (!userCert.isValidOn(new Date()) || renewed.contains(userCert.getSerialNumber()))
                throw new Refusal(PKIFailureInfo.certRevoked, "the signer's certificate is no longer valid");
            if (!msg.verify(new JcaContentVerifierProviderBuilder().build(userCert)))
                throw new Refusal(PKIFailureInfo.badMessageCheck, "the signature does not check out");
        }

        int type = req.getBody().getType();
        if (type == PKIBody.TYPE_GEN_MSG) {
            InfoTypeAndValue ca = new InfoTypeAndValue(IT_CA_CERTS, new DERSequence(new CMPCertificate(caCert.toASN1Structure())));
            return message(req, new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(ca)), ref);
        }
        if (type == PKIBody.TYPE_INIT_REQ && ref != null)
            return certify(req, PKIBody.TYPE_INIT_REP, new X500Name(registrations.get(ref)[1]), ref);
        if (type == PKIBody.TYPE_KEY_UPDATE_REQ && userCert != null) {
            ProtectedPKIMessage answer = certify(req, PKIBody.TYPE_KEY_UPDATE_REP, userCert.getSubject(), null);
            renewed.add(userCert.getSerialNumber());
            return answer;
        }
        throw new Refusal(PKIFailureInfo.badRequest, "message type " + type + " is not served here");
    }

    private static String ref(GeneralPKIMessage req) throws IOException {
        PKIHeader h = req.getHeader();
        return h.getSenderKID() == null ? null : new String(h.getSenderKID().getOctets(), "UTF-8");
    }

    /** Null when the MAC checks out with the registration's auth code, else the reason. */
    private String checkMac(GeneralPKIMessage req, String ref) throws Exception {
        String[] reg = ref == null ? null : registrations.get(ref);
        if (reg == null)
            return "unknown reference number";
        ProtectedPKIMessage msg = new ProtectedPKIMessage(req);
        if (!msg.hasPasswordBasedMacProtection()
                || !msg.verify(new PKMACBuilder(new JcePKMACValuesCalculator()), reg[0].toCharArray()))
            return "the auth code does not match the reference number";
        return null;
    }

    /** A certificate for the request's key and signing-key proof of possession, with this subject. */
    private ProtectedPKIMessage certify(GeneralPKIMessage req, int type, X500Name subject, String ref) throws Exception {
        CertificateRequestMessage crm = new CertificateRequestMessage(
                CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray()[0]);
        CertTemplate template = crm.getCertTemplate();
        if (template.getPublicKey() == null)
            throw new Refusal(PKIFailureInfo.badDataFormat, "the request holds no public key");
        boolean pop = crm.hasProofOfPossession() && crm.getProofOfPossessionType() == CertificateRequestMessage.popSigningKey;
        if (pop) {
            ContentVerifierProvider key = new JcaContentVerifierProviderBuilder().build(template.getPublicKey());
            if (template.getSubject() == null) // then the signed input carries a MAC under the auth code
                pop = ref != null && crm.isValidSigningKeyPOP(key, new PKMACBuilder(new JcePKMACValuesCalculator()),
                        registrations.get(ref)[0].toCharArray());
            else
                pop = crm.isValidSigningKeyPOP(key);
        }
        if (!pop)
            throw new Refusal(PKIFailureInfo.badPOP, "the proof of possession does not check out");
        Date now = new Date();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(caCert.getSubject(), BigInteger.valueOf(serial.incrementAndGet()),
                new Date(now.getTime() - 60000), new Date(now.getTime() + 365 * DAY), subject, template.getPublicKey());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(POLICY)));
        X509CertificateHolder cert = b.build(signer());
        CertResponse response = new CertResponse(crm.toASN1Structure().getCertReq().getCertReqId(),
                new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(cert.toASN1Structure()))), null);
        CertRepMessage rep = new CertRepMessage(new CMPCertificate[] {new CMPCertificate(caCert.toASN1Structure())},
                new CertResponse[] {response});
        return message(req, new PKIBody(type, rep), ref);
    }

    /** An answer to req: MAC-protected with the registration's auth code when ref is given, else signed. */
    private ProtectedPKIMessage message(GeneralPKIMessage req, PKIBody body, String ref) throws Exception {
        PKIHeader h = req.getHeader();
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(new GeneralName(caCert.getSubject()), h.getSender())
                .setSenderNonce(nonce).setBody(body);
        if (h.getTransactionID() != null)
            b.setTransactionID(h.getTransactionID().getOctets());
        if (h.getSenderNonce() != null)
            b.setRecipNonce(h.getSenderNonce().getOctets());
        if (ref != null)
            return b.build(new PKMACBuilder(new JcePKMACValuesCalculator()).build(registrations.get(ref)[0].toCharArray()));
        b.addCMPCertificate(caCert);
        return b.build(signer());
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate());
    }

    /** A request that doesn't check out: the reason and the PKIFailureInfo bit. */
    private static final class Refusal extends Exception {
        final int failInfo;

        Refusal(int failInfo, String message) {
            super(message);
            this.failInfo = failInfo;
        }
    }
}
