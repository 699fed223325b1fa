/*
 * Loads a password-protected PKCS12 store from bytes and keeps the first usable private key with
 * its certificate chain, public key, key pair and subject details, together with a SunX509
 * KeyManagerFactory over the store. All parsing happens in the constructor, and any error escapes
 * it. The getters only return what was stored, and getSSLContext builds an SSLContext from the
 * factory's key managers.
 */
package jp.co.sysarex.apl.common.cert;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class ClientCertificate {
	private PrivateKey privateKey = null;

	private PublicKey publicKey = null;

	private KeyPair clientKeyPair = null;
	
	private X509Certificate clientCertificate = null;

	/**
	 * Taken from the subject alternative names; when several URI entries exist, the last one read
	 * is kept.
	 */
	private String uniformResourceIdentifier = null;
	
	/**
	 * uid and cn stay null unless the subject has exactly one RDN of that type.
	 */
	private String uid = null;
	
	private String cn = null;

	private X509Certificate[] chain = null;
	
	private KeyStore keystore = null;

	private KeyManagerFactory kmf = null;

	
	/**
	 * @param bytes PKCS12 data
	 * @param password
	 * @throws Exception 
	 */
	public ClientCertificate(
		byte[] bytes,
		String password
	) throws Exception {
		try {
			ByteArrayInputStream p12Stream = new ByteArrayInputStream(bytes);
			keystore = KeyStore.getInstance("PKCS12");
			// The same password unlocks the store here, each key entry below and the key manager
			// factory.
			keystore.load(p12Stream, password.toCharArray());
			
			Enumeration<String> aliases = keystore.aliases();

			String keyAlias = null;
			// An alias whose entry cannot be read as a private key with an X.509 chain throws
			// inside the inner try, is printed and skipped; the first alias that succeeds ends the
			// loop.
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				try {
					this.privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
					Certificate[] chain = keystore.getCertificateChain(alias);
					List<X509Certificate> chainList = Stream.of(chain).map(x -> (X509Certificate) x).collect(Collectors.toList());
					this.chain = chainList.toArray(new X509Certificate[0]);
					keyAlias = alias;
					break;
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			this.clientCertificate = (X509Certificate) keystore.getCertificate(keyAlias);
			this.publicKey = this.clientCertificate.getPublicKey();
			this.clientKeyPair = new KeyPair(this.publicKey, this.privateKey);
			Collection<List<?>> altNames = this.clientCertificate.getSubjectAlternativeNames();
			
			// 6 = uniformResourceIdentifier
			if (altNames != null) {
				for (List<?> item : altNames) {
					Integer type = (Integer) item.get(0);
					if (type == 6) {
						// For type 6 the second element is the URI as a String.
						Object[] values = item.toArray();
						this.uniformResourceIdentifier = (String) values[1];
					}
				}
			};
			X500Name x500name = new JcaX509CertificateHolder(this.clientCertificate).getSubject();
			RDN[] rdbs1 = x500name.getRDNs(BCStyle.UID);
			if(rdbs1.length == 1) {
				RDN uid = rdbs1[0];
				// Only the first attribute of the RDN is read, so a multi-valued RDN yields its
				// first value.
				this.uid = IETFUtils.valueToString(uid.getFirst().getValue());
			}	

			RDN[] rdbs2 = x500name.getRDNs(BCStyle.CN);
			if(rdbs2.length == 1) {
				RDN cn = rdbs2[0];
				this.cn = IETFUtils.valueToString(cn.getFirst().getValue());
			}	

			// Create key manager
			kmf = KeyManagerFactory.getInstance("SunX509");
			// The factory covers every key in the store that the password opens, not only the
			// alias chosen above.
			kmf.init(keystore, password.toCharArray());
			
		}catch (Exception ex) {
			throw ex;
		}
	}
	
	public KeyStore getKeyStore() {
		return this.keystore;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public PublicKey getPublicKey() {
		return this.publicKey;
	}

	public KeyPair getClientKeyPair() {
		return this.clientKeyPair;
	}
	
	public X509Certificate getClientCertificate() {
		return this.clientCertificate;
	}
	
	public String getUniformResourceIdentifier() {
		return this.uniformResourceIdentifier;
	}
	
	public String getUID() {
		return this.uid;
	}
	
	public String getCN() {
		return this.cn;
	}

	public X509Certificate[] getChain() {
		return this.chain;
	}

	public KeyManagerFactory getKeyManagerFactory() {
		return this.kmf;
	}

	public KeyManager[] getKeyManagers() {
		return this.kmf.getKeyManagers();
		
	}

	/**
	 * @param instanceName
	 * @return SSLContext
	 * @throws Exception
	 */
	public SSLContext getSSLContext(String instanceName) throws Exception {

		// instanceName is a protocol name such as "TLS"; passing null trust managers makes the
		// JSSE default trust managers verify the peer.
		SSLContext sslContext = SSLContext.getInstance(instanceName);
		sslContext.init(getKeyManagers(), null, new SecureRandom());
		return sslContext;
	}
}
