/*
 * Checks CertificateHelper's RSA operations with freshly generated keys and self-signed
 * certificates. It covers signing and verifying, getting the payload and the certificate back from
 * a signed blob, encrypting with a certificate and decrypting with the private key, creating a
 * CSR, and choosing the signing digest. The signature blob is read with the spongycastle CMS
 * classes, so its format is CMS signed data.
 */
package com.quarofen.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarofen.holco.penny.PennyTestRunner;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

@RunWith(PennyTestRunner.class)
public class CertificateHelperTest {
	private static final X500Name NAME = new X500Name("CN=Penny");

	@Test
	public void signsVerifiesEncryptsAndValidates() throws Exception {
		KeyPair keys = CertificateHelper.generateRSAKeyPair();
		X509Certificate certificate = CertificateHelper.createSelfSignedCertificate(keys, NAME, NAME, 1);
		CertificateHelper helper = new CertificateHelper(certificate, keys.getPrivate());

		// The signed result holds the data and the certificate, as the unsigned and getCertificate
		// checks below show.
		byte[] signed = helper.sign("text".getBytes());
		assertTrue(helper.verify(signed));
		KeyPair otherKeys = CertificateHelper.generateRSAKeyPair();
		X509Certificate other = CertificateHelper.createSelfSignedCertificate(otherKeys, NAME, NAME, 1);
		// A signature made with a different key pair under the same name must not verify.
		assertFalse(helper.verify(new CertificateHelper(other, otherKeys.getPrivate()).sign("text".getBytes())));
		assertEquals("text", new String(CertificateHelper.unsigned(signed)));
		assertEquals(certificate, new CertificateHelper(signed).getCertificate());
		// Encryption needs only the certificate's public key, and decryption needs the private
		// key, whether the helper also holds the certificate or not.
		assertEquals("text", new String(helper.decrypt(new CertificateHelper(certificate).encrypt("text".getBytes()))));
		assertEquals("text", new String(new CertificateHelper(keys.getPrivate()).decrypt(new CertificateHelper(certificate).encrypt("text".getBytes()))));
		// A helper built from the certificate alone can still validate a signature it made.
		assertTrue(new CertificateHelper(certificate).validate(signed));

		PKCS10CertificationRequest request = CertificateHelper.generateCertificateSigningRequest(NAME, keys, "SHA256withRSA");
		assertEquals(NAME, request.getSubject());
		// The CSR must carry the subject and be signed by the key pair's private key, so the
		// public key verifies it.
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(keys.getPublic())));
	}

	@Test
	public void signsWithTheGivenAlgorithm() throws Exception {
		KeyPair keys = CertificateHelper.generateRSAKeyPair();
		X509Certificate certificate = CertificateHelper.createSelfSignedCertificate(keys, NAME, NAME, 1);

		// The third argument names the signature algorithm.
		byte[] signed = new CertificateHelper(certificate, keys.getPrivate(), "SHA256withRSA").sign("text".getBytes());

		String digest = ((SignerInformation) new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next()).getDigestAlgOID();
		// The first signer's digest OID must be SHA-256's, showing the given algorithm was used.
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), digest);
	}
}
