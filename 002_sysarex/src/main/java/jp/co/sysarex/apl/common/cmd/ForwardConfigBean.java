/*
 * Holds the editable values of one forwarding configuration as plain properties, extending
 * ConfigFormBean. It carries the protocol code, name and category; the configuration code and
 * name; the service start type; the sending device config and value codes with their names; and
 * JSON text for values, settings, connection test results and field encryption. Each accessor pair
 * reads or writes one field without checks, so null and empty strings pass through unchanged, and
 * every field starts null. Four fields are public: deviceConfigName and deviceValueName also have
 * accessors here, while configJson and createEncryptJson have none in this class and are read or
 * written directly.
 */
package jp.co.sysarex.apl.common.cmd;

/**
 * フォワーディング構成ビーン
 */
public class ForwardConfigBean extends ConfigFormBean
{

	/** シリアルID */
	private static final long serialVersionUID = 2689586359877721482L;

	/** プロトコルコード */
	private String protocolCd = null;

	/** プロトコル名称 */
	private String protocolName = null;

	/** 構成コード */
	private String configUCd = null;

	/** 構成名 */
	private String configName = null;

	/** サービス開始モード */
	private String serviceStartType = null;

	/** フォワードカテゴリ */
	private String protocolCategory = null;

	/** 送信デバイス構成コード */
	private String deviceConfigUCd = null;

	/** 送信デバイス値コード */
	private String deviceValueUCd = null;

	/** 送信デバイス構成名 */
	public String deviceConfigName = null;

	/** 送信デバイス値名 */
	public String deviceValueName = null;

	/** 値JSONデータ */
	private String valueJson = null;

	/** 返却値キー **/
	private String returnKey = null;

	/** 設定値JSON文字列 **/
	public String configJson = null;

	/** 接続テスト結果JSONデータ */
	private String testResultJson = null;

	/** 接続テスト結果のエラーコード */
	private String testResultErrorCode = null;

	/** フィールド暗号化JSON **/
	public String createEncryptJson = null;

	// -----------------------------------------------------
	/**
	 * プロトコルコードを取得
	 * @return プロトコルコード
	 */
	public String getProtocolCd()
	{
		// Null until setProtocolCd is called. Nothing here checks the code against any registered
		// plugin.
		return this.protocolCd;
	}

	// -----------------------------------------------------
	/**
	 * プロトコルコードを設定
	 * @param protocolCd プロトコルコード
	 */
	public void setProtocolCd(String protocolCd)
	{
		// Stored as given, with no trimming or validation, so callers are responsible for checking
		// the code.
		this.protocolCd = protocolCd;
	}

	// -----------------------------------------------------
	/**
	 * プロトコル名称を取得
	 * @return プロトコル名称
	 */
	public String getProtocolName()
	{
		return this.protocolName;
	}

	// -----------------------------------------------------
	/**
	 * プロトコル名称を設定
	 * @param protocolName プロトコル名称
	 */
	public void setProtocolName(String protocolName)
	{
		this.protocolName = protocolName;
	}

	// -----------------------------------------------------
	/**
	 * 構成コードを取得
	 * @return 構成コード
	 */
	public String getConfigUCd()
	{
		// Null for a configuration that has not yet been given a code.
		return this.configUCd;
	}

	// -----------------------------------------------------
	/**
	 * 構成コードを設定
	 * @param configUCd  構成コード
	 */
	public void setConfigUCd (String configUCd)
	{
		this.configUCd = configUCd;
	}

	// -----------------------------------------------------
	/**
	 * 構成名を取得
	 * @return 構成名
	 */
	public String getConfigName()
	{
		return this.configName;
	}

	// -----------------------------------------------------
	/**
	 * 構成名を設定
	 * @param configName 構成名
	 */
	public void setConfigName(String configName)
	{
		// No uniqueness check happens here; duplicates are accepted.
		this.configName = configName;
	}

	// -----------------------------------------------------
	/**
	 * サービス開始モードを取得
	 * @return サービス開始モード
	 */
	public String getServiceStartType()
	{
		return this.serviceStartType;
	}

	// -----------------------------------------------------
	/**
	 * サービス開始モードを設定
	 * @param serviceStartType サービス開始モード
	 */
	public void setServiceStartType(String serviceStartType)
	{
		// Any string is accepted; this class does not restrict it to known start types.
		this.serviceStartType = serviceStartType;
	}

	// -----------------------------------------------------
	/**
	 * 値JSONデータを取得
	 * @return 値JSONデータ
	 */
	public String getValueJson()
	{
		return this.valueJson;
	}

	// -----------------------------------------------------
	/**
	 * 値JSONデータを設定
	 * @param valueJson 値JSONデータ
	 */
	public void setValueJson(String valueJson)
	{
		// Kept as raw JSON text; this bean never parses it.
		this.valueJson = valueJson;
	}

	// -----------------------------------------------------
	/**
	 * 返却値キーを取得
	 * @return 返却値キー
	 */
	public String getReturnKey()
	{
		return this.returnKey;
	}

	// -----------------------------------------------------
	/**
	 * 返却値キーを設定
	 * @param returnKey 返却値キー
	 */
	public void setReturnKey(String returnKey)
	{
		// Stored unchanged; the bean attaches no meaning to the key itself.
		this.returnKey = returnKey;
	}

	// -----------------------------------------------------
	/**
	 * 接続テスト結果JSONデータを取得
	 * @return 接続テスト結果JSONデータ
	 */
	public String getTestResultJson()
	{
		return this.testResultJson;
	}

	// -----------------------------------------------------
	/**
	 * 接続テスト結果JSONデータを設定
	 * @param testResultJson 接続テスト結果JSONデータ
	 */
	public void setTestResultJson(String testResultJson)
	{
		// The test result JSON and its error code are set separately, so updating one leaves the
		// other as it was.
		this.testResultJson = testResultJson;
	}

	// -----------------------------------------------------
	/**
	 * フォワードカテゴリを取得
	 * @return フォワードカテゴリ
	 */
	public String getProtocolCategory()
	{
		return this.protocolCategory;
	}

	// -----------------------------------------------------
	/**
	 * フォワードカテゴリを設定
	 * @param protocolCategory フォワードカテゴリ
	 */
	public void setProtocolCategory(String protocolCategory)
	{
		this.protocolCategory = protocolCategory;
	}

	// -----------------------------------------------------
	/**
	 * 接続テスト結果のエラーコードを設定
	 * @param testResultErrorCode 接続テスト結果のエラーコード
	 */
	public void setTestResultErrorCode(String testResultErrorCode)
	{
		// A null code is stored as is; nothing ties it to the content of testResultJson.
		this.testResultErrorCode = testResultErrorCode;
	}

	// -----------------------------------------------------
	/**
	 * 接続テスト結果のエラーコードを取得
	 * @return 接続テスト結果のエラーコード
	 */
	public String getTestResultErrorCode()
	{
		return testResultErrorCode;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス構成コードを取得
	 * @return 送信デバイス構成コード
	 */
	public String getDeviceConfigUCd()
	{
		return this.deviceConfigUCd;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス構成コードを設定
	 * @param deviceConfigUCd 送信デバイス構成コード
	 */
	public void setDeviceConfigUCd(String deviceConfigUCd)
	{
		// The code is not checked against the device value code; either can be set without the
		// other.
		this.deviceConfigUCd = deviceConfigUCd;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス値コードを取得
	 * @return 送信デバイス値コード
	 */
	public String getDeviceValueUCd()
	{
		return this.deviceValueUCd;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス値コードを設定
	 * @param deviceValueUCd 送信デバイス値コード
	 */
	public void setDeviceValueUCd(String deviceValueUCd)
	{
		this.deviceValueUCd = deviceValueUCd;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス名を取得
	 * @return 送信デバイス名
	 */
	public String getDeviceConfigName()
	{
		// The field is also public, so direct writes and this getter see the same value.
		return this.deviceConfigName;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス名を設定
	 * @param deviceConfigName 送信デバイス名
	 */
	public void setDeviceConfigName(String deviceConfigName)
	{
		this.deviceConfigName = deviceConfigName;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス値名を取得
	 * @return 送信デバイス値名
	 */
	public String getDeviceValueName()
	{
		return this.deviceValueName;
	}

	// -----------------------------------------------------
	/**
	 * 送信デバイス値名を設定
	 * @param deviceValueName 送信デバイス値名
	 */
	public void setDeviceValueName(String deviceValueName)
	{
		// Writes the same public field that callers can also assign directly; the two routes are
		// interchangeable.
		this.deviceValueName = deviceValueName;
	}

}
