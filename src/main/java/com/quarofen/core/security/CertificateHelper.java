/*
 * Wraps one X.509 certificate, a private key or both, to make and read CMS messages through the
 * "SC" provider: attached-content signatures, encryption to the certificate, decryption with the
 * key, signer checks against the held certificate, and PKIX path validation. Constructors store
 * the certificate, a store holding it, the key and an optional signed-attribute table. They then
 * build the signing generator, only when both key and certificate exist, and the enveloping
 * generator, only when a certificate exists. sign and encrypt need these generators to be
 * non-null. Static helpers make key pairs, self-signed certificates and certification requests.
 */
package com.quarofen.core.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.pkcs.SignedData;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSTypedData;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.KeyTransRecipientInfoGenerator;
import org.spongycastle.cms.KeyTransRecipientInformation;
import org.spongycastle.cms.SignerInfoGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.Store;

public final class CertificateHelper {
    /**
     * The one certificate that serves as signer identity, encryption recipient and the sole trust
     * anchor in verify and validate.
     */
    private java.security.cert.X509Certificate _certificate;
    /**
     * Holds just _certificate when built from a certificate, or every certificate a parsed message
     * carried; signatures embed it.
     */
    private Store _certificateStore;
    private PrivateKey _privateKey;

    /**
     * When non-null, its attributes go into the signed attributes of every signature.
     */
    private AttributeTable _attributeTableForSigning;
    /**
     * Stays null unless both a key and a certificate were given, so sign needs both.
     */
    private CMSSignedDataGenerator _signedDataGenerator;
    /**
     * Stays null when there is no certificate, so encrypt needs one.
     */
    private CMSEnvelopedDataGenerator _envelopedDataGenerator;

    /**
     * The default signing algorithm; only the String constructor replaces it.
     */
    private String signatureAlgorithm_ = "SHA1withRSA";

    // Register the "SC" provider used by all operations below
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public CertificateHelper(X509Certificate certificate) throws Exception {
        this(certificate, null);
    }

    public CertificateHelper(PrivateKey privateKey) throws Exception {
        this(null, privateKey);
    }

    /**
     * A null attribute table means signatures carry only the attributes the default generator
     * computes.
     */
    public CertificateHelper(X509Certificate certificate, PrivateKey privateKey) throws Exception {
        this(certificate, privateKey, (AttributeTable) null);
    }

    /**
     * The delegated constructor already built a SHA1withRSA generator. Running
     * createSignedDataGenerator again replaces it with one that uses the chosen algorithm, for
     * example "SHA256withRSA".
     */
    public CertificateHelper(X509Certificate certificate, PrivateKey privateKey, String signatureAlgorithm) throws Exception {
        this(certificate, privateKey, (AttributeTable) null);
        signatureAlgorithm_ = signatureAlgorithm;
        createSignedDataGenerator();
    }

    public CertificateHelper(X509Certificate certificate, PrivateKey privateKey, AttributeTable attributeTableForSigning) throws Exception {
        Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());

        // All fields are set before the generators are built, because both builders read them.
        _certificate = certificate;
        _certificateStore = new JcaCertStore(Arrays.asList(_certificate));
        _privateKey = privateKey;
        _attributeTableForSigning = attributeTableForSigning;

        createSignedDataGenerator();
        createEnvelopedDataGenerator();
    }

    /**
     * Recovers the certificate of the first signer in a signed message. There is no private key,
     * so this helper can encrypt to that signer and check against it, but it cannot sign or
     * decrypt.
     */
    public CertificateHelper(byte[] signedBytes) throws CertificateEncodingException, CertificateException, CMSException {
    	CMSSignedData signedData = new CMSSignedData(signedBytes);
    	_certificateStore = signedData.getCertificates();
    	
    	SignerInformationStore signers = signedData.getSignerInfos();
    	// If there are no signers, get(0) throws IndexOutOfBoundsException; if the message lacks
    	// the signer's certificate, next() throws NoSuchElementException.
    	List<SignerInformation> signerInformationList = (List<SignerInformation>) signers.getSigners();
        X509CertificateHolder certificateHolder = (X509CertificateHolder)_certificateStore.getMatches(signerInformationList.get(0).getSID()).iterator().next();
        // Converted to JCA form so the JCE recipient generator can use it.
        _certificate = new JcaX509CertificateConverter().setProvider("SC").getCertificate(certificateHolder);
        
    	// No signing generator is built here, so _signedDataGenerator remains null.
    	createEnvelopedDataGenerator();
    }

    public X509Certificate getCertificate() {
        return _certificate;
    }

    public PrivateKey getPrivateKey() {
        return _privateKey;
    }

    /**
     * Combines a content signer over _privateKey, a digest provider, an optional signed-attribute
     * generator and the certificate store into one generator that sign reuses.
     */
    private void createSignedDataGenerator() throws Exception {
        // Signing names the signer by its certificate, so a helper without one only decrypts.
        if (_privateKey != null && _certificate != null) {
            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm_).setProvider("SC").build(_privateKey);
            DigestCalculatorProvider calculator = new JcaDigestCalculatorProviderBuilder().setProvider("SC").build();
            JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(calculator);

            if (_attributeTableForSigning != null) {
                _attributeTableForSigning.toASN1EncodableVector();
                // The given table is the base; the default generator fills in the standard
                // attributes it computes.
                DefaultSignedAttributeTableGenerator signedAttributeGenerator = new DefaultSignedAttributeTableGenerator(_attributeTableForSigning);
                signerInfoGeneratorBuilder.setSignedAttributeGenerator(signedAttributeGenerator);
            }

            // The signer is named by _certificate, so the key must match that certificate's public
            // key.
            SignerInfoGenerator signerInfoGenerator = signerInfoGeneratorBuilder.build(signer, _certificate);
            _signedDataGenerator = new CMSSignedDataGenerator();
            _signedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);
            // Embedding the certificates lets verify find the signer's certificate inside the
            // message.
            _signedDataGenerator.addCertificates(_certificateStore);
        }
    }

    /**
     * The content key of each message is wrapped with the certificate's public key, so only the
     * matching private key can open it.
     */
    private void createEnvelopedDataGenerator() throws CertificateEncodingException {
    	if (_certificate != null) {
			KeyTransRecipientInfoGenerator keyTransRecipientInfoGenerator = new JceKeyTransRecipientInfoGenerator(_certificate).setProvider("SC");

			_envelopedDataGenerator = new CMSEnvelopedDataGenerator();
			_envelopedDataGenerator.addRecipientInfoGenerator(keyTransRecipientInfoGenerator);
    	}
    }

    public byte[] sign(byte [] toSign) throws IOException, CMSException {
        CMSTypedData cmsdata = new CMSProcessableByteArray(toSign);
        // true encapsulates the data inside the signature, which unsigned depends on.
        CMSSignedData signeddata = _signedDataGenerator.generate(cmsdata, true);
        return signeddata.getEncoded();
    }

    /**
     * Reads the encapsulated content without checking any signature; it only suits
     * attached-content messages such as those sign produces.
     */
    public static byte[] unsigned(byte [] encoded) throws CMSException {
        CMSSignedData signed = new CMSSignedData(encoded);
        return (byte[]) signed.getSignedContent().getContent();
    }

    public byte[] encrypt(byte[] plainData) throws Exception {
        // Uses triple-DES in CBC mode as the default content cipher.
        return encrypt(plainData, CMSAlgorithm.DES_EDE3_CBC);
    }

    public byte[] encrypt(byte[] plainData, ASN1ObjectIdentifier algorithm) throws Exception {
        // The encryptor makes a fresh random content key on each call, and the generator wraps
        // that key to the recipient.
        OutputEncryptor contentEncryptor = new JceCMSContentEncryptorBuilder(algorithm).setProvider("SC").build();
        CMSEnvelopedData enveloped = _envelopedDataGenerator.generate(new CMSProcessableByteArray(plainData), contentEncryptor);

        return enveloped.getEncoded();
    }

    /**
     * Only the first recipient is tried; if _privateKey does not match it, getContent throws.
     */
    public byte[] decrypt(byte[] envelopedData) throws Exception {
        CMSEnvelopedData enveloped = new CMSEnvelopedData(envelopedData);
        Collection<KeyTransRecipientInformation> recipients = enveloped.getRecipientInfos().getRecipients();
        KeyTransRecipientInformation recipientInformation =  recipients.iterator().next();
        return recipientInformation.getContent(new JceKeyTransEnvelopedRecipient(_privateKey).setProvider("SC"));
    }

    /**
     * Returns true at the first signer whose embedded certificate equals the held one and whose
     * signature checks out; returns false otherwise, including when there are no signers.
     */
    public boolean verify(byte[] supposedlySigned) throws Exception {
        CMSSignedData signedData = new CMSSignedData(supposedlySigned);
        Store certStore = signedData.getCertificates();

        SignerInformationStore signers = signedData.getSignerInfos();
        Collection signerCollection = signers.getSigners();
        Iterator signerIterator = signerCollection.iterator();

        while (signerIterator.hasNext()) {
            SignerInformation signer = (SignerInformation)signerIterator.next();
            Collection certCollection = certStore.getMatches(signer.getSID());
            Iterator certIt = certCollection.iterator();
            // next() throws if a signer's certificate is absent from the message.
            X509CertificateHolder cert = (X509CertificateHolder)certIt.next();
            // Only a signer with this helper's own certificate is trusted, not any the message carries.
            if (cert.equals(new X509CertificateHolder(_certificate.getEncoded())) && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(cert))) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true only when validation succeeds; a failure throws CertPathValidatorException
     * rather than returning false.
     */
    public boolean validate(byte[] signed) throws CertificateException, IOException, KeyStoreException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream signatureIn = new ByteArrayInputStream(signed);

        // Parses the outer ContentInfo, then its SignedData, and walks the certificate set; a
        // message with no certificate set fails here.
        Enumeration certificates = SignedData.getInstance(ContentInfo.getInstance(new ASN1InputStream(signatureIn).readObject()).getContent()).getCertificates().getObjects();

        List certList = new ArrayList();
        while (certificates.hasMoreElements()) {
            ASN1Primitive certObj = (ASN1Primitive) certificates.nextElement();
            InputStream in = new ByteArrayInputStream(certObj.getEncoded());
            certList.add(cf.generateCertificate(in));
        }

        // The path keeps the order the message stores, and PKIX reads the first entry as the
        // target and expects the last to be issued by the anchor.
        CertPath certPath = cf.generateCertPath(certList);

        KeyStore keyStore = KeyStore.getInstance("JKS");

        // load(null, null) sets up an empty in-memory store, which setCertificateEntry needs
        // first.
        keyStore.load(null, null);
        // With only this entry, PKIXParameters gets exactly one trust anchor, the held
        // certificate.
        keyStore.setCertificateEntry("1", _certificate);
        PKIXParameters params = new PKIXParameters(keyStore);
        // No CRL or OCSP checks take place.
        params.setRevocationEnabled(false);

        CertPathValidator validator = CertPathValidator.getInstance("PKIX");


        // validate returns a non-null result or throws, so this is true whenever it returns.
        return validator.validate(certPath, params) != null;
    }

    public static X509Certificate createSelfSignedCertificate(KeyPair keyPair, X500Name issuer, X500Name subject, int validityInDays) throws Exception {
        // Defaults the signature to SHA-256 with RSA.
        return createSelfSignedCertificate(keyPair, issuer, subject, validityInDays, "SHA256WithRSAEncryption");
    }

    public static X509Certificate createSelfSignedCertificate(KeyPair keyPair, X500Name issuer, X500Name subject, int validityInDays, String algorithm) throws Exception {
        // Backdates the start by 600,000 ms (ten minutes), so the certificate is already valid if
        // a checking clock runs slightly behind.
        Date notBefore = new Date(System.currentTimeMillis() - 10 * 60 * 1000);
        // The long literal keeps the product in long: 30 days gives 2,592,000,000 ms, above the
        // int maximum of 2,147,483,647.
        Date notAfter = new Date(System.currentTimeMillis() + validityInDays * 86400000L);
        // The serial is the current time in milliseconds.
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

        // getEncoded on a public key yields X.509 SubjectPublicKeyInfo DER, which is parsed
        // directly as that structure.
        SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(keyPair.getPublic().getEncoded() ));

        X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, subjectPublicKeyInfo);
        JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(algorithm);

        ContentSigner contentSigner = contentSignerBuilder.build(keyPair.getPrivate());

        // Signed with the pair's own private key, so the signature checks against the embedded
        // public key even when the issuer and subject names differ.
        X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
        return new JcaX509CertificateConverter().setProvider("SC").getCertificate(certificateHolder);
    }

    public static PKCS10CertificationRequest generateCertificateSigningRequest(X500Name principal) throws Exception {
        // Uses SHA1withRSA by default.
        return generateCertificateSigningRequest(principal, "SHA1withRSA");
    }

    /**
     * The fresh key pair is not returned, so a caller who needs the private key should pass a pair
     * to the three-argument form.
     */
    public static PKCS10CertificationRequest generateCertificateSigningRequest(X500Name principal, String signatureAlgorithm) throws Exception {
        KeyPair keyPair = generateRSAKeyPair();
        return generateCertificateSigningRequest(principal, keyPair, signatureAlgorithm);
    }

    public static PKCS10CertificationRequest generateCertificateSigningRequest(X500Name principal, KeyPair keyPair, String signatureAlgorithm) throws Exception {
        JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(signatureAlgorithm);

        ContentSigner contentSigner = contentSignerBuilder.build(keyPair.getPrivate());
        // Signing with the private key binds the public key to principal in the request.
        return new JcaPKCS10CertificationRequestBuilder(principal, keyPair.getPublic()).build(contentSigner);
    }

    public static KeyPair generateRSAKeyPair() throws Exception {
        return generateKeyPair("RSA");
    }

    public static KeyPair generateKeyPair(String algorithm) throws Exception {
        KeyPairGenerator keyPairGenerator =  KeyPairGenerator.getInstance(algorithm, "SC");
        // Keys are 2048 bits, drawn from a new SecureRandom through the "SC" provider.
        keyPairGenerator.initialize(2048, new SecureRandom());

        return keyPairGenerator.generateKeyPair();
    }
}
