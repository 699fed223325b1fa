/*
 * Plain holder for the inputs to certificate creation: organization, unit, country code, state
 * name, common name, application and CRL URIs, expiry values, RSA key size, key alias, export
 * password and user ID. Every field is a String that starts as null, and the accessors store and
 * return values exactly as given, with no parsing, trimming or validation. Numeric-looking values
 * such as rsaKeyBit and the expiry parts therefore reach the reader as text, and converting or
 * checking them is left to the code that uses this object.
 */
package jp.co.sysarex.apl.common.cert;

public class CreateCertParams {

	//**************************************************************************************
	//変数定義
	//**************************************************************************************
	private String organization = null;

	private String organizationUnit = null;

	private String countryCode = null;

	private String stateName = null;

	private String commonName = null;

	/**
	 * Held as raw text; nothing here checks that applicationUri or crlUri are well-formed URIs.
	 */
	private String applicationUri = null;

	/**
	 * expire and the separate expireDay, expireHoure and expireMin values are stored
	 * independently; setting one never changes the others.
	 */
	private String expire = null;

	private String expireDay = null;

	private String expireHoure = null;

	private String expireMin = null;

	/**
	 * A caller must parse this into a number; null and non-numeric text are passed through
	 * unchanged.
	 */
	private String rsaKeyBit = null;

	private String keyAlias = null;

	/**
	 * Kept as an ordinary String, and getExportPassword returns the same reference that was set.
	 */
	private String exportPassword = null;


	private String userId = null;


	private String crlUri = null;

	/**
	 * @return organization
	 */
	public String getOrganization() {
		return organization;
	}

	/**
	 * @param organization セットする organization
	 */
	public void setOrganization(String organization) {
		// Like every setter here, overwrites the field with the argument as is, so passing null
		// clears a value set earlier.
		this.organization = organization;
	}

	/**
	 * @return organizationUnit
	 */
	public String getOrganizationUnit() {
		return organizationUnit;
	}

	/**
	 * @param organizationUnit セットする organizationUnit
	 */
	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	/**
	 * @return countryCode
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @param countryCode セットする countryCode
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @return stateName
	 */
	public String getStateName() {
		return stateName;
	}

	/**
	 * @param stateName セットする stateName
	 */
	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	/**
	 * @return commonName
	 */
	public String getCommonName() {
		return commonName;
	}

	/**
	 * @param commonName セットする commonName
	 */
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	/**
	 * @return applicationUri
	 */
	public String getApplicationUri() {
		return applicationUri;
	}

	/**
	 * @param applicationUri セットする applicationUri
	 */
	public void setApplicationUri(String applicationUri) {
		this.applicationUri = applicationUri;
	}

	/**
	 * @return expire
	 */
	public String getExpire() {
		return expire;
	}

	/**
	 * @param expire セットする expire
	 */
	public void setExpire(String expire) {
		this.expire = expire;
	}

	/**
	 * @return expireDay
	 */
	public String getExpireDay() {
		return expireDay;
	}

	/**
	 * @param expireDay セットする expireDay
	 */
	public void setExpireDay(String expireDay) {
		this.expireDay = expireDay;
	}

	/**
	 * @return expireHoure
	 */
	public String getExpireHoure() {
		return expireHoure;
	}

	/**
	 * @param expireHoure セットする expireHoure
	 */
	public void setExpireHoure(String expireHoure) {
		this.expireHoure = expireHoure;
	}

	/**
	 * @return expireMin
	 */
	public String getExpireMin() {
		return expireMin;
	}

	/**
	 * @param expireMin セットする expireMin
	 */
	public void setExpireMin(String expireMin) {
		this.expireMin = expireMin;
	}

	/**
	 * @return rsaKeyBit
	 */
	public String getRsaKeyBit() {
		return rsaKeyBit;
	}

	/**
	 * @param rsaKeyBit セットする rsaKeyBit
	 */
	public void setRsaKeyBit(String rsaKeyBit) {
		this.rsaKeyBit = rsaKeyBit;
	}

	/**
	 * @return keyAlias
	 */
	public String getKeyAlias() {
		return keyAlias;
	}

	/**
	 * @param keyAlias セットする keyAlias
	 */
	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	/**
	 * @return exportPassword
	 */
	public String getExportPassword() {
		return exportPassword;
	}

	/**
	 * @param exportPassword セットする exportPassword
	 */
	public void setExportPassword(String exportPassword) {
		this.exportPassword = exportPassword;
	}

	/**
	 * @return userId
	 */
	public String getUserId() {
		return this.userId;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return crlUri
	 */
	public String getCrlUri() {
		return crlUri;
	}

	/**
	 * @param crlUri セットする crlUri
	 */
	public void setCrlUri(String crlUri) {
		this.crlUri = crlUri;
	}
}
