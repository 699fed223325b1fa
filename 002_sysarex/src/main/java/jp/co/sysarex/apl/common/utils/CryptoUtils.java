/*
 * Provides static helpers for four jobs: SHA256withRSA signing and verification of UTF-8 strings,
 * salted PBKDF2 password hashing that still matches plain SHA-256 hex digests, two JSON envelope
 * formats for encrypting text, and building a PEM CRL that adds one revoked certificate.
 * encode/decode form a hybrid pair: a fresh AES-256 key encrypts the text in CBC mode, RSA-OAEP
 * wraps that key, and the wrapped key, IV and ciphertext travel as Base64 fields k, iv and e.
 * encode2/decode2 form a password pair: the text is deflated, the AES key is derived with PBKDF2
 * from a random salt, and the result ships as fields s, iv and e. Each pair reads only what its
 * partner writes, and no state is kept between calls.
 */
package jp.co.sysarex.apl.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.apl.common.cert.ExtensionsUtils;
import jp.co.sysarex.apl.common.exception.SignVerifyException;
import jp.co.sysarex.common.exception.XCException;
import jp.co.sysarex.common.util.JsonUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CryptoUtils {
	/**
	 * Signs the UTF-8 bytes of the string with SHA256withRSA and returns the signature as Base64;
	 * any failure, including a null string or key, is rethrown as a plain Exception with a fixed
	 * message.
	 */
	public static String sign(String jsonString, PrivateKey privateKey) throws Exception {
		try {
			final Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(privateKey);
			signer.update(jsonString.getBytes("UTF-8"));
			byte[] sign = signer.sign();
			String result = Base64.encodeBase64String(sign);
			return result;
		} catch (Exception ex) {
			throw new Exception("電子署名に失敗しました。");
		}
	}

	/**
	 * Quiet form: a bad or malformed signature gives false instead of an exception.
	 */
	public static boolean verify(String jsonString, String b64Sign, PublicKey publicKey) throws Exception {
		return verify(jsonString, b64Sign, publicKey, false);
	}

	/**
	 * With isErrorException true, a mismatch and any failure while decoding or verifying both end
	 * in SignVerifyException; with false, a mismatch returns false and failures fall through to
	 * the final return false.
	 */
	public static boolean verify(String jsonString, String b64Sign, PublicKey publicKey, boolean isErrorException) throws Exception {
		try {
			final byte[] sign = Base64.decodeBase64(b64Sign);
			final Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(jsonString.getBytes("UTF-8"));
			boolean result = verifier.verify(sign);
			if (isErrorException && !result) {
				throw new SignVerifyException();
			}

			return result;
		} catch (final Exception ex) {
			// The SignVerifyException thrown inside the try is caught here too and replaced by a
			// new one, so callers see the same type in both cases.
			if (isErrorException) {
				throw new SignVerifyException();
			}
		}

		return false;
	}

	/**
	 * パスワードのハッシュ値を返す (ソルト付きPBKDF2、"pbkdf2$反復回数$ソルト$ハッシュ")
	 * @param password パスワード
	 * @return ハッシュ値
	 */
	public static String hashPassword(String password) {
		// Each call uses a fresh 16-byte random salt, so hashing the same password twice gives
		// different strings; matchPassword reads the salt back from the stored value.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// The iteration count is written into the result, so changing 600000 later does not break
		// hashes already stored.
		return hashPassword(password, 600000, salt);
	}

	private static String hashPassword(String password, int iterations, byte[] salt) {
		byte[] hash;
		try {
			// Derives 256 bits with PBKDF2-HMAC-SHA256; a missing algorithm becomes an unchecked
			// IllegalStateException, so callers need no checked handling.
			hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// Example: the 16-byte salt encodes to 24 Base64 characters and the 32-byte hash to 44,
		// giving "pbkdf2$600000$<24 chars>$<44 chars>".
		return "pbkdf2$" + iterations + "$" + Base64.encodeBase64String(salt) + "$" + Base64.encodeBase64String(hash);
	}

	/**
	 * パスワードがハッシュ値と一致するかを返す (以前のSHA-256のみのハッシュ値も照合する)
	 * @param password パスワード
	 * @param hash hashPasswordのハッシュ値
	 * @return true：一致
	 */
	public static boolean matchPassword(String password, String hash) {
		// Splitting on '$' is unambiguous because standard Base64 never produces that character; a
		// null hash throws NullPointerException here.
		String[] parts = hash.split("\\$");
		// A value not in the four-part pbkdf2 form is treated as a legacy lowercase hex SHA-256
		// digest of the password.
		if (parts.length != 4 || !"pbkdf2".equals(parts[0])) {
			return DigestUtils.sha256Hex(password).equals(hash);
		}
		// Recomputes with the stored iteration count and salt and compares the whole formatted
		// string; a non-numeric count throws NumberFormatException.
		return hashPassword(password, Integer.parseInt(parts[1]), Base64.decodeBase64(parts[2])).equals(hash);
	}

	/**
	 * Pipeline: UTF-8 bytes, deflate, then AES-256-CBC with a PBKDF2-HMAC-SHA1 key (1024
	 * iterations, 128-byte random salt), then Base64 fields in a JSON map. decode2 must use the
	 * same iteration count and key length to get the same key.
	 */
	public static String encode2(String password, String jsonString) throws Exception {
		try {
			byte[] input = jsonString.getBytes("UTF-8");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// The 128 KiB buffer is only a chunk size; the loop drains the deflater into baos in
			// as many passes as the output needs.
			byte[] buffer = new byte[128 * 1024];
			Deflater compresser = new Deflater();
			compresser.setInput(input);
			compresser.finish();

			while (true) {
				int compressedDataLength = compresser.deflate(buffer);
				// After finish(), deflate returns 0 only once all compressed output has been
				// written, which ends the loop.
				if (compressedDataLength == 0) {
					break;
				} else {
					baos.write(buffer, 0, compressedDataLength);
				}
			}

			byte[] compressedData = baos.toByteArray();
			// The IV must be 16 bytes, the AES block size; the salt length is free because decode2
			// reads it back from the s field.
			byte[] salt = new byte[128];
			byte[] iv = new byte[16];

			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);

			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1024, 256);
			final SecretKey tmp = factory.generateSecret(spec);
			// Rewraps the derived bytes as an AES key; 256 bits of output select AES-256.
			final SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

			IvParameterSpec ivp = new IvParameterSpec(iv);
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.ENCRYPT_MODE, secret, ivp);
			byte[] encrypted = aesCipher.doFinal(compressedData);
			final String b64Encrypted = Base64.encodeBase64String(encrypted);
			final String b64Salt = Base64.encodeBase64String(salt);
			final String b64Iv = Base64.encodeBase64String(iv);

			// The keys s, iv and e are what decode2 reads.
			final HashMap<String, Object> map = new HashMap<>();
			map.put("s", b64Salt);
			map.put("iv", b64Iv);
			map.put("e", b64Encrypted);

			return JsonUtils.toJson(map);
		} catch (final Exception ex) {
			throw new Exception("データの暗号化に失敗しました。");
		}
	}

	/**
	 * Reverses encode2: it reads s, iv and e, derives the same key from the password and salt,
	 * decrypts, then inflates. A wrong password usually shows up as a padding error from doFinal,
	 * and every failure is reported as one generic Exception.
	 */
	public static String decode2(String password, String jsonString) throws Exception {
		try {
			final Map<String, Object> map = JsonUtils.toMap(jsonString);

			final String strSalt = ((String)map.get("s"));
			final String strIv = ((String)map.get("iv"));
			final String strEncrypted = ((String)map.get("e"));

			final byte[] iv = Base64.decodeBase64(strIv);
			final byte[] salt = Base64.decodeBase64(strSalt);
			final byte[] encrypted = Base64.decodeBase64(strEncrypted);
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			final KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1024, 256);
			final SecretKey tmp = factory.generateSecret(spec);
			final SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

			IvParameterSpec ivp = new IvParameterSpec(iv);
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.DECRYPT_MODE, secret, ivp);
			byte[] bytes = aesCipher.doFinal(encrypted);

			Inflater inflater = new Inflater();
			inflater.setInput(bytes);

			byte[] result = new byte[128 * 1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			while (true) {
				int resultLength = inflater.inflate(result);
				// Because all input was set at once, inflate returns 0 once the stream is
				// finished, which ends the loop.
				if (resultLength == 0) {
					break;
				} else {
					baos.write(result, 0, resultLength);
				}
			}

			// Frees the inflater's native resources.
			inflater.end();
			byte[] results = baos.toByteArray();
			final String plaintext = new String(results, "UTF-8");

			return plaintext;
		} catch (final Exception ex) {
			throw new Exception("暗号の復号化に失敗しました。");
		}
	}

	/**
	 * Runs revoke once on a CRL, a PFX client certificate and a DER certificate read from the
	 * working directory, and discards the PEM result. Bouncy Castle is registered first because
	 * revoke asks for the "BC" provider by name.
	 */
	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());

		byte[] crlBytes = FileUtils.readFileToByteArray(new File("aaa.crl"));

		final CertificateFactory factory = CertificateFactory.getInstance("X.509");

		final X509CRL crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(crlBytes));

		byte[] bytes = FileUtils.readFileToByteArray(new File("client.example.pfx"));
		final ClientCertificate cert = new ClientCertificate(bytes, "PFX_PASSWORD_PLACEHOLDER");

		byte[] c1000der = FileUtils.readFileToByteArray(new File("C2000.der"));
		final X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(c1000der));

		CryptoUtils.revoke(cert.getPrivateKey(), cert.getPublicKey(), crl, certificate);
	}

	/**
	 * 証明書を失効させたCRLを作成する。
	 *
	 * @param privateKey CRLの署名に使う秘密鍵
	 * @param publicKey 機関鍵識別子の作成に使う公開鍵
	 * @param crl 既存のCRL（nullの場合は新規作成）
	 * @param certificate 失効させる証明書
	 * @return CRL PEM Format
	 * @throws Exception
	 */
	public static String revoke(PrivateKey privateKey, PublicKey publicKey, X509CRL crl, X509Certificate certificate) throws Exception {
		// Re-parses the certificate as a Bouncy Castle holder to read its issuer and serial
		// number.
		X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certificate.getEncoded());

		X500Name issuer = x509CertificateHolder.getIssuer();
		Date now = new Date();

		// The new CRL takes its issuer from the revoked certificate and its thisUpdate from now;
		// no nextUpdate is set.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(issuer, now);

		if (crl != null) {
			// Copies the entries of the existing CRL so that earlier revocations are kept.
			builder.addCRL(new JcaX509CRLHolder(crl));
		}

		builder.addCRLEntry(x509CertificateHolder.getSerialNumber(), now, CRLReason.keyCompromise);

		AuthorityKeyIdentifier authorityKeyIdentifier = new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(publicKey);

		builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

		// The CRL number goes up by one: an existing CRL numbered 7 yields 8, and a null CRL or
		// one without the extension yields 1.
		BigInteger crlNumber = crl != null ? (BigInteger) ExtensionsUtils.getExtensionValue(crl, ExtensionsUtils.CRL_NUMBER_OID) : null;
		crlNumber = crlNumber == null ? BigInteger.ZERO : crlNumber;

		builder.addExtension(Extension.cRLNumber, false, new CRLNumber(crlNumber.add(BigInteger.ONE)));

		JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA256withRSA");
		contentSignerBuilder.setProvider("BC");

		// Signs with SHA256withRSA through the BC provider, so Bouncy Castle must already be
		// registered, as main does.
		X509CRLHolder cRLHolder = builder.build(contentSignerBuilder.build(privateKey));

		JcaX509CRLConverter CRL_CONVERTER = new JcaX509CRLConverter();

		X509CRL res = CRL_CONVERTER.getCRL(cRLHolder);

		return getPEMEncodedString(res);
	}

	/**
	 * Writes the CRL as PEM into a string. Closing the writer in try-with-resources flushes it
	 * before toString reads the text.
	 */
	private static String getPEMEncodedString(final X509CRL holder) throws Exception {
		try {
			final StringWriter stringWriter = new StringWriter();

			try (final JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);) {
				pemWriter.writeObject(holder);
			}

			return stringWriter.toString();
		} catch (final IOException e) {
			throw new Exception("PEM Encoding failed for CRL." + holder.getIssuerDN().toString(), e);
		}
	}

	/**
	 * Aes暗号をRSAで復号化
	 *
	 * @param jsonString
	 *            JSON形式のAES暗号の暗号鍵・初期値・暗号データ
	 * @param privateKey
	 *            暗号化の際の公開鍵に対する秘密鍵
	 * @return String 復号化された平文
	 * @throws XCException
	 *            復号化に失敗した場合
	 */
	public static String decode(String jsonString, PrivateKey privateKey) throws XCException {
		// Unwraps the AES key with RSA-OAEP (SHA-256) using the private key, then decrypts e in
		// AES-CBC with the given IV. The AES key length is whatever encode wrapped, 32 bytes
		// there.
		try {
			final Map<String, Object> map = JsonUtils.toMap(jsonString);

			final String strEncryptedKey = ((String)map.get("k"));
			final String strIv = ((String)map.get("iv"));
			final String strEncrypted = ((String)map.get("e"));

			final byte[] encryptedKey = Base64.decodeBase64(strEncryptedKey);
			final byte[] encrypted = Base64.decodeBase64(strEncrypted);

			final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);

			// OAEP fails if this private key does not match the public key used by encode; that
			// failure surfaces as XCException.
			final byte[] keyBytes = rsaCipher.doFinal(encryptedKey);

			final IvParameterSpec iv = new IvParameterSpec(Base64.decodeBase64(strIv));

			final SecretKey key = new SecretKeySpec(keyBytes, "AES");
			final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.DECRYPT_MODE, key, iv);

			final byte[] bytes = aesCipher.doFinal(encrypted);

			return new String(bytes, "UTF-8");
		} catch (Exception ex) {
			throw new XCException(XCException.XCEnumError.ERR_GERNAL, ex, "暗号の復号化に失敗しました。");
		}
	}

	/**
	 * AesをRSAで暗号化
	 *
	 * @param jsonString
	 *            暗号化するJSON
	 * @param publicKey
	 *            暗号化の際の公開鍵
	 * @return String JSON形式のAes暗号の暗号化された暗号鍵・初期値・暗号データ（各BASE64）
	 * @throws XCException
	 *            暗号化に失敗した場合
	 */
	public static String encode(String jsonString, PublicKey publicKey) throws XCException {
		try {
			// A new 256-bit AES key and a random IV are made on each call, so encrypting the same
			// text twice gives different output.
			final KeyGenerator keygen = KeyGenerator.getInstance("AES");
			keygen.init(256);
			final SecretKey key = keygen.generateKey();

			// 公開鍵を利用してAES暗号鍵を暗号化
			final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");

			rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// Only the 32-byte key goes through RSA, because OAEP accepts only a short plaintext
			// bounded by the modulus size, while AES handles any length.
			final byte[] keyBytes = rsaCipher.doFinal(key.getEncoded());

			final byte[] biv = new byte[16];
			final SecureRandom random = new SecureRandom();
			random.nextBytes(biv);

			IvParameterSpec ivps = new IvParameterSpec(biv);

			final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.ENCRYPT_MODE, key, ivps);

			final byte[] bytes = aesCipher.doFinal(jsonString.getBytes("UTF-8"));

			// バイナリデータはJSON形式でエンコードできないのでBase64にエンコードする。
			final String e = Base64.encodeBase64String(bytes);
			final String k = Base64.encodeBase64String(keyBytes);
			final String iv = Base64.encodeBase64String(biv);

			final StringBuilder sb = new StringBuilder();
			// The JSON is built by hand; this works because Base64 output holds no quotes or
			// backslashes. decode reads k, iv and e from it.
			sb.append("{\"e\":\"").append(e).append("\",\"iv\":\"").append(iv).append("\",\"k\":\"").append(k).append("\"}");

			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, after its stack trace is printed, is wrapped with its cause in
			// XCException ERR_GERNAL.
			throw new XCException(XCException.XCEnumError.ERR_GERNAL, ex, "データの暗号化に失敗しました。");
		}
	}

}
