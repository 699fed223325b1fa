/*
 * Builds the display data for one device configuration on the device list header. The constructor
 * gathers model and protocol metadata from ModelManager, the disk usage of the device's database
 * directory, a URL from a protocol class loaded by reflection, and live state from
 * DeviceProcessManager and XCDataCommandProcessor, and turns everything into display strings.
 * Status fields start at "stop" and "---" defaults. The running process's flags then overwrite
 * them in a fixed order, and a failed database command can finally mark them as an error. After
 * construction the fields are only read through getters, except the used-select-device list, which
 * also has a setter.
 */
package jp.co.sysarex.apl.common.cmd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.process.device.EnumDeviceProcessDetailStatus;
import jp.co.sysarex.process.device.EnumDeviceProcessExecuteStatus;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.util.StringUtil;

import org.apache.commons.io.FileUtils;

/**
 * デバイス一覧画面のヘッダー部情報入力Bean
 *
 */
public class DeviceHeaderBean extends FormBean{
	private static final long serialVersionUID = 4566163170050709558L;

	protected String configUCd = null;
	protected String url = null;
	protected String title = null;
	protected String makerTitle = null;
	protected String makerName = null;
	protected String modelCd = null;
	protected String modelName = null;
	protected String protocolCd = null;
	protected String protocolName = null;
	protected String serviceStartMode = null;

	/**
	 * Both enum fields stay STATUS_NONE when no process status is registered for the device.
	 */
	protected EnumDeviceProcessExecuteStatus status = EnumDeviceProcessExecuteStatus.STATUS_NONE;
	protected EnumDeviceProcessDetailStatus detailStatus = EnumDeviceProcessDetailStatus.STATUS_NONE;
	protected String statusCode = null;
	protected String statusMessage = null;
	protected String disconnectCnt = null;

	protected String accessTimeJson = null;
	protected String connectTime = null;
	protected String accessCount = null;
	protected String errorCount = null;
	protected String lastAccessTime = null;
	protected String totalDiskSize = null;

	protected boolean isFileError = false;
	protected boolean isDifference = false;
	protected String configUpdateDate = null;

	protected boolean isPluginError = false;

	/**
	 * The only field with a setter; no constructor fills it, so it is null until set.
	 */
	protected String[] usedSelectDeviceUCdList = null;

	/**
	 * Leaves every field at its declared default, so strings are null and both statuses are
	 * STATUS_NONE.
	 */
	public DeviceHeaderBean() {
	}

	/**
	 * コンストラクタ
	 *
	 * @param config デバイス情報
	 */
	public DeviceHeaderBean(DeviceConfig config){
		// Same as the two-argument constructor with the file error flag false.
		this(config, false);
	}

	/**
	 * コンストラクタ(ファイル系エラーにあるデータ用）
	 *
	 * @param config デバイス情報
	 * @param isFileError ファイル系エラーフラグ
	 */
	public DeviceHeaderBean(DeviceConfig config, boolean isFileError){
		XCAppManager.getInstance();
		DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		XCDataCommandProcessor prcs = XCDataCommandProcessor.getInstance();
		ModelManager modelMng = ModelManager.getInstance();
		// Either lookup may return null when the model or protocol is unknown; a null device data
		// marks a plugin error and falls back to the values stored in the config, with "プラグイン削除"
		// as the placeholder when those are null too.
		ModelManager.DeviceData deviceData = modelMng.getDeviceData(config.getModelCd());
		ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());

		//基本情報設定
		configUCd = config.getConfigUCd();
		this.isFileError = isFileError;
		title = config.getConfigName();
		if ( deviceData != null ) {
			isPluginError = false;
			makerTitle = deviceData.getMakerTitle();
			makerName = deviceData.getMakerName();
			modelName = deviceData.getModelName();
			modelCd = deviceData.getModelCd();
		}else {
			isPluginError = true;
			makerTitle = config.getMakerTitle() == null?"プラグイン削除":config.getMakerTitle();
			makerName = config.getMakerName() == null?"プラグイン削除":config.getMakerName();
			modelName = config.getModelName() == null?"プラグイン削除":config.getModelName();
			modelCd = config.getModelCd();
		}
		// Stored as "yy/MM/dd HH:mm"; getConfigUpdateDate(String) parses exactly this pattern
		// back.
		configUpdateDate = config.getConfigLastModified("yy/MM/dd HH:mm");

		//配下のファイル情報取得
		try {
			File dbPath = XCDatabaseFileSystem.getDBRootPath(configUCd);
			if ( dbPath.exists() ) {
				// Picks the largest unit the size reaches and shows two decimals, e.g. 1,572,864
				// bytes is at least 1 MB and gives "1.50 MB", while 512 gives "512 B"; a missing
				// directory or any exception leaves totalDiskSize null.
				long size = FileUtils.sizeOfDirectory(dbPath);
				long szGB = 1024 * 1024 * 1024L;
				long szMB = 1024 * 1024L;
				long szKB = 1024L;
				if ( size >= szGB ) {
					totalDiskSize = String.format("%.2f", (((double)size)/szGB)) + " GB";
				} else if ( size >= szMB ) {
					totalDiskSize = String.format("%.2f", (((double)size)/szMB)) + " MB";
				} else if ( size >= szKB ) {
					totalDiskSize = String.format("%.2f", (((double)size)/szKB)) + " KB";
				} else {
					totalDiskSize = "" + size + " B";
				}
			}
		} catch (Exception e) {
		}

		// If protocolData is null the NullPointerException is caught here and url stays null; a
		// class that cannot be loaded, built through its no-argument constructor or cast also
		// leaves url null.
		try {
			String className = protocolData.getProcessClass();
			Class<?> classObject = Class.forName(className);
			Object object = classObject.getDeclaredConstructor().newInstance();
			if ( object instanceof AbstractProtocol) {
				AbstractProtocol proto = (AbstractProtocol)object;
				url = proto.getUrl(config);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A null url from the protocol falls back to the config URL or the placeholder.
		if ( url == null ) {
			url = config.getUrl()==null?"プラグイン削除":config.getUrl();
		}

		if ( protocolData != null ) {
			protocolName = protocolData.getProtocolName();
			protocolCd = protocolData.getProtocolCd();
		}else {
			protocolName = config.getProtocolName()==null?"プラグイン削除":config.getProtocolName();
			protocolCd = config.getProtocolCd();
		}

		statusMessage = "";
		// Read from the string config key "serviceStartType" and may be null.
		serviceStartMode = config.getStrConfig("serviceStartType");

		//ステータス系データ設定
		DeviceProcessStatus status = devProcMng.getStatus(config.getConfigUCd());
		// The local DeviceProcessStatus named status shadows the enum field, so the field is
		// written as this.status; these defaults remain when no process is running.
		this.status = EnumDeviceProcessExecuteStatus.STATUS_NONE;
		this.detailStatus = EnumDeviceProcessDetailStatus.STATUS_NONE;
		this.statusCode = "stop";
		this.connectTime = "---";
		this.disconnectCnt = "---";
		statusMessage = "---";
		this.lastAccessTime = "---";
		this.errorCount = "---";
		this.accessCount = "---";

		//サービスステータス設定
		if ( status != null ) {
			//入力データと現在動作しているプロセスのデータに差異が出たかどうか
			isDifference = !status.isEqualValue(config);

			//ステータスコード設定
			this.statusCode = "run";
			// A registered process starts as run/EXECUTE/START; the connect, connect error and
			// data error checks below run in that order and each overrides the previous one, so a
			// status that is both connected and getError() ends as
			// err/ERROR/STATUS_CONNECT_DATA_ERROR.
			this.status = EnumDeviceProcessExecuteStatus.STATUS_EXECUTE;
			this.detailStatus = EnumDeviceProcessDetailStatus.STATUS_START;

			//接続時ステータスコード処理
			if ( status.isConnect() ) {
				this.statusCode = "run";
				this.status = EnumDeviceProcessExecuteStatus.STATUS_EXECUTE;
				this.detailStatus = EnumDeviceProcessDetailStatus.STATUS_CONNECT;
			}

			//接続時エラーステータスコード処理
			if ( status.isError() ) {
				this.statusCode = "err";
				this.status = EnumDeviceProcessExecuteStatus.STATUS_ERROR;
				this.detailStatus = EnumDeviceProcessDetailStatus.STATUS_CONNECT_ERROR;
			}
			//データ取得エラーステータスコード処理
			if ( status.getError() ) {
				this.statusCode = "err";
				this.status = EnumDeviceProcessExecuteStatus.STATUS_ERROR;
				this.detailStatus = EnumDeviceProcessDetailStatus.STATUS_CONNECT_DATA_ERROR;
			}

			//アクセス情報を取得
			Map<String, Object> map = status.getAccessTimes();
			String json = JsonUtils.toJson(map);
			// The access times map becomes JSON and is then escaped through toScriptString.
			this.accessTimeJson = StringUtil.toScriptString(json);
			if ( status.getConnectStartTime() != 0 ) {
				long connectTime = System.currentTimeMillis() - status.getConnectStartTime();
				// Elapsed milliseconds become hours rounded to two decimals, e.g. 5,400,000 ms is
				// 1.5 h, times 100 is 150, Math.round gives 150, and dividing by 100.0 shows "1.5
				// H"; a start time of 0 keeps "---".
				this.connectTime = "" + Math.round((double)connectTime/1000/3600*100)/100.0 + " H";
			}
			this.disconnectCnt = "" + status.getDisconnectCount();

			//詳細なステータスメッセージ記載時の処理(ステータスメッセージ・エラー件数・最終アクセス時間を設定）
			ProtocolException ex = status.getLastProtocolException();
			//ステータスメッセージの設定
			if ( ! status.getError() && ! status.isError() ) {
				// "RUN" needs both error flags false; otherwise the last protocol exception's
				// message is used, and without one the message stays "---".
				statusMessage = "RUN";
			} else if (ex!=null) {
				statusMessage = ex.getMessage();
			}

			SimpleDateFormat sdf = new SimpleDateFormat(("yy/MM/dd HH:mm:ss"));
			//最終アクセス日付
			if ( status.getLastAccessTime() != 0 ) {
				Date lastAccessDate = new Date(status.getLastAccessTime());
				this.lastAccessTime = sdf.format(lastAccessDate);
			}
			//アクセス件数
			this.accessCount = "" + status.getAccessCount();
			//エラー件数
			this.errorCount = "" + status.getErrorCount();
		}

		//データベース蓄積エラーチェック
		for ( String valueUCd : config.getDeviceValueMap().keySet() ) {
			// Only the first value whose database command status reports an error is used, because
			// of the break below; the local process status is checked separately from the enum
			// field.
			XCDataCommandProcessor.CommandTaskStatus dbmStatus = prcs.getStatus(configUCd, valueUCd);
			if ( dbmStatus == null || ! dbmStatus.isError()) continue;
			if ( status != null &&  (status.getError() || status.isError()) ) {
				// The database message is appended when the process is itself in error and
				// replaces the message otherwise.
				statusMessage += dbmStatus.getErrorMessage();
			} else {
				statusMessage = dbmStatus.getErrorMessage();
			}
			statusCode = "err";
			// NONE becomes DBERROR and EXECUTE becomes ERROR; an existing ERROR and the detail
			// status are left unchanged.
			if ( this.status == EnumDeviceProcessExecuteStatus.STATUS_NONE ) {
				this.status = EnumDeviceProcessExecuteStatus.STATUS_DBERROR;
			}
			if ( this.status == EnumDeviceProcessExecuteStatus.STATUS_EXECUTE ) {
				this.status = EnumDeviceProcessExecuteStatus.STATUS_ERROR;
			}
			break;
		}
	}

	public String getConfigUCd() {
		return configUCd;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getMakerTitle() {
		return makerTitle;
	}

	public String getMakerName() {
		return makerName;
	}

	public String getModelCd() {
		return modelCd;
	}

	public String getModelName() {
		return modelName;
	}

	public String getProtocolCd() {
		return protocolCd;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public String getServiceStartMode() {
		return serviceStartMode;
	}

	public EnumDeviceProcessExecuteStatus getStatus() {
		return status;
	}

	public EnumDeviceProcessDetailStatus getDetailStatus() {
		return detailStatus;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getConnectTime() {
		return connectTime;
	}

	public String getDisconnectCnt() {
		return disconnectCnt;
	}

	public String getAccessTimeJson() {
		return accessTimeJson;
	}

	public String getAccessCount() {
		return accessCount;
	}

	public String getErrorCount() {
		return errorCount;
	}

	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public String getTotalDiskSize() {
		return totalDiskSize;
	}

	public boolean isFileError() {
		return isFileError;
	}

	public boolean isDifference() {
		return isDifference;
	}

	public String getConfigUpdateDate() {
		return configUpdateDate;
	}

	/**
	 * Parses the stored "yy/MM/dd HH:mm" text and reformats it, e.g. format "HH:mm" keeps only the
	 * time; a null stored value, unparseable text or an invalid pattern makes this return the
	 * stored string unchanged.
	 */
	public String getConfigUpdateDate(String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(("yy/MM/dd HH:mm"));
			Date d = sdf.parse(configUpdateDate);
			sdf = new SimpleDateFormat((format));
			return sdf.format(d);
		} catch (Exception e) {
			return configUpdateDate;
		}
	}

	public boolean isPluginError() {
		return isPluginError;
	}

	/**
	 * Returns the stored array reference itself, and the setter stores the caller's array
	 * directly.
	 */
	public String[] getUsedSelectDeviceUCdList() {
		return usedSelectDeviceUCdList;
	}

	public void setUsedSelectDeviceUCdList(String[] usedSelectDeviceUCdList) {
		this.usedSelectDeviceUCdList = usedSelectDeviceUCdList;
	}
}
