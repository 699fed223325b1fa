/*
 * Calls the four-argument createCert with a company code and an export password. It then reads
 * back the returned certificate and PKCS#12 bytes to check the subject, the validity period and
 * the key alias.
 */
package jp.co.sysarex.apl.common.cert;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/**
 * The four-argument createCert uses the parameters it builds (20 years, the company code as
 * subject and key alias).
 */
class CreateClientCertTest {

	@Test
	void fourArgumentOverloadUsesItsParameters() throws Exception {
		// The BouncyCastle provider is registered before createCert runs; addProvider returns -1
		// and changes nothing if the provider is already installed.
		Security.addProvider(new BouncyCastleProvider());
		// The returned map holds the certificate bytes under "der" and the PKCS#12 bytes under
		// "pfx".
		Map<String, byte[]> result = CreateClientCert.createCert("company01", "export-pass", null, null);
		assertNotNull(result);

		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(result.get("der")));
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=company01"), cert.getSubjectX500Principal().getName());
		// valid for 20 years (the overload without parameters gives 15)
		assertTrue(cert.getNotAfter().toInstant().isAfter(ZonedDateTime.now().plusYears(19).toInstant()), cert.getNotAfter().toString());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The keystore opens with the export password given to createCert, and the key entry's
		// alias is the company code.
		ks.load(new ByteArrayInputStream(result.get("pfx")), "export-pass".toCharArray());
		assertTrue(ks.isKeyEntry("company01"));
	}
}
