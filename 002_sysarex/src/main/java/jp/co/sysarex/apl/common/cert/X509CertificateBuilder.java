/*
 * Builds X.509 v3 certificates with Bouncy Castle through a fluent setter API. Each setter only
 * records a value; build() turns the stored period or duration into a validity window and hands
 * every field to the private generate method. generate assembles the subject name, issuer, random
 * serial number, extensions and signature. After setCA the certificate is issued under the given
 * CA certificate and signed with its key; otherwise it is self-issued and signed with the
 * builder's own key pair. Static helpers create RSA key pairs and turn a UUID into a non-negative
 * serial number.
 */
package jp.co.sysarex.apl.common.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 *
 * 証明書作成
 * 
 */
public class X509CertificateBuilder {

    /**
     * Algorithm names passed to JcaContentSignerBuilder; the constructor picks one from the public
     * key type.
     */
    public static final String SA_SHA256_RSA =
            "SHA256withRSA";

    public static final String SA_SHA256_ECDSA =
            "SHA256withECDSA";

    /**
     * Five years applies when neither validity setter is called; the period is ignored whenever
     * validityDuration is non-null.
     */
    private Period validityPeriod = Period.ofYears(5);
    /**
     * Null means the period applies; any non-null duration overrides the period regardless of
     * which setter ran last.
     */
    private Duration validityDuration = null;

    // フィールドの内容
    private String commonName = "";                 // CN (コモンネーム)
    private String organization = "";               // O  (組織名)
    private String organizationalUnit = "";         // OU (部署名)
    private String localityName = "";               // L (市区町村)
    private String stateName = "";                  // ST (都道府県)
    private String countryCode = "";                // C  (国コード)

    /**
     * Goes into the subject name as the SERIALNUMBER attribute; it is not the certificate serial
     * number, which generate draws from a random UUID.
     */
    private String serialNumber = "";               // S (シリアル番号)
    private String uid = "";                        // UID (ユーザーID)
    private String mailAddr = "";                   // E (メールアドレス)

    /**
     * Null or empty leaves the CRL distribution points extension out.
     */
    private String crlUri = "";                     //CRLのURI

    /**
     * When non-empty it becomes the first entry of the subject alternative name extension, as a
     * URI.
     */
    private String applicationUri = "";

    /**
     * SAN lists only grow; duplicates within a list are dropped in generate, and entries stay for
     * any later build call on the same builder.
     */
    private List<String> dnsNames = new ArrayList<>();
    private List<String> ipAddresses = new ArrayList<>();
    private List<String> rfc822Names = new ArrayList<>();

    /**
     * Starts as RSA and is reset by the constructor for EC keys; a later setSignatureAlgorithm
     * call replaces either choice.
     */
    private String signatureAlgorithm = SA_SHA256_RSA;

    // CA
    private PrivateKey caPrivateKey = null;
    /**
     * Set together by setCA. The private key decides who signs and which extension set is written;
     * the certificate decides the issuer name and the authority key identifier.
     */
    private X509Certificate caCertificate = null;

    /**
     * Supplies the subject public key and, when no CA key is set, the signing key.
     */
    private final KeyPair keyPair;

    /**
     * RSA鍵ペア作成
     *
     * @param bits
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair generateRsaKeyPair(int bits) throws NoSuchAlgorithmException {
        // Initialises the generator with the requested modulus size, for example 3072 bits from
        // CreateClientCert, and a fresh SecureRandom.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, new SecureRandom());
        return generator.generateKeyPair();
    }

    /**
     * コンストラクタ
     *
     * @param keyPair
     */
    public X509CertificateBuilder(KeyPair keyPair) {
        this.keyPair = keyPair;

        PublicKey publicKey = keyPair.getPublic();

        // Any key type other than RSA or EC keeps the initial SHA256withRSA. The choice follows
        // the subject's key, while generate signs with the CA key when one is set, so a CA whose
        // key type differs needs setSignatureAlgorithm.
        if (publicKey instanceof RSAPublicKey ) {
            this.signatureAlgorithm = SA_SHA256_RSA;
        } else if (keyPair.getPublic() instanceof ECPublicKey) {
            this.signatureAlgorithm = SA_SHA256_ECDSA;
        }
    }

    /**
     * 有効期間
     *
     * @param validityPeriod
     * @return
     */
    public X509CertificateBuilder setValidityPeriod(Period validityPeriod) {
        this.validityPeriod = validityPeriod;
        return this;
    }

    /**
     * Once set, this overrides validityPeriod in build, so an hour-based duration wins over a
     * year-based period set before or after it.
     */
    public X509CertificateBuilder setValidityDuration(Duration validityDuration) {
        this.validityDuration = validityDuration;
        return this;
    }    
    /**
     * コモンネーム(CN)
     *
     * @param commonName
     * @return
     */
    public X509CertificateBuilder setCommonName(String commonName) {
        this.commonName = commonName;
        return this;
    }

    /**
     * 組織名(O)
     *
     * @param organization
     * @return
     */
    public X509CertificateBuilder setOrganization(String organization) {
        this.organization = organization;
        return this;
    }

    /**
     * 部署名(OU)
     *
     * @param organizationalUnit
     * @return
     */
    public X509CertificateBuilder setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
        return this;
    }

    /**
     * 市区町村(L)
     *
     * @param localityName
     * @return
     */
    public X509CertificateBuilder setLocalityName(String localityName) {
        this.localityName = localityName;
        return this;
    }

    /**
     * 都道府県(ST)
     *
     * @param stateName
     * @return
     */
    public X509CertificateBuilder setStateName(String stateName) {
        this.stateName = stateName;
        return this;
    }

    /**
     * 国コード(C)
     *
     * @param countryCode
     * @return
     */
    public X509CertificateBuilder setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    /**
     * ユーザーID(UID)
     *
     * @param uid
     * @return
     */
    public X509CertificateBuilder setUId(String uid) {
        this.uid = uid;
        return this;
    }

    /**
     * メールアドレス(E)
     *
     * @param mailAddr
     * @return
     */
    public X509CertificateBuilder setMailAddr(String mailAddr) {
        this.mailAddr = mailAddr;
        return this;
    }

    /**
     * CRLのURI
     *
     * @param crlUri
     * @return
     */
    public X509CertificateBuilder setCrlUri(String crlUri) {
        this.crlUri = crlUri;
        return this;
    }


    /**
     * シリアル番号(S)
     *
     * @param serialNumber
     * @return
     */
    public X509CertificateBuilder setSerialNumber(String serialNumber) {
        // Sets the SERIALNUMBER attribute of the subject name only.
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * SAN URI(アプリケーションURI)
     *
     * @param applicationUri
     * @return
     */
    public X509CertificateBuilder setApplicationUri(String applicationUri) {
        this.applicationUri = applicationUri;
        return this;
    }

    /**
     * SAN DNS(追加)
     *
     * @param dnsName
     * @return
     */
    public X509CertificateBuilder addDnsName(String dnsName) {
        // Repeated calls accumulate names; adding the same name twice still produces a single SAN
        // entry.
        this.dnsNames.add(dnsName);
        return this;
    }

    /**
     * SAN IP
     *
     * @param ipAddress
     * @return
     */
    public X509CertificateBuilder addIpAddress(String ipAddress) {
        // The text is handed to GeneralName as an iPAddress entry when the certificate is
        // generated.
        this.ipAddresses.add(ipAddress);
        return this;
    }

    /**
     * SAN email
     *
     * @param rfc822Name
     * @return
     */
    public X509CertificateBuilder addRfc822Name(String rfc822Name) {
        this.rfc822Names.add(rfc822Name);
        return this;
    }

    /**
     * 署名アルゴリズム
     *
     * @param signatureAlgorithm
     * @return
     */
    public X509CertificateBuilder setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
        return this;
    }

    /**
     * 認証局情報のセット
     *
     * @param privateKey
     * @param certificate
     * @return
     */
    public X509CertificateBuilder setCA(PrivateKey privateKey,
            X509Certificate certificate) {
        // The key signs while the certificate supplies the issuer name and authority key
        // identifier, so both must belong to the same CA for the result to verify against that CA
        // certificate.
        this.caPrivateKey = privateKey;
        this.caCertificate = certificate;
        return this;
    }
    /**
     * 証明書の作成
     *
     * @return
     * @throws Exception
     */
    public X509Certificate build() throws Exception {

        // notBefore is midnight at the start of today in the system zone, while notAfter is
        // counted from the current moment. For a call at 14:30 with the default five-year period,
        // the certificate runs from 00:00 today to 14:30 on the same calendar date five years
        // later.
        LocalDate now = LocalDate.now();
        LocalDateTime nowTime = LocalDateTime.now();
        
        LocalDateTime future = nowTime.plus(this.validityPeriod);
        //Durationが設定されている場合はこちらに切り替え
        if (this.validityDuration != null) {
            // A duration is an exact time span, so two hours gives notAfter two hours after now,
            // while notBefore still stays at the start of today.
            future = nowTime.plus(this.validityDuration);
        }

        Date notBefore = Date.from(now.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date notAfter = Date.from(future.atZone(ZoneId.systemDefault()).toInstant());

        return generate(
                this.keyPair,
                notBefore,
                notAfter,
                this.commonName,
                this.organization,
                this.organizationalUnit,
                this.localityName,
                this.stateName,
                this.countryCode,
                this.applicationUri,
                this.serialNumber,
                this.uid,
                this.mailAddr,
                this.crlUri,
                this.dnsNames,
                this.ipAddresses,
                this.rfc822Names,
                this.signatureAlgorithm,
                this.caPrivateKey,
                this.caCertificate);

    }
    // UUIDを符号なし128ビット整数に変換する
    public static final BigInteger B = BigInteger.ONE.shiftLeft(64);
    public static final BigInteger L = BigInteger.valueOf(Long.MAX_VALUE);
    /**
     * Treats the UUID's two 64-bit halves as unsigned and joins them into a value from 0 to
     * 2^128-1, so the serial number is never negative. For example, most significant bits of -1
     * become 2^64-1, and with least significant bits of 0 the result is (2^64-1)·2^64.
     */
    public static BigInteger convertToBigInteger(UUID uuid) {
        // 最下位の64ビットを取得
        BigInteger lo = BigInteger.valueOf(uuid.getLeastSignificantBits());

        // 最上位の64ビットを取得
        BigInteger hi = BigInteger.valueOf(uuid.getMostSignificantBits());

        // 最上位の64ビットが負の場合、2^64を加算して符号なし整数に変換
        if (hi.signum() < 0) {
            hi = hi.add(B);
        }

        // 最下位の64ビットが負の場合、2^64を加算して符号なし整数に変換
        if (lo.signum() < 0) {
            lo = lo.add(B);
        }

        // 最上位の64ビットを2^64倍し、最下位の64ビットを加算して128ビットの数値を構築
        BigInteger val = lo.add(hi.multiply(B));

        return val;
    }

    /**
     * 証明書作成
     *
     * @param keyPair - 作成対象の鍵ペア
     * @param notBefore - 証明書の有効期限(開始)
     * @param notAfter
     * - 証明書の有効期限(終了)
     * @param commonName - 証明書のフィールドCN
     * @param organization - 証明書のフィールドO
     * @param organizationalUnit - 証明書のフィールドOU
     * @param localityName - 証明書のフィールドL
     * @param stateName - 証明書のフィールドST
     * @param countryCode - 証明書のフィールドC
     * @param serialNumber - 証明書のフィールドS
     * @param uid - 証明書のフィールドUID
     * @param mailAddr - 証明書のフィールドE
     * @param dnsNames - 証明書のSANのDNSのリスト
     * @param ipAddresses - 証明書のSANのIPのリスト
     * @param rfc822Names - 証明書のSANのEmailのリスト
     * @param signatureAlgorithm - 署名時に使用するアルゴリズム
     * @param caPrivateKey - 認証局の秘密鍵
     * @param caCertificate - 認証局の証明書
     * @return
     * @throws Exception
     */
    private static X509Certificate generate(
            final KeyPair keyPair,
            final Date notBefore,
            final Date notAfter,
            final String commonName,
            final String organization,
            final String organizationalUnit,
            final String localityName,
            final String stateName,
            final String countryCode,
            final String applicationUri,
            final String serialNumber,
            final String uid,
            final String mailAddr,
            final String crlUri,
            final List<String> dnsNames,
            final List<String> ipAddresses,
            final List<String> rfc822Names,
            final String signatureAlgorithm,
            final PrivateKey caPrivateKey,
            final X509Certificate caCertificate) throws Exception {

        // Attributes enter the name in the fixed order CN, O, OU, L, ST, C, SERIALNUMBER, UID, E;
        // null or empty values are skipped, so with every field empty the subject is an empty
        // name.
        final X500NameBuilder nameBuilder = new X500NameBuilder();
        if (commonName != null && commonName.length() != 0) {
            nameBuilder.addRDN(BCStyle.CN, commonName);
        }
        if (organization != null && organization.length() != 0) {
            nameBuilder.addRDN(BCStyle.O, organization);
        }
        if (organizationalUnit != null && organizationalUnit.length() != 0) {
            nameBuilder.addRDN(BCStyle.OU, organizationalUnit);
        }
        if (localityName != null && localityName.length() != 0) {
            nameBuilder.addRDN(BCStyle.L, localityName);
        }
        if (stateName != null && stateName.length() != 0) {
            nameBuilder.addRDN(BCStyle.ST, stateName);
        }
        if (countryCode != null && countryCode.length() != 0) {
            nameBuilder.addRDN(BCStyle.C, countryCode);
        }
        if (serialNumber != null && serialNumber.length() != 0) {
            nameBuilder.addRDN(BCStyle.SERIALNUMBER, serialNumber);
        }
        if (uid != null && uid.length() != 0) {
            nameBuilder.addRDN(BCStyle.UID, uid);
        }
        if (mailAddr != null && mailAddr.length() != 0) {
            nameBuilder.addRDN(BCStyle.EmailAddress, mailAddr);
        }

        // 証明書に設定するサブジェクトの作成
        final X500Name name = nameBuilder.build();

        // Without a CA certificate the issuer equals the subject, making the certificate
        // self-issued.
        X500Name issuer = name;
        if (caCertificate != null) {
            // Built from the CA subject's encoded bytes so the issuer name matches the CA
            // certificate's subject exactly, which chain building relies on.
            issuer = X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded());
        }
        // 証明書に設定するシリアル番号の作成
        final BigInteger certSerialNumber = convertToBigInteger(UUID.randomUUID());

        // The subject public key is always the builder's own key, even when a CA signs.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer, 
                certSerialNumber,
                notBefore,
                notAfter,
                name,
                keyPair.getPublic());
        //鍵の発行者の作成
        PublicKey publicKey = keyPair.getPublic();
        // The authority key identifier comes from the CA public key when a CA certificate is
        // given, otherwise from the subject's own key.
        if (caCertificate != null) {
            publicKey = caCertificate.getPublicKey();
        }
        // Every extension in generate is added as non-critical.
        builder.addExtension(Extension.authorityKeyIdentifier, false,  new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(publicKey));        

        //CRLのURI設定
        if (crlUri != null && crlUri.length() != 0) {
            //DERIA5String 
            DERIA5String crlDerUri = new DERIA5String(crlUri);
            //GeneralNameに変換
            GeneralName  gn = new GeneralName(GeneralName.uniformResourceIdentifier, crlDerUri);
            //DERSequenceに変換
            DERSequence derSeqCrlGn = new DERSequence(gn);
            //GeneralNamesの作成
            GeneralNames gns = GeneralNames.getInstance(derSeqCrlGn);
            //DistributionPointへの変換
            DistributionPointName dpn = new DistributionPointName(0, gns);
            // A single distribution point carrying only the URI as its name; reasons and CRL
            // issuer are left absent.
            DistributionPoint distp = new DistributionPoint(dpn, null, null);
            //DERSequenceの作成
            DERSequence derDistp = new DERSequence(distp);
            //拡張設定
            builder.addExtension(Extension.cRLDistributionPoints, false, derDistp);
        }

        // CA署名時の設定
        if (caPrivateKey != null) {
            // This branch follows caPrivateKey, not caCertificate: a CA-signed certificate is
            // marked as not a CA and gets this key usage set, which lacks keyCertSign.
            KeyUsage usage = new KeyUsage(
                    KeyUsage.digitalSignature
                    | KeyUsage.nonRepudiation
                    | KeyUsage.keyEncipherment
                    | KeyUsage.dataEncipherment
                    | KeyUsage.keyAgreement
                    | KeyUsage.cRLSign);
            BasicConstraints basicConstraints = new BasicConstraints(false);
            builder.addExtension(Extension.basicConstraints, false, basicConstraints);
            builder.addExtension(Extension.keyUsage, false, usage);
        } else {
            //拡張機能(自己証明書として利用)
            final BasicConstraints basicConstraints = new BasicConstraints(true);
            // Self-signed certificates are marked as CA and given keyCertSign, so one of them can
            // serve as the caCert that signs later certificates.
            builder.addExtension(Extension.basicConstraints, false, basicConstraints);
            final KeyUsage usage = new KeyUsage(
                    KeyUsage.digitalSignature
                    | KeyUsage.nonRepudiation
                    | KeyUsage.keyEncipherment
                    | KeyUsage.dataEncipherment
                    | KeyUsage.keyAgreement
                    | KeyUsage.keyCertSign);
            builder.addExtension(Extension.keyUsage, false, usage);
        }

        // Every certificate, CA-signed or self-signed, carries both the client and the server
        // authentication purpose.
        final ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(
                new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth});
        builder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage);

        // SAN entries are collected in the order URI, DNS names, IP addresses, email addresses.
        final List<GeneralName> generalNames = new ArrayList<>();

        if (applicationUri != null && applicationUri.length() != 0) {
            generalNames.add(new GeneralName(
                    GeneralName.uniformResourceIdentifier, applicationUri));
        }
        // distinct drops exact duplicates within each list only, so names differing only in letter
        // case both stay.
        dnsNames.stream().distinct()
                .map(e -> new GeneralName(GeneralName.dNSName, e))
                .forEach(generalNames::add);

        ipAddresses.stream().distinct()
                .map(e -> new GeneralName(GeneralName.iPAddress, e))
                .forEach(generalNames::add);

        rfc822Names.stream().distinct()
                .map(e -> new GeneralName(GeneralName.rfc822Name, e))
                .forEach(generalNames::add);
        // The extension is written only when at least one name was collected.
        if (!generalNames.isEmpty()) {
            builder.addExtension(
                    Extension.subjectAlternativeName,
                    false,
                    new GeneralNames(generalNames.toArray(new GeneralName[]{})));
        }

        //鍵の所有者に関する公開鍵の設定
        builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()));

        // Signs with the CA key when set, otherwise with the subject's own key, which makes the
        // certificate self-signed.
        PrivateKey privateKey = keyPair.getPrivate();
        if (caPrivateKey != null) {
            privateKey = caPrivateKey;
        }

        // The Bouncy Castle provider instance is passed in directly, so it need not be registered
        // with java.security.Security.
        final ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm)
                .setProvider(new BouncyCastleProvider())
                .build(privateKey);
        final X509CertificateHolder certificateHolder = builder.build(signer);
        // Converts the Bouncy Castle holder into a standard java.security X509Certificate for
        // callers.
        return new JcaX509CertificateConverter().getCertificate(certificateHolder);

    }

}
