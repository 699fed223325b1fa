/*
 * Reads one extension from a certificate or CRL by OID with the help of BouncyCastle's parser, and
 * returns a number where the value is an ASN.1 INTEGER.
 */
package jp.co.sysarex.apl.common.cert;

import java.security.cert.X509Extension;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * 証明書・CRLの拡張領域のユーティリティ
 */
public class ExtensionsUtils {

	/** CRL番号の拡張OID */
	public static final String CRL_NUMBER_OID = "2.5.29.20";

	/**
	 * 拡張領域の値を取得する。
	 * INTEGER の値(CRL番号など)は BigInteger で返す。それ以外は ASN.1 のオブジェクトで返す。
	 *
	 * @param extension 証明書またはCRL
	 * @param oid 拡張OID
	 * @return 拡張領域の値（存在しない場合は null）
	 * @throws Exception
	 */
	public static Object getExtensionValue(X509Extension extension, String oid) throws Exception {
		// getExtensionValue gives null when the extension is absent, and that null is passed on to
		// the caller unchanged.
		byte[] bytes = extension.getExtensionValue(oid);
		if (bytes == null) {
			return null;
		}
		// The value is the DER OCTET STRING that wraps the extension's own encoding.
		ASN1Primitive primitive = JcaX509ExtensionUtils.parseExtensionValue(bytes);
		// An INTEGER, such as the CRL number, is unwrapped to a BigInteger; every other type is
		// returned as the ASN1Primitive itself, for the caller to cast.
		if (primitive instanceof ASN1Integer) {
			return ((ASN1Integer) primitive).getValue();
		}
		return primitive;
	}
}
