/*
 * Builds the display data for one data item of a device. It combines the item's settings, the size
 * of its database directory, the device address and data type from a protocol class loaded by
 * reflection, the live status and latest result from the device's process status, database write
 * errors, and the number of forward and tag configurations that point at the item. The latest
 * result is converted to plain maps and lists with Jackson and cut to ten records before it is
 * embedded as script-ready JSON. getDatabaseTotalDiskSize can also be called on its own, and
 * getCycleTimeText renders the run cycle from the timer or schedule fields.
 */
package jp.co.sysarex.apl.common.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagConfig;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.EnumDeviceProcessDetailStatus;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.util.StringUtil;

import org.apache.commons.io.FileUtils;

/**
 * デバイス一覧画面（項目別）のデータ情報入力Bean
 *
 */
public class DeviceValueBean extends FormBean{
	private static final long serialVersionUID = 4566163170050709558L;

	protected String configUCd = null;
	protected String valueUCd = null;
	protected String valueJson = null;
	protected String title = null;
	protected String device = null;
	/**
	 * "schedule" makes getCycleTimeText use cycleRunHour and cycleRunMinutes; any other value uses
	 * cycleTime in milliseconds.
	 */
	protected String taskCycleRunType = "timer";
	protected int cycleTime = 0;
	protected int cycleRunHour = 0;
	protected int cycleRunMinutes = 0;
	protected String comment = null;

	protected EnumDeviceProcessDetailStatus status = EnumDeviceProcessDetailStatus.STATUS_NONE;
	protected String statusMessage = null;
	protected String statusCode = null;
	protected String lastAccessTime = null;
	protected boolean isDifference = false;
	protected String totalDiskSize = null;
	protected boolean isDataConvert = false;

	/**
	 * True when the result had more than ten records and was cut.
	 */
	protected boolean isLimitData = false;

	protected EnumDataType dataType = EnumDataType.TYPE_NONE;

	/**
	 * Overwritten in the constructor by the "databaseType" config value, which may be null.
	 */
	protected String selectDatabaseType = "2";

	protected int totalForwardCount = 0;
	protected int totalTagCount = 0;
	protected String valueLastModified = null;

	/**
	 * コンストラクタ
	 *
	 * @param config デバイス情報
	 * @param vConfig デバイス設定情報
	 */
	public DeviceValueBean(DeviceConfig config, DeviceValueConfig vConfig){
		XCAppManager.getInstance();
		DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		ModelManager modelMng = ModelManager.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(("yy/MM/dd HH:mm:ss"));
		XCDataCommandProcessor prcs = XCDataCommandProcessor.getInstance();

		//基本情報設定
		configUCd = config.getConfigUCd();
		valueUCd = vConfig.getValueUCd();
		title = vConfig.getValueName();
		taskCycleRunType = vConfig.getTaskCycleRunType();
		cycleTime = vConfig.getCycleTime();
		cycleRunHour = vConfig.getCycleRunHour();
		cycleRunMinutes = vConfig.getCycleRunMinutes();
		comment = vConfig.getValueComment();
		// True only when "dataConvertJson" is set and non-empty.
		isDataConvert = vConfig.getStrConfig("dataConvertJson") != null && !"".equals(vConfig.getStrConfig("dataConvertJson"));

		valueLastModified = vConfig.getValueLastModified("yy/MM/dd HH:mm");
		selectDatabaseType = vConfig.getStrConfig("databaseType");
		totalDiskSize = getDatabaseTotalDiskSize(configUCd, valueUCd);

		ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());

		// A null protocolData, a missing class or a failed instantiation is caught here, leaving
		// device null and dataType TYPE_NONE; getDataType gets parameters built from an empty map.
		try {
			String className = protocolData.getProcessClass();
			Class<?> classObject = Class.forName(className);
			Object object = classObject.getDeclaredConstructor().newInstance();
			if ( object instanceof AbstractProtocol) {
				AbstractProtocol proto = (AbstractProtocol)object;
				device = proto.getDevice(vConfig);

				Map<String, Object> paramsMap = new HashMap<>();
				ProtocolReadParams protocolParams 
					= new ProtocolReadParams(paramsMap);
				dataType = proto.getDataType(vConfig, protocolParams);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//ステータス系データ設定
		DeviceProcessStatus status = devProcMng.getStatus(config.getConfigUCd());
		//DB書き込みエラーの確認
		XCDataCommandProcessor.CommandTaskStatus dbmStatus = prcs.getStatus(config.getConfigUCd(), valueUCd);

		// Defaults kept when no process status exists for the device.
		this.lastAccessTime = "---";
		statusMessage = "---";
		statusCode = "stop";
		//サービスステータス設定
		if ( status != null ) {
			//入力データと現在動作しているプロセスのデータに差異が出たかどうか
			isDifference = !status.isEqualValue(vConfig);

			//接続時ステータスコード処理
			if ( status.isConnect() ) {
				// Only a connected process sets a last access time, and only when that time is
				// non-zero.
				this.status = EnumDeviceProcessDetailStatus.STATUS_CONNECT;
				if ( status.getLastAccessTime() != 0 ) {
					Date lastAccessDate = new Date(status.getLastAccessTime());
					this.lastAccessTime = sdf.format(lastAccessDate);
				}
			}

			//接続時エラーステータスコード処理
			if ( status.isError() ) {
				// A connection error changes the code only while disconnected; when isError() and
				// isConnect() are both true, the code stays "stop" and the message "---".
				if (!status.isConnect()) {
					statusCode = "err";
					this.status = EnumDeviceProcessDetailStatus.STATUS_CONNECT_ERROR;
				}
			}else {
				statusMessage = "RUN";
				statusCode = "run";
				this.status = EnumDeviceProcessDetailStatus.STATUS_CONNECT;
			}

			//取得データを設定（レコードは先頭10件まで）
			valueJson = null;
			// Writing the result to JSON bytes and reading it back as Object turns any bean into
			// plain Map and List values, so "records" can be cut without touching the process's
			// own result.
			Object result = status.getResult(valueUCd);
			if ( result != null ) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					byte[] jsonBytes = mapper.writeValueAsBytes(result);
					result = mapper.readValue(jsonBytes, Object.class);

					isLimitData = false;
					if ( result instanceof Map ) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>)result;
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("records");
						// For example, 25 records keep the first 10 and set isLimitData; exactly
						// 10 records are left as they are. A "records" value that is not a list,
						// or any serialization failure, is swallowed and leaves valueJson null.
						if ( list != null && list.size() > 10 ) {
							isLimitData = true;
							ArrayList<Map<String, Object>> newArray = new ArrayList<Map<String, Object>>();
							for ( int i = 0 ; i < 10 ; i++ ) {	
								if ( list.size() > i ) {
									newArray.add(list.get(i));
								}
							}
							list.clear();
							map.put("records", newArray);
						}
					}
					String json = mapper.writeValueAsString(result);
					valueJson = StringUtil.toScriptString(json);
				} catch (Exception ex) {
				}
			}

			//データ取得エラーステータスコード処理
			if ( status.getError(valueUCd) ) {
                // A data error for this item overrides the earlier code and detail status, and
                // uses the item's last protocol exception message when one exists.
                statusCode = "err";
                this.status = EnumDeviceProcessDetailStatus.STATUS_CONNECT_DATA_ERROR;

                ProtocolException ex = status.getLastProtocolException(valueUCd);
                //ステータスメッセージの設定
                if ( ex!=null) {
                    statusMessage = ex.getMessage();
                }
			}
		}
		// A database write error is appended after a newline when the item also has a data error;
		// otherwise it replaces the message and sets STATUS_CONNECT_DATA_ERROR.
		if ( dbmStatus != null && dbmStatus.isError()) {
			statusCode = "err";
			if ( status != null && status.getError(valueUCd) ) {
				statusMessage += "\n" + dbmStatus.getErrorMessage();
			} else {
				statusMessage = dbmStatus.getErrorMessage();
				this.status = EnumDeviceProcessDetailStatus.STATUS_CONNECT_DATA_ERROR;
			}
		}
		ForwardManager frdMng = ForwardManager.getInstance();
		// Counts forward settings whose device and value IDs both match this item; the tag loop
		// below counts tags in the same way.
		for ( ForwardConfig forwardConfig : frdMng.getForwardConfigList() ) {
			if (configUCd.equals(forwardConfig.getDeviceConfigUCd())
					&& valueUCd.equals(forwardConfig.getDeviceValueUCd())) {
				totalForwardCount++;
			}
		}
		TagManager tagMng = TagManager.getInstance();
		for ( TagConfig tagConfig : tagMng.getTagConfigList() ) {
			if (configUCd.equals(tagConfig.getSelectDeviceUCd())
					&& valueUCd.equals(tagConfig.getSelectValueUCd())) {
				totalTagCount++;
			}
		}
	}

	/**
	 * データベースの合計データ容量を取得
	 * 
	 * @param configUCd 構成ＩＤ
	 * @param valueUCd 項目ＩＤ
	 * @return 合計容量
	 */
	public static String getDatabaseTotalDiskSize(String configUCd, String valueUCd) {

		//配下のファイル情報取得
		String totalDiskSize = null;
		// Uses the same 1024-based units as the header's disk size, e.g. 3,221,225,472 bytes gives
		// "3.00 GB"; a missing directory or any exception gives "0 Ｂ", so the result is never
		// null.
		try {
			File dbPath = XCDatabaseFileSystem.getDBPath(configUCd, valueUCd);
			if ( dbPath.exists() ) {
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
					totalDiskSize = "" + size + " Ｂ";
				}
			}else {
				totalDiskSize = "0 Ｂ";
			}
		} catch (Exception e) {
			totalDiskSize = "0 Ｂ";
		}
		return totalDiskSize;
	}

	public String getConfigUCd() {
		return configUCd;
	}

	public String getValueUCd() {
		return valueUCd;
	}

	public String getValueJson() {
		return valueJson;
	}

	public String getTitle() {
		return title;
	}

	public String getDevice() {
		return device;
	}

	public int getCycleTime() {
		return cycleTime;
	}

	public String getComment() {
		return comment;
	}

	public EnumDeviceProcessDetailStatus getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public boolean isDifference() {
		return isDifference;
	}

	public String getTotalDiskSize() {
		return totalDiskSize;
	}

	public boolean isDataConvert() {
		return isDataConvert;
	}

	public EnumDataType getDataType() {
		return dataType;
	}

	public String getSelectDatabaseType() {
		return selectDatabaseType;
	}

	public int getTotalForwardCount() {
		return totalForwardCount;
	}

	public int getTotalTagCount() {
		return totalTagCount;
	}

	public String getValueLastModified() {
		return valueLastModified;
	}

	public boolean isLimitData() {
		return isLimitData;
	}

	/**
	 * Schedule mode shows hour and minute; otherwise the largest unit cycleTime reaches is used
	 * with truncating integer division, e.g. 90,000 ms gives "1 分", 3,600,000 gives "1 時間" and 500
	 * gives "500 ミリ秒".
	 */
	public String getCycleTimeText() {
		if ( "schedule".equals(this.taskCycleRunType) ) {
			return cycleRunHour + " 時 " + cycleRunMinutes + " 分";
		} else  {
			long second = 1000;
			long minutes = 1000*60;
			long hour = 1000*60*60;
			if ( hour <= cycleTime ) {
				return cycleTime/hour + " 時間";
			} else if ( minutes <= cycleTime ) {
				return (cycleTime/minutes) + " 分";
			} else if ( second <= cycleTime ) {
				return cycleTime/second + " 秒";
			} else {
				return cycleTime + " ミリ秒";
			}
		}
	}
}
