/*
 * Issues a certificate for a company code and packages it for export. The two shorter createCert
 * overloads fill a CreateCertParams with fixed subject values and delegate to the full overload.
 * The full overload generates or reuses an RSA key pair, passes every non-empty parameter to
 * X509CertificateBuilder, builds the certificate and wraps it with its private key in a
 * password-protected PKCS12 keystore. On success the returned map holds the DER certificate under
 * "der" and, when a private key exists, the PKCS12 bytes under "pfx". Any exception is printed and
 * yields null.
 */
package jp.co.sysarex.apl.common.cert;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * クライアント証明書作成。
 */
public class CreateClientCert {

    /**
     * クライアント証明書を作成する
     * @param companyCd 企業コード
     * @param exportPassword 証明書をエクスポートする時のパスワード
     * @param caCert 信頼証明書（通常のクライアント証明書の生成時に使用する場合入れる。）
     * @return 生成された証明書をまとめたマップ
     */
    public static Map<String,byte[]> createCert(String companyCd,String exportPassword, ClientCertificate caCert ){
        // Passing null for both keyPair and params makes the full overload apply its own defaults,
        // so the certificate gets a fresh key and a 15-year validity rather than the 20 years set
        // by the four-argument overload.
        return createCert(companyCd, exportPassword, caCert, null, null);
    }

    /**
     * クライアント証明書を作成する
     * @param companyCd 企業コード
     * @param exportPassword 証明書をエクスポートする時のパスワード
     * @param caCert 信頼証明書（通常のクライアント証明書の生成時に使用する場合入れる。）
     * @param keyPair 新旧証明書の鍵を同じくしたい場合は元のkeyPairを入れる。
     * @return 生成された証明書をまとめたマップ
     */
    public static Map<String,byte[]> createCert(String companyCd,String exportPassword, ClientCertificate caCert, KeyPair keyPair ){

        // The company code becomes CN, UID and keystore alias, and a random UUID gives each
        // certificate its own application URI.
        CreateCertParams inBean = new CreateCertParams();
        inBean.setOrganization("SYSAREX CO., LTD.");
        inBean.setOrganizationUnit("SYSTEM");
        inBean.setCountryCode("JP");
        inBean.setStateName("Hyogo");
        inBean.setCommonName(companyCd);
        inBean.setUserId(companyCd);
        inBean.setKeyAlias(companyCd);
        inBean.setApplicationUri("urn:xciot:"+UUID.randomUUID().toString());
        inBean.setExpire("20");
        inBean.setRsaKeyBit("3072");
        inBean.setExportPassword(exportPassword);

        return createCert(companyCd,exportPassword, caCert, keyPair, inBean);
    }

    /**
     * クライアント証明書を作成する
     * @param exportPassword 証明書をエクスポートする時のパスワード
     * @param caCert 信頼証明書（通常のクライアント証明書の生成時に使用する場合入れる。）
     * @param params 必要であれば細かい設定もできる
     * @return 生成された証明書をまとめたマップ
     *
     */
    public static Map<String,byte[]> createCert(String companyCd,String exportPassword, ClientCertificate caCert, KeyPair keyPair , CreateCertParams params){
        try {

            // パラメーター未指定時はデフォルト設定を使用
            CreateCertParams inBean = params;
            // Defaults apply only when params is null; a supplied object is used as is, and any of
            // its null or empty fields are simply not passed to the builder.
            if(params==null){
                inBean = new CreateCertParams();
                inBean.setOrganization("SYSAREX CO., LTD.");
                inBean.setOrganizationUnit("SYSTEM");
                inBean.setCountryCode("JP");
                inBean.setStateName("Hyogo");
                inBean.setCommonName(companyCd);
                inBean.setUserId(companyCd);
                inBean.setKeyAlias(companyCd);
                inBean.setApplicationUri("urn:xciot:"+UUID.randomUUID().toString());
                inBean.setExpire("15");
                inBean.setRsaKeyBit("3072");
                inBean.setExportPassword(exportPassword);
            }

            // 新鍵の発行時に同じ鍵を使いまわせるように、引数で元の鍵を渡すことができるようにする。
            // ただし、引数が指定されなかった場合鍵は新規に作成。
            if(keyPair==null){
                // A non-numeric size throws NumberFormatException, which the catch turns into a
                // null result; when a keyPair is passed in, getRsaKeyBit is not read at all.
                int keySize = Integer.parseInt(inBean.getRsaKeyBit());// パラメーターからビット数を設定
                keyPair = X509CertificateBuilder.generateRsaKeyPair(keySize);
            }

            //イニシャライズ
            X509CertificateBuilder builder = new X509CertificateBuilder(keyPair);
            //証明情報の作成
            if(!isEmpty(inBean.getOrganization()))builder.setOrganization(inBean.getOrganization());
            if(!isEmpty(inBean.getOrganizationUnit()))builder.setOrganizationalUnit(inBean.getOrganizationUnit());
            if(!isEmpty(inBean.getCountryCode()))builder.setCountryCode(inBean.getCountryCode());
            if(!isEmpty(inBean.getStateName()))builder.setStateName(inBean.getStateName());
            if(!isEmpty(inBean.getCommonName()))builder.setCommonName(inBean.getCommonName());
            if(!isEmpty(inBean.getApplicationUri()))builder.setApplicationUri(inBean.getApplicationUri());
            if(!isEmpty(inBean.getOrganization()))builder.setOrganization(inBean.getOrganization());
            // Later validity setters override earlier ones: expireDay replaces expire, and
            // expireMin replaces expireHoure. Any duration beats any period in build, so expire
            // "15" with expireHoure "2" gives a certificate valid for two hours.
            if(!isEmpty(inBean.getExpire()))builder.setValidityPeriod(Period.ofYears(Integer.parseInt(inBean.getExpire())));
            if(!isEmpty(inBean.getExpireDay()))builder.setValidityPeriod(Period.ofDays(Integer.parseInt(inBean.getExpireDay())));
            if(!isEmpty(inBean.getExpireHoure()))builder.setValidityDuration(Duration.ofHours(Integer.parseInt(inBean.getExpireHoure())));
            if(!isEmpty(inBean.getExpireMin()))builder.setValidityDuration(Duration.ofMinutes(Integer.parseInt(inBean.getExpireMin())));
            if(!isEmpty(inBean.getUserId()))builder.setUId(inBean.getUserId());
            if(!isEmpty(inBean.getCrlUri()))builder.setCrlUri(inBean.getCrlUri());
            // Without caCert the certificate is self-signed with keyPair's own private key.
            if(caCert!=null)builder.setCA(caCert.getPrivateKey(), caCert.getClientCertificate());
            //証明書を作成
            X509Certificate certificate = builder.build();

            //証明書のキーストアへの設定
            ByteArrayOutputStream pfxOut = null;
            if(keyPair.getPrivate()!=null){
                String pfxPassword = inBean.getExportPassword();
                String keyAlias = inBean.getKeyAlias();
                // A null export password throws here and the call returns null; the same password
                // protects both the key entry and the keystore.
                char[] password = pfxPassword.toCharArray();
                KeyStore keystore = KeyStore.getInstance("PKCS12");
                // Loading with a null stream initialises an empty keystore, which KeyStore
                // requires before any entry can be set.
                keystore.load(null, password); //キーストアは空で作成
                // The chain holds only the new certificate. The CA certificate goes in as a
                // separate trusted entry, under the alias from caCert.getUID(), or the CA subject
                // name when no UID is set.
                keystore.setKeyEntry(keyAlias, keyPair.getPrivate(), password, new X509Certificate[] { certificate });

                //CA証明書が指定されているなら設定する
                if(caCert!=null){
                    String caAlias = caCert.getUID();
                    if(caAlias==null)caAlias = caCert.getClientCertificate().getSubjectX500Principal().getName();
                    // KeyStore rejects a certificate entry whose alias already names a key entry,
                    // so a CA UID equal to the key alias makes the call fail and return null.
                    keystore.setCertificateEntry(caAlias, caCert.getClientCertificate());
                }

                pfxOut = new ByteArrayOutputStream();
                keystore.store(pfxOut, password);
                pfxOut.flush();
                //出力ストリームのクローズ
                pfxOut.close();
            }

            //クライアント証明書のみの出力作業(DER形式)
            ByteArrayOutputStream derCertOut = new ByteArrayOutputStream();
            derCertOut.write(certificate.getEncoded());
            derCertOut.flush();
            //出力ストリームのクローズ
            derCertOut.close();
            byte[] certByte = derCertOut.toByteArray();

            byte[] pfxByte = null;
            if(pfxOut!=null){
                pfxByte = pfxOut.toByteArray();
            }

            //内容を格納して返す
            HashMap<String,byte[]> details = new HashMap<String,byte[]>();
            details.put("der", certByte);
            if(pfxByte!=null)details.put("pfx", pfxByte);
            
            return details;
        } catch (Exception e) {
            // The exception is printed rather than rethrown, so a null return is the only failure
            // signal callers receive.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only null or zero-length strings count as empty; a string of spaces reaches the builder, and
     * in a numeric field it then fails to parse.
     */
    private static boolean isEmpty(String value) {
        if(value==null||value.length()==0){
            return true;
        }else{
            return false;
        }
    }

}
