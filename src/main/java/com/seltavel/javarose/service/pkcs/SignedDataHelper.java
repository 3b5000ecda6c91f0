/*
 * Builds and checks PKCS#7 SignedData structures. For signing, a caller sets either raw content or
 * a precomputed DER DigestInfo once, calls addSigner for each signer, then calls
 * generateSignedData to encode the collected digest algorithms, certificates and SignerInfos. For
 * checking, getInstance parses encoded or already decoded SignedData and copies its embedded
 * content, certificates and SignerInfos into the same vectors the signing path fills. verify then
 * finds each signer's certificate by issuer and serial number and checks the signature, directly
 * or through signed attributes. Sign handlers are chosen from the key type, covering RSA and KCDSA
 * keys.
 */
package com.seltavel.javarose.service.pkcs;

import com.seltavel.javarose.SGException;
import com.seltavel.javarose.base.log.SGLog;
import com.seltavel.javarose.crypto.digests.SGDigest;
import com.seltavel.javarose.crypto.params.KCDSAPrivateKeyParameter;
import com.seltavel.javarose.crypto.params.KCDSAPublicKeyParameter;
import com.seltavel.javarose.service.SignHandler;
import com.seltavel.javarose.standard.asn1.ASN1Encodable;
import com.seltavel.javarose.standard.asn1.ASN1EncodableVector;
import com.seltavel.javarose.standard.asn1.ASN1Integer;
import com.seltavel.javarose.standard.asn1.ASN1ObjectIdentifier;
import com.seltavel.javarose.standard.asn1.ASN1OctetString;
import com.seltavel.javarose.standard.asn1.ASN1Sequence;
import com.seltavel.javarose.standard.asn1.ASN1Set;
import com.seltavel.javarose.standard.asn1.DERNull;
import com.seltavel.javarose.standard.asn1.DEROctetString;
import com.seltavel.javarose.standard.asn1.DERSequence;
import com.seltavel.javarose.standard.asn1.DERSet;
import com.seltavel.javarose.standard.asn1.DERUTCTime;
import com.seltavel.javarose.standard.asn1.kisa.KISAObjectIdentifiers;
import com.seltavel.javarose.standard.asn1.nist.NISTObjectIdentifiers;
import com.seltavel.javarose.standard.asn1.oiw.OIWObjectIdentifiers;
import com.seltavel.javarose.standard.asn1.pkcs.ContentInfo;
import com.seltavel.javarose.standard.asn1.pkcs.IssuerAndSerialNumber;
import com.seltavel.javarose.standard.asn1.pkcs.PKCSObjectIdentifiers;
import com.seltavel.javarose.standard.asn1.pkcs.SignedData;
import com.seltavel.javarose.standard.asn1.pkcs.SignerInfo;
import com.seltavel.javarose.standard.asn1.x500.AttributeTypeAndValue;
import com.seltavel.javarose.standard.asn1.x500.X500Name;
import com.seltavel.javarose.standard.asn1.x509.AlgorithmIdentifier;
import com.seltavel.javarose.standard.asn1.x509.X509CertificateStructure;
import com.seltavel.javarose.standard.cert.SGCertificate;
import com.seltavel.javarose.util.Arrays;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SignedDataHelper {
	/**
	 * 옵션을 지저안하기 위하여 사용한다.
	 * 
	 */
	public enum SignedDataOptions {
		/**
		 * Keys of the options map: digestAlgorithm must map to a String digest name, and
		 * signingTime may map to a Date. withRSAPSS, detachContent and addCertificate act only by
		 * being present, whatever their value.
		 */
		withRSAPSS, digestAlgorithm, signingTime, detachContent, addCertificate
	}

	/**
	 * Distinct digest AlgorithmIdentifiers added by addSigner, encoded as the digestAlgorithms
	 * set.
	 */
	private ASN1EncodableVector digestAlgorithmIdentifiers;
	/**
	 * Rebuilt by each addSigner call, so the last signer's detachContent choice decides whether
	 * content is embedded.
	 */
	private ContentInfo contentInfo;

	// certificate's ASN1
	private ASN1EncodableVector certVector;

	// signerinfo's ASN1
	private ASN1EncodableVector signerInfosVector;

	private byte[] content; // content data
	/**
	 * These three are set together by setDigestInfo: the digest name, the raw hash bytes, and a
	 * copy of the whole encoded DigestInfo.
	 */
	String digestName = null;
	byte[] digestValue = null;
	byte[] digestInfo = null;

	/**
	 * Only the parsing constructor assigns this; parseSignedData reads certificates through it.
	 */
	private SignedData signedData;

	public SignedDataHelper() {
		super();

		digestAlgorithmIdentifiers = new ASN1EncodableVector();
		contentInfo = null;
		certVector = new ASN1EncodableVector();
		signerInfosVector = new ASN1EncodableVector();
	}

	/**
	 * Used by getInstance; parses the given structure so verify and getSignerInfo can work on its
	 * contents.
	 */
	private SignedDataHelper(SignedData signedData) {
		super();
		this.signedData = signedData;

		digestAlgorithmIdentifiers = new ASN1EncodableVector();
		contentInfo = null;
		certVector = new ASN1EncodableVector();
		signerInfosVector = new ASN1EncodableVector();
		parseSignedData(signedData);
	}

	/**
	 * Content and a DigestInfo exclude each other, and each may be set only once; the array is
	 * cloned so later changes by the caller do not alter what is signed.
	 */
	public void setContent(byte[] content) {
		if (this.content != null || digestInfo != null)
			throw new IllegalStateException("content / digestInfo is already setted");

		this.content = Arrays.clone(content);
	}

	public void setDigestInfo(byte[] digestInfo) throws SGException {
		if (this.content != null || this.digestInfo != null)
			throw new IllegalStateException("content / digestInfo is already setted");

		try {
			// Expects a DigestInfo SEQUENCE of an AlgorithmIdentifier followed by an OCTET STRING
			// holding the hash. Only SHA-1 and SHA-256/384/512 OIDs are accepted, and each maps to
			// a digest id used elsewhere; e.g. a SHA-256 OID gives 2260, whose SGDigest name is
			// kept in digestName.
			ASN1Sequence seq = DERSequence.getInstance(digestInfo);

			ASN1ObjectIdentifier algorithmOid = AlgorithmIdentifier.getInstance(seq.getObjectAt(0)).getAlgorithm();
			int digestId;

			if (algorithmOid.equals(OIWObjectIdentifiers.idSHA1)) {
				digestId = 2240;
			} else if (algorithmOid.equals(NISTObjectIdentifiers.id_sha256)) {
				digestId = 2260;
			} else if (algorithmOid.equals(NISTObjectIdentifiers.id_sha384)) {
				digestId = 2270;
			} else if (algorithmOid.equals(NISTObjectIdentifiers.id_sha512)) {
				digestId = 2280;
			} else {
				throw new SGException("unknown alogirhtm");
			}

			digestName = new SGDigest(digestId, true).getAlgorithmName();
			digestValue = DEROctetString.getInstance(seq.getObjectAt(1)).getOctets();
		} catch (SGException e) {
			throw e;
		}

		// Stored only after parsing succeeds, so a rejected DigestInfo leaves the helper unset.
		this.digestInfo = Arrays.clone(digestInfo);
	}

	public byte[] getContent() {
		return this.content;
	}

	/**
	 * Signs with an empty options map: digest id 2260, no signed attributes, embedded content and
	 * no certificate added.
	 */
	public void addSigner(PrivateKey key, SGCertificate cert) throws SGException {
		this.addSigner(key, cert, new Hashtable<SignedDataOptions, Object>());
	}

	public void addSigner(PrivateKey key, SGCertificate cert, Map<SignedDataOptions, Object> options)
			throws SGException {
		if (this.content == null && digestInfo == null)
			throw new IllegalStateException("no content or no digestName/Value");

		/* 서명 수행 */
		SGDigest digest = null;
		SGDigest signdigest = null;

		// A named digest replaces the default 2260, which the switch below records as SHA-256; a
		// non-String value is rejected.
		Object oDigest = options.get(SignedDataOptions.digestAlgorithm);
		if (oDigest != null) {
			if (oDigest instanceof String) {
				digest = new SGDigest((String) oDigest, true);
			} else {
				throw new SGException("invalid input");
			}
		} else {
			digest = new SGDigest(2260, true);
		}
		// digest names the algorithm in the SignerInfo and computes messageDigest; signdigest is
		// what the sign handler uses, and it differs only in the DigestInfo case below.
		signdigest = digest;

		// With a DigestInfo, the requested digest must equal the one it carries, or the SignerInfo
		// would name a different algorithm than the value signed or put in messageDigest.
		if (digestInfo != null) {
			if (!digest.getAlgorithmName().equalsIgnoreCase(digestName)) {
				throw new SGException("standard.E-533");
			}

			// the digest is already computed, so sign it without hashing again
			if (!needSignedAttribute(options)) {
				signdigest = new SGDigest(2209, true);
			}
		}

		// PSS is requested by the presence of the withRSAPSS key alone.
		SignHandler signHandler = generateSignHandler(key, signdigest, options.containsKey(SignedDataOptions.withRSAPSS));

		AlgorithmIdentifier signDigestAlg;

		// Only ids 2240 and 2260 get an identifier here, so any other digest, including SHA-384 or
		// SHA-512, ends with E-523 before anything is added.
		switch (digest.getAlgorithm()) {
		case 2240:
			signDigestAlg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
			break;
		case 2260:
			signDigestAlg = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
			break;
		default:
			SGLog.getInstance().error("standard.E-523", true);
			throw new SGException("standard.E-523");
		}

		// The certificate is appended once per call, so signing twice with the same certificate
		// and this option lists it twice.
		if (options.containsKey(SignedDataOptions.addCertificate)) {
			certVector.add(cert.getCertificate());
		}

		try {
			boolean exist;

			// Throwing on a match jumps past the add into the empty catch, so each digest
			// algorithm OID is listed once; e.g. two SHA-256 signers leave one entry.
			for (int i = 0; i < digestAlgorithmIdentifiers.size(); i++) {
				exist = ((AlgorithmIdentifier) digestAlgorithmIdentifiers.get(i)).getAlgorithm().getId()
						.equals(signDigestAlg.getAlgorithm().getId());

				if (exist)
					throw new Exception("exist");
			}

			digestAlgorithmIdentifiers.add(signDigestAlg);
		} catch (Exception e) {

		}

		// Content is embedded only when raw content was given and detachContent is absent. With a
		// DigestInfo there is no content to embed, so the ContentInfo carries only the data type.
		if (digestInfo == null && !options.containsKey(SignedDataOptions.detachContent)) {
			contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(this.content));
		} else {
			contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
		}

		// The certificate supplies the issuer and serial number for the SignerInfo. In the
		// DigestInfo case the content passed is null, and generateSignerInfo uses the stored
		// digest values instead.
		SignerInfo info = generateSignerInfo(this.content, digest, signDigestAlg, signHandler, cert.getCertificate(),
				options);

		signerInfosVector.add(info);
	}

	/**
	 * Encodes version 1 with the collected sets; the certificates set is written even when empty,
	 * and no CRLs are included. With includeContentInfo the result is wrapped in a signedData
	 * ContentInfo, a form getInstance also accepts.
	 */
	public byte[] generateSignedData(boolean includeContentInfo) throws SGException {
		SignedData signedData = new SignedData(new ASN1Integer(1L), new DERSet(digestAlgorithmIdentifiers), contentInfo,
				new DERSet(certVector), null, new DERSet(signerInfosVector));

		try {
			if (includeContentInfo) {
				return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded("DER");
			} else {
				return signedData.getEncoded("DER");
			}
		} catch (IOException e) {
			throw new SGException("generate signedData asn fail", e);
		}
	}

	/**
	 * RSA CRT keys get a PKCS1SignHandler, optionally PSS, and KCDSA keys get a KCDSASignHandler;
	 * any other key type fails with E-531. The 2209 digest is refused together with PSS.
	 */
	private static SignHandler generateSignHandler(PrivateKey privateKey, SGDigest digest, boolean withRsaPss)
			throws SGException {
		SignHandler handler;

		if (privateKey instanceof RSAPrivateCrtKey) {
			if (digest.getAlgorithm() == 2209 && withRsaPss) {
				throw new IllegalStateException("can not use NULL Digest on RSA-PSS");
			}

			handler = new PKCS1SignHandler((RSAPrivateCrtKey) privateKey, digest, withRsaPss);
		} else if (privateKey instanceof KCDSAPrivateKeyParameter) {
			handler = new KCDSASignHandler((KCDSAPrivateKeyParameter) privateKey, digest);
		} else {
			throw new SGException("standard.E-531");
		}

		return handler;
	}

	/**
	 * Verification counterpart, chosen from the certificate's public key; unsupported key types
	 * fail with E-532.
	 */
	private static SignHandler generateSignHandler(PublicKey publicKey, SGDigest digest, boolean withRsaPss)
			throws SGException {
		SignHandler handler;

		if (publicKey instanceof RSAPublicKey) {
			handler = new PKCS1SignHandler((RSAPublicKey) publicKey, digest, withRsaPss);
		} else if (publicKey instanceof KCDSAPublicKeyParameter) {
			handler = new KCDSASignHandler((KCDSAPublicKeyParameter) publicKey, digest);
		} else {
			throw new SGException("standard.E-532");
		}

		return handler;
	}

	private SignerInfo generateSignerInfo(byte[] contents, SGDigest digest, AlgorithmIdentifier dgstAlgId,
			SignHandler signHandler, X509CertificateStructure cert, Map<SignedDataOptions, Object> options)
					throws SGException {

		AlgorithmIdentifier dgstEncAlgId;

		// The signature algorithm identifier follows the handler and the withRSAPSS option: PSS
		// with an empty parameter sequence, otherwise rsaEncryption or kcdsa1 with NULL
		// parameters.
		if (signHandler instanceof PKCS1SignHandler) {
			if (options.containsKey(SignedDataOptions.withRSAPSS)) {
				dgstEncAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS, new DERSequence());
			} else {
				dgstEncAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
			}
		} else if (signHandler instanceof KCDSASignHandler) {
			dgstEncAlgId = new AlgorithmIdentifier(KISAObjectIdentifiers.kcdsa1, DERNull.INSTANCE);
		} else {
			throw new SGException("not supported signHandler");
		}

		ASN1Set authenticatedAttributes = null;
		byte[] signature;

		// With signed attributes, messageDigest holds the DigestInfo's hash or a fresh hash of the
		// content, and the signature covers the DER encoding of the attribute set rather than the
		// content itself.
		if (this.needSignedAttribute(options)) {
			authenticatedAttributes = generateSignedAttribute(this.digestInfo != null ? digestValue : digest.hash(contents), options);

			byte[] toSign;

			try {
				toSign = authenticatedAttributes.getEncoded("DER");
			} catch (IOException e) {
				throw new SGException("bad attrs");
			}

			signature = signHandler.sign(toSign);
		} else {
			// Without attributes the handler signs the raw content, or the whole encoded
			// DigestInfo, under the digest that addSigner chose.
			signature = signHandler.sign(this.digestInfo != null ? this.digestInfo : contents);
		}

		return new SignerInfo(new ASN1Integer(1L),
				new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue()), dgstAlgId,
				authenticatedAttributes, dgstEncAlgId, new DEROctetString(signature), null);
	}

	/**
	 * Only the signingTime option causes signed attributes; addSigner and generateSignerInfo both
	 * call this, so they pick a matching digest and signing input.
	 */
	private boolean needSignedAttribute(Map<SignedDataOptions, Object> options) {
		if (options.containsKey(SignedDataOptions.signingTime)) {
			return true;
		} else {
			return false;
		}
	}

	private ASN1Set generateSignedAttribute(byte[] contentDigest, Map<SignedDataOptions, Object> options)
			throws SGException {
		ASN1EncodableVector signedAttributes = new ASN1EncodableVector();

		// A Date value is used as the signing time; any other value, including null, takes the
		// current time.
		if (options.containsKey(SignedDataOptions.signingTime)) {
			DERUTCTime signingTime;

			if (options.get(SignedDataOptions.signingTime) instanceof Date) {
				signingTime = new DERUTCTime((Date) options.get(SignedDataOptions.signingTime));
			} else {
				signingTime = new DERUTCTime(new Date());
			}

			signedAttributes.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_signingTime,
					new DERSet(signingTime)));
		}

		// contentType and messageDigest are added only once another attribute exists, so without
		// signingTime this returns null and the SignerInfo carries no attributes.
		if (signedAttributes.size() > 0) {
			signedAttributes.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_contentType,
					new DERSet(PKCSObjectIdentifiers.data)));

			signedAttributes.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
					new DERSet(new DEROctetString(contentDigest))));
		}

		return signedAttributes.size() > 0 ? new DERSet(signedAttributes) : null;
	}

	/**
	 * Accepts DER bytes or a decoded SignedData. Bytes are first tried as a ContentInfo wrapper;
	 * if unwrapping fails, the sequence is read as bare SignedData, and a failure there becomes
	 * "not signed data".
	 */
	public static SignedDataHelper getInstance(Object signedData) throws SGException {
		if (signedData instanceof byte[]) {
			ASN1Sequence seq = ASN1Sequence.getInstance(signedData);

			try {
				seq = ASN1Sequence.getInstance(ContentInfo.getInstance(seq).getContent());
			} catch (Exception e) {
				// it may not be a content info
			}

			SignedData sign;

			try {
				sign = SignedData.getInstance(seq);

			} catch (Exception e) {
				throw new SGException("not signed data", e);
			}

			return new SignedDataHelper(sign);
		} else if (signedData instanceof SignedData) {
			return new SignedDataHelper((SignedData) signedData);
		} else {
			throw new IllegalArgumentException("unknown object");
		}
	}

	/**
	 * Copies embedded content, when present, plus every certificate and SignerInfo into the
	 * vectors the signing path uses. Detached content must therefore be supplied through
	 * setContent or setDigestInfo before verify.
	 */
	private void parseSignedData(SignedData signedData) {
		ContentInfo info = signedData.getContentInfo();
		if (info.getContent() != null) {
			this.content = DEROctetString.getInstance(info.getContent()).getOctets();
		}

		certVector = new ASN1EncodableVector();
		if (this.signedData.getCertificates() != null) {
			Enumeration<ASN1Encodable> certs = this.signedData.getCertificates().getObjects();

			while (certs.hasMoreElements()) {
				certVector.add(certs.nextElement());
			}
		}

		this.signerInfosVector = new ASN1EncodableVector();
		for (int i = 0; i < signedData.getSignerInfos().size(); i++) {
			signerInfosVector.add(signedData.getSignerInfos().getObjectAt(i));
		}
	}

	/**
	 * Linear search for the certificate whose issuer and serial number both match; certStruct is
	 * reset after each miss, so null comes back when nothing matches.
	 */
	private X509CertificateStructure findSignedCert(IssuerAndSerialNumber issuerAndSerialNumber) {
		X509CertificateStructure certStruct = null;
		X500Name issuer = issuerAndSerialNumber.getName();
		ASN1Integer serialNumber = issuerAndSerialNumber.getCertificateSerialNumber();

		for (int i = 0; i < certVector.size(); i++) {
			certStruct = X509CertificateStructure.getInstance(certVector.get(i));

			if (certStruct.getIssuer().equals(issuer) && certStruct.getSerialNumber().equals(serialNumber))
				break;

			certStruct = null;
		}

		return certStruct;
	}

	/**
	 * index is zero-based, from 0 to getSignerInfoSize() minus one.
	 */
	public SignerInfoHelper getSignerInfo(int index) {
		SignerInfo info = SignerInfo.getInstance(this.signerInfosVector.get(index));

		return new SignerInfoHelper(info);
	}

	public int getSignerInfoSize() {
		return this.signerInfosVector.size();
	}

	/**
	 * Embedded or supplied content, or a DigestInfo, must be present before any SignerInfo can be
	 * checked.
	 */
	public boolean verify(int index) throws SGException {
		if (this.content == null && digestInfo == null)
			throw new IllegalStateException("content / digestInfo is needed");

		return this.verify(SignerInfo.getInstance(this.signerInfosVector.get(index)));
	}

	private boolean verify(SignerInfo info) throws SGException {
		byte[] signatureData = DEROctetString.getInstance(info.getEncryptedDigest()).getOctets();
		SGDigest digest;

		/* select digest */
		if (info.getDigestAlgorithm().getAlgorithm().equals(OIWObjectIdentifiers.idSHA1)) {
			digest = new SGDigest(2240, true);
		} else if (info.getDigestAlgorithm().getAlgorithm().equals(NISTObjectIdentifiers.id_sha256)) {
			digest = new SGDigest(2260);
		} else {
			SGLog.getInstance().error("standard.E-524", true);
			throw new SGException("standard.E-524");
		}

		/* Certificate find */
		X509CertificateStructure cert = findSignedCert(info.getIssuerAndSerialNumber());
		if (cert == null) {
			SGLog.getInstance().error("standard.E-525", true);
			throw new SGException("standard.E-525");
		}

		PublicKey publicKey = SGAsymmetricKeyManager.toPublicKey(cert.getSubjectPublicKeyInfo());

		/* use rsa pss */
		boolean withRsassaPss = info.getDigestEncryptionAlgorithm().getAlgorithm()
				.equals(PKCSObjectIdentifiers.id_RSASSA_PSS) ? true : false;

		byte[] signedData = this.content;

		ASN1Set signedAttribute = info.getAuthenticatedAttributes();

		// With no content and no attributes, the stored DigestInfo is checked directly under the
		// 2209 digest, matching the signing path in addSigner.
		if (signedData == null && signedAttribute == null) {
			digest = new SGDigest(2209, true);
			signedData = this.digestInfo;
		}

		SignHandler signHandler = generateSignHandler(publicKey, digest, withRsassaPss);

		if (signedAttribute != null) {
			byte[] digestData = null;

			// The first messageDigest attribute is used, and its set must hold an OCTET STRING; if
			// the attribute is missing, an exception is thrown rather than false returned.
			for (int i = 0; i < signedAttribute.size(); i++) {
				AttributeTypeAndValue attValue = AttributeTypeAndValue.getInstance(signedAttribute.getObjectAt(i));

				if (attValue.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
					digestData = ASN1OctetString.getInstance(ASN1Set.getInstance(attValue.getValue()).getObjectAt(0))
							.getOctets();
					break;
				}
			}

			if (digestData == null) {
				throw new SGException("no digestData");
			}

			digest.reset();

			// When a DigestInfo was supplied, its hash stands in for hashing content, and the
			// comparison uses MessageDigest.isEqual. A mismatch throws E-534 instead of returning
			// false.
			byte[] hash = this.digestValue != null ? this.digestValue : digest.hash(signedData);
			digest.reset();

			if (hash == null || !MessageDigest.isEqual(digestData, hash)) {
				throw new SGException("standard.E-534");
			}

			try {
				// The signature is then checked over the DER encoding of the attribute set, the
				// same bytes generateSignerInfo signed.
				signedData = signedAttribute.getEncoded("DER");
			} catch (IOException e) {
				throw new SGException("bad attribute");
			}
		}

		return signHandler.verify(signedData, signatureData);
	}

	/**
	 * Returns one result per SignerInfo, in order; an exception from any signer aborts the whole
	 * call.
	 */
	public List<Boolean> verify() throws SGException {
		List<Boolean> results = new ArrayList<Boolean>();

		for (int i = 0; i < this.signerInfosVector.size(); i++) {
			results.add(verify(i));
		}

		return results;
	}

	/**
	 * True when every signer verifies, and also when there are no SignerInfos, since the loop then
	 * never runs.
	 */
	public boolean verifyAll() throws SGException {
		List<Boolean> results = verify();

		for (boolean r : results) {
			if (!r)
				return false;
		}

		return true;
	}

	/**
	 * Read-only view of one SignerInfo: its issuer, its serial number and its signingTime
	 * attribute when present.
	 */
	public class SignerInfoHelper {
		private IssuerAndSerialNumber ias;
		private Date signingTime;

		SignerInfoHelper(SignerInfo signerInfo) {
			this.ias = signerInfo.getIssuerAndSerialNumber();

			/* get signedAttributes */
			ASN1Set signedAttr = signerInfo.getAuthenticatedAttributes();

			if (signedAttr != null) {
				Enumeration enumeration = signedAttr.getObjects();

				while (enumeration.hasMoreElements()) {
					AttributeTypeAndValue attValue = AttributeTypeAndValue.getInstance(enumeration.nextElement());

					if (attValue.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
						// If the time cannot be parsed, the trace is printed and signingTime stays
						// null, as it does when the attribute is absent.
						try {
							this.signingTime = DERUTCTime.getInstance(ASN1Set.getInstance(attValue.getValue()).getObjectAt(0))
									.getDate();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		public String getIssuer() {
			return ias.getName().toString();
		}

		public BigInteger getSerialNumber() {
			return ias.getCertificateSerialNumber().getValue();
		}

		/**
		 * Null when the SignerInfo has no signingTime attribute or that attribute failed to parse.
		 */
		public Date getSigningTime() {
			return signingTime;
		}
	}
}
