/*
 * Builds a read-only display snapshot of one forwarding configuration together with its live
 * process state, for the web form layer. The main constructor gathers data from several sources:
 * static values come from ForwardConfig, protocol metadata from ForwardModelManager, and device
 * names from DeviceManager and ModelManager. The connection URL comes from a protocol instance
 * created by reflection, and runtime counters come from ForwardProcessManager's status for the
 * same config code. When plugin data is missing, values fall back to copies stored in the config
 * or to a fixed placeholder label. Lookup failures are caught, so construction always finishes.
 * After construction only setXCService changes state; the other members are getters over fields
 * filled once here.
 */
package jp.co.sysarex.apl.common.cmd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.forward.EnumForwardProcessDetailStatus;
import jp.co.sysarex.process.forward.EnumForwardProcessExecuteStatus;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessStatus;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.util.StringUtil;

/**
 * フォワーディングビーン
 */
public class ForwardBean extends FormBean
{
	/** シリアルバージョン **/
	private static final long serialVersionUID = 4566163170050709558L;

	/** フォワーディング構成コード **/
	protected String configUCd = null;

	/** フォワーディング名 **/
	protected String title = null;

	/** 接続先URL **/
	protected String url = null;

	/** プロトコルコード **/
	protected String protocolCd = null;

	/** プロトコル名称 **/
	protected String protocolName = null;

	/** プロトコルカテゴリ **/
	protected String protocolCategory = null;

	/** プロトコルカテゴリタイトル **/
	protected String protocolCategoryTitle = null;

	/** サービス開始モード **/
	protected String serviceStartMode = null;

	/** 送信デバイス構成コード **/
	protected String deviceConfigUCd = null;

	/** 送信デバイス値コード **/
	protected String deviceValueUCd = null;

	/** デバイス構成名 **/
	protected String deviceConfigName = null;

	/** デバイス値名 **/
	protected String deviceValueName = null;

	/** デバイスメーカ略称 **/
	protected String deviceMakerTitle = null;

	/** デバイスメーカ名 **/
	protected String deviceMakerName = null;

	/** フォワーディングステータス **/
	protected EnumForwardProcessExecuteStatus status = EnumForwardProcessExecuteStatus.STATUS_NONE;

	/** ステータス詳細 **/
	protected EnumForwardProcessDetailStatus detailStatus = EnumForwardProcessDetailStatus.STATUS_NONE;

	/** ステータスコード **/
	protected String statusCode = null;

	/** ステータスメッセージ **/
	protected String statusMessage = null;

	/** 切断回数 **/
	protected String disconnectCnt = null;

	/** アクセス時間JSON **/
	protected String accessTimeJson = null;

	/** 接続時間 **/
	protected String connectTime = null;

	/** エラー件数 **/
	protected String errorCount = null;

	/** エラーコード **/
	protected String errorCd = null;

	/** 最終アクセス時間 **/
	protected String lastAccessTime = null;

	/** アクセス件数 **/
	protected String accessCount = null;

	/** 設定との差異 **/
	protected boolean isDifference = false;

	/** XC WebSocketサービスフラグ **/
	protected boolean isXCService = false;

	/** XC WebSocket通知エラーフラグ **/
	protected boolean isWebSocketError = false;

	/** 構成名重複エラー **/
	protected boolean isNameDuplicateError = false;

	/** ファイルエラー **/
	protected boolean isFileError = false;

	/** デバイス値表示名 **/
	protected String deviceValueViewName = null;

	/** 設定更新時刻 **/
	protected String configUpdateDate = null;

	/** プラグインエラー **/
	protected boolean isPluginError = false;

	/** デバイスプラグインエラー **/
	protected boolean isDevicePluginError = false;

	/** フィールド設定エラーフラグ **/
	protected boolean isFieldSettingError = false;

	// -----------------------------------------------------
	// コンストラクタ [ForwardBean]
	public ForwardBean()
	{
	}

	// -----------------------------------------------------
	// コンストラクタ [ForwardBean]
	/**
	 * @param config フォワーディング設定情報
	 */
	public ForwardBean (ForwardConfig config)
	{
		// Delegates with isFileError false, so a bean built from a config alone never reports a
		// file error.
		this(config, false);
	}

	// -----------------------------------------------------
	// コンストラクタ [ForwardBean]
	/**
	 * @param config フォワーディング設定情報
	 * @param isFileError ファイルエラー
	 */
	public ForwardBean (ForwardConfig config, boolean isFileError)
	{
		// The model manager supplies plugin metadata and the process manager supplies the live
		// status read near the end. Both are read once, so the bean reflects the moment of
		// construction and does not follow later changes.
		ForwardModelManager modelMng = ForwardModelManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();

		// A null result means no plugin data exists for this protocol code. It drives the
		// isPluginError branch below and, through the URL lookup, the URL fallback.
		ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());

		this.isFileError = isFileError;

		// 各種情報
		configUCd = config.getConfigUCd();
		title = config.getConfigName();
		// Uses the pattern yy/MM/dd HH:mm. getConfigUpdateDate(String) parses with the same
		// pattern, so the two must change together.
		configUpdateDate = config.getConfigLastModified("yy/MM/dd HH:mm");
		protocolCd = config.getProtocolCd();

		if ( protocolData != null )
		{
			// プラグイン
			isPluginError = false;
			protocolCategory = protocolData.getProtocolCategory();
			protocolCategoryTitle = protocolData.getProtocolCategoryTitle();
			protocolName = protocolData.getProtocolName();
		}
		else
		{
			isPluginError = true;
			// Each name falls back to the copy stored in the config, and to the fixed placeholder
			// label only when that copy is null too.
			protocolCategory = (config.getProtocolCategory() == null) ? "プラグイン削除" : config.getProtocolCategory();
			protocolCategoryTitle = (config.getProtocolCategoryTitle() == null) ? "プラグイン削除" : config.getProtocolCategoryTitle();
			protocolName = (config.getProtocolName() == null) ? "プラグイン削除" : config.getProtocolName();
		}

		statusMessage = "";

		// サービス開始モード
		serviceStartMode = config.getStrConfig("serviceStartType");

		// 送信デバイスコンフィグ
		deviceConfigUCd = config.getDeviceConfigUCd();
		deviceValueUCd = config.getDeviceValueUCd();


		// Device lookup runs only when a device config code is non-empty. A null or empty code
		// leaves the device name fields null and isFieldSettingError false.
		try
		{
			// 送信デバイスコンフィグ エラーチェック
			if ( deviceConfigUCd != null && deviceConfigUCd.length() != 0)
			{
				DeviceManager devMng = DeviceManager.getInstance();

				DeviceConfig deviceConfig = devMng.readDeviceConfig( deviceConfigUCd );
				deviceConfigName = deviceConfig.getConfigName();
				// Whatever getDeviceValueConfig returns is dereferenced directly, so a null result
				// throws here and the catch below handles it.
				DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(deviceValueUCd);
				deviceValueName = vConfig.getValueName();		// デバイス値名
				deviceValueViewName = devMng.getDeviceValueViewName(deviceConfigUCd, deviceValueUCd);

				ModelManager deviceModelMng = ModelManager.getInstance();
				ModelManager.DeviceData deviceData = deviceModelMng.getDeviceData(deviceConfig.getModelCd());

				// Maker names are optional: an unknown model code leaves them null without
				// flagging any error.
				if ( deviceData != null )
				{
					deviceMakerTitle = deviceData.getMakerTitle();
					deviceMakerName = deviceData.getMakerName();
				}

				// フィールド設定エラーチェック
				isFieldSettingError =  ForwardManager.getInstance().isFieldSettingIllegal(config);
			}
		}
		catch(Exception ex)
		{
			// Any exception while resolving device data is reported as a field setting error.
			// Fields assigned before the throw keep their values and the rest stay null.
			ex.printStackTrace();
			isFieldSettingError = true;
		}

		// 接続先URL
		try
		{
			// When protocolData is null this call throws NullPointerException, which the catch
			// absorbs, leaving url null for the fallback below.
			String className = protocolData.getProcessClass();
			Class<?> classObject = Class.forName(className);
			// Needs the plugin class to have an accessible no-argument constructor. A fresh
			// instance is created per bean only to ask it for the URL.
			Object object = classObject.getDeclaredConstructor().newInstance();

	    	// An instance that is not an AbstractForwardProtocol is ignored and url stays null.
	    	if ( object instanceof AbstractForwardProtocol )
	    	{
	    		AbstractForwardProtocol proto = (AbstractForwardProtocol)object;
	    		url = proto.getUrl(config);
	    	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Order of preference: the URL computed by the plugin, then the URL saved in the config,
		// then the placeholder label.
		if ( url==null ) url = (config.getUrl() == null) ? "プラグイン削除" : config.getUrl();

		// XCWebSocketサービスフラグ
    	if( "xc_message_service".equals( config.getProtocolCd() ))
    	{
    		isXCService = true;
    	}

		// ステータス
		ForwardProcessStatus status =  frdProcMng.getStatus(config.getConfigUCd());
		// These defaults describe a stopped process: status NONE, code stop, and "---" for every
		// counter. They remain when the process manager has no status for this config code.
		this.status = EnumForwardProcessExecuteStatus.STATUS_NONE;
		this.detailStatus = EnumForwardProcessDetailStatus.STATUS_NONE;
		statusCode = "stop";

		this.connectTime = "---";
		disconnectCnt = "---";
		statusMessage = "---";
		lastAccessTime = "---";
		errorCount = "---";
		accessCount = "---";
		isWebSocketError = false;

		if ( status != null )
		{
			// 設定との差異を確認
			isDifference = !status.isEqualValue(config);
			// Runtime times carry seconds, unlike the minute-level pattern used for
			// configUpdateDate.
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

			// Any existing status counts as running. The connect and error checks below only
			// refine or override this.
			statusCode = "run";
			this.status = EnumForwardProcessExecuteStatus.STATUS_EXECUTE;
			this.detailStatus = EnumForwardProcessDetailStatus.STATUS_START;

			// 接続時間
			if ( status.isConnect() )
			{
				this.detailStatus = EnumForwardProcessDetailStatus.STATUS_CONNECT;
				// Elapsed milliseconds are shown as hours rounded to two decimals. For example,
				// 5,400,000 ms gives round(150)/100.0 = 1.5, displayed as "1.5 H" because the
				// double drops trailing zeros; 1,000,000 ms gives 27.78, rounded to 28, displayed
				// as "0.28 H".
				long connectTime = (System.currentTimeMillis() - status.getConnectStartTime());		// 接続時間
				// 時間単位で小数第2位まで表示
				this.connectTime = (Math.round( connectTime/1000.0/3600.0*100) / 100.0) + " H";

				// lastAccessTime is filled only while connected; a running but disconnected
				// process keeps "---".
				Date lastAccessDate = new Date(status.getLastAccessTime());
				lastAccessTime = sdf.format(lastAccessDate);

				// XC通知サービスと接続中の場合
				if( isXCService )
				{
					// WebSocketエラー
					Boolean disableNotify = (Boolean)status.getExtMap("disableNotify");

					// The null check guards the unboxing. Only an explicit true in the extension
					// map marks the WebSocket notify error.
					if ( disableNotify != null && disableNotify )
					{
						isWebSocketError = true;
					}
				}
			}

	    	// XCサービスの場合
	    	if( isXCService )
	    	{
	    		// 重複エラーの場合
	    		Boolean duplicateError = (Boolean)status.getExtMap("duplicateError");

	    		// Unlike the notify flag, the duplicate-name flag is checked for XC services
	    		// whether or not they are connected.
	    		if ( duplicateError != null && duplicateError )
	    		{
	    			isNameDuplicateError = true;
	    		}
	    	}

			// 接続エラー
			if ( status.isError() )
			{
				// Connection error and data error are checked in sequence. When both are true the
				// data check runs last, so STATUS_CONNECT_DATA_ERROR wins, while errorCd gets the
				// same value either way.
				statusCode = "err";
				this.status = EnumForwardProcessExecuteStatus.STATUS_ERROR;
				this.detailStatus = EnumForwardProcessDetailStatus.STATUS_CONNECT_ERROR;
				errorCd = status.getErrorCd();
			}

			// 値エラー
			if ( status.getError() )
			{
				statusCode = "err";
				this.status = EnumForwardProcessExecuteStatus.STATUS_ERROR;
				this.detailStatus = EnumForwardProcessDetailStatus.STATUS_CONNECT_DATA_ERROR;
				this.errorCd = status.getErrorCd();
			}

			Map<String, Object> map = status.getAccessTimes();
			// accessTimeJson is set only on this path and stays null when there is no status.
			String json = JsonUtils.toJson(map);

			accessTimeJson = StringUtil.toScriptString( json );

			disconnectCnt = status.getDisconnectCount() + "";

			// 最終エラーを確認
			ForwardProtocolException ex = status.getLastProtocolException();

			// The message is RUN only when neither error flag is set. With an error it takes the
			// last protocol exception's message, and it stays "---" when no exception is recorded.
			if ( !status.getError() && !status.isError() )
			{
				statusMessage = "RUN";
			}
			else
			{
				if ( ex != null )
				{
					statusMessage = ex.getMessage();
				}
			}

			// The counters are converted to text by concatenation, so their getters return display
			// strings rather than numbers.
			errorCount = status.getErrorCount() + "";
			accessCount = status.getAccessCount() + "";
		}
	}

	// -----------------------------------------------------
	/**
	 * フォワーディング構成コードを取得
	 * @return フォワーディング構成コード
	 */
	public String getConfigUCd()
	{
		return this.configUCd;
	}

	// -----------------------------------------------------
	/**
	 * フォワーディング名を取得
	 * @return フォワーディング名
	 */
	public String getTitle()
	{
		return this.title;
	}

	// -----------------------------------------------------
	/**
	 * 接続先URLを取得
	 * @return 接続先URL
	 */
	public String getUrl()
	{
		return this.url;
	}

	// -----------------------------------------------------
	/**
	 * プロトコルコードを取得
	 * @return プロトコルコード
	 */
	public String getProtocolCd()
	{
		return this.protocolCd;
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
	 * サービス開始モードを取得
	 * @return サービス開始モード
	 */
	public String getServiceStartMode()
	{
		return this.serviceStartMode;
	}

	// -----------------------------------------------------
	/**
	 * フォワーディングステータスを取得
	 * @return フォワーディングステータス
	 */
	public EnumForwardProcessExecuteStatus getStatus()
	{
		return this.status;
	}

	// -----------------------------------------------------
	/**
	 * フォワーディング詳細ステータスを取得
	 * @return フォワーディング詳細ステータス
	 */
	public EnumForwardProcessDetailStatus getDetailStatus()
	{
		return this.detailStatus;
	}

	// -----------------------------------------------------
	/**
	 * ステータスコードを取得
	 * @return ステータスコード
	 */
	public String getStatusCode()
	{
		// One of stop, run or err, as decided in the constructor.
		return statusCode;
	}

	// -----------------------------------------------------
	/**
	 * ステータスメッセージを取得
	 * @return ステータスメッセージ
	 */
	public String getStatusMessage()
	{
		// Holds RUN, an exception message (which may itself be null), or "---".
		return statusMessage;
	}

	// -----------------------------------------------------
	/**
	 * 接続時間を取得
	 * @return 接続時間
	 */
	public String getConnectTime()
	{
		// Hours with an " H" suffix, or "---" when the process is not connected or has no status.
		return connectTime;
	}

	// -----------------------------------------------------
	/**
	 * 切断回数を取得
	 * @return 切断回数
	 */
	public String getDisconnectCnt()
	{
		return disconnectCnt;
	}

	// -----------------------------------------------------
	/**
	 * アクセス時間JSONを取得
	 * @return アクセス時間JSON
	 */
	public String getAccessTimeJson()
	{
		// Null when the process manager had no status for this config.
		return accessTimeJson;
	}

	// -----------------------------------------------------
	/**
	 * エラー件数を取得
	 * @return エラー件数
	 */
	public String getErrorCount()
	{
		return errorCount;
	}

	// -----------------------------------------------------
	/**
	 * 最終アクセス時間を取得
	 * @return 最終アクセス時間
	 */
	public String getLastAccessTime()
	{
		return lastAccessTime;
	}

	// -----------------------------------------------------
	/**
	 * アクセス件数を取得
	 * @return アクセス件数
	 */
	public String getAccessCount()
	{
		return accessCount;
	}

	// -----------------------------------------------------
	/**
	 * 設定との差異を取得
	 * @return 設定との差異
	 */
	public boolean isDifference()
	{
		// False whenever there is no status, since the comparison runs only for a live process.
		return isDifference;
	}

	// -----------------------------------------------------
	/**
	 * ファイルエラーを取得
	 * @return ファイルエラー
	 */
	public boolean isFileError()
	{
		return this.isFileError;
	}

	// -----------------------------------------------------
	/**
	 * XCServiceを取得
	 * @return XCService
	 */
	public boolean isXCService()
	{
		return this.isXCService;
	}

	// -----------------------------------------------------
	/**
	 * isWebSocketErrorを取得
	 * @return isWebSocketError
	 */
	public boolean isWebSocketError()
	{
		return this.isWebSocketError;
	}

	// -----------------------------------------------------
	/**
	 * isNameDuplicateErrorを取得
	 * @return isNameDuplicateError
	 */
	public boolean isNameDuplicateError()
	{
		return this.isNameDuplicateError;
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
	 * 送信デバイス値コードを取得
	 * @return 送信デバイス値コード
	 */
	public String getDeviceValueUCd()
	{
		return this.deviceValueUCd;
	}

	// -----------------------------------------------------
	/**
	 * デバイス構成名を取得
	 * @return デバイス構成名
	 */
	public String getDeviceConfigName()
	{
		return this.deviceConfigName;
	}

	// -----------------------------------------------------
	/**
	 * デバイス値名を取得
	 * @return デバイス値名
	 */
	public String getDeviceValueName()
	{
		return this.deviceValueName;
	}

	// -----------------------------------------------------
	/**
	 * デバイス値表示名を取得
	 * @return デバイス値表示名
	 */
	public String getDeviceValueViewName()
	{
		return this.deviceValueViewName;
	}

	// -----------------------------------------------------
	/**
	 * エラーコードを取得
	 * @return エラーコード
	 */
	public String getErrorCd()
	{
		// Null unless one of the status error flags was set.
		return this.errorCd;
	}


	// -----------------------------------------------------
	/**
	 * プロトコルカテゴリを取得
	 * @return プロトコルカテゴリ
	 */
	public String getProtocolCategory()
	{
		return this.protocolCategory;
	}

	// -----------------------------------------------------
	/**
	 * プロトコルカテゴリタイトルを取得
	 * @return プロトコルカテゴリタイトル
	 */
	public String getProtocolCategoryTitle()
	{
		return this.protocolCategoryTitle;
	}

	// -----------------------------------------------------
	/**
	 * デバイスメーカ略称を取得
	 * @return デバイスメーカ略称
	 */
	public String getDeviceMakerTitle()
	{
		return this.deviceMakerTitle;
	}

	// -----------------------------------------------------
	/**
	 * デバイスメーカ名を取得
	 * @return デバイスメーカ名
	 */
	public String getDeviceMakerName()
	{
		return this.deviceMakerName;
	}

	// -----------------------------------------------------
	/**
	 * 設定更新時刻を取得
	 * @return 設定更新時刻
	 */
	public String getConfigUpdateDate()
	{
		return this.configUpdateDate;
	}

	// -----------------------------------------------------
	/**
	 * 設定更新時刻を指定フォーマットで取得
	 * @param format 出力フォーマット
	 * @return 設定更新時刻
	 */
	public String getConfigUpdateDate(String format)
	{
		try
		{
			// Round trip: parse with the constructor's pattern, then format with the caller's
			// pattern. Any failure, such as an invalid pattern or an unparseable stored value,
			// returns the stored text unchanged; a null stored value yields null.
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
			Date d = sdf.parse(this.configUpdateDate);
			sdf = new SimpleDateFormat(format);
			return sdf.format(d);
		}
		catch(Exception e)
		{
			return this.configUpdateDate;
		}
	}

	// -----------------------------------------------------
	/**
	 * プラグインエラーを取得
	 * @return プラグインエラー
	 */
	public boolean isPluginError()
	{
		return this.isPluginError;
	}

	// -----------------------------------------------------
	/**
	 * デバイスプラグインエラーを取得
	 * @return デバイスプラグインエラー
	 */
	public boolean isDevicePluginError()
	{
		return this.isDevicePluginError;
	}

	// -----------------------------------------------------
	/**
	 * フィールド設定エラーを取得
	 * @return フィールド設定エラー
	 */
	public boolean isFieldSettingError()
	{
		return this.isFieldSettingError;
	}


	// -----------------------------------------------------
	/**
	 * XCServiceの設定
	 */
	public void setXCService( boolean isXCService )
	{
		// The only mutator. It overrides the flag derived from the protocol code but does not
		// recompute isWebSocketError or isNameDuplicateError, which were computed from that flag
		// during construction.
		this.isXCService = isXCService;
	}
}
