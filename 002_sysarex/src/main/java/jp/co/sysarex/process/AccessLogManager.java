package jp.co.sysarex.process;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.sysarex.apl.common.utils.Syslog;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;

/**
 * アクセスログ管理クラス
 */
public class AccessLogManager {

	/**
	 * アクセスログマネージャクラスのインスタンス
	 */
	private static AccessLogManager instance = new AccessLogManager();
	
	/**
	 * アクセスログレコード
	 */
	public static class AccessLogRecord implements Serializable{
		/**
		 * Changing this value makes records serialized earlier unreadable.
		 */
		private static final long serialVersionUID = -2726284855204656864L;
		
		/**
		 * アクセス日時
		 */
		private long accessTime = 0;
		
		/**
		 * ログ種類
		 */
		private EnumLogEventType logType = null;
		
		/**
		 * ログ結果種類
		 */
		private EnumLogResultType resultType = null;
		
		/**
		 * デバイスコンフィグ
		 */
		private DeviceConfig deviceConfig = null;
		
		/**
		 * デバイス値コンフィグ
		 */
		private DeviceValueConfig deviceValueConfig = null;
		
		/**
		 * デバイスコマンド
		 */
		private ProtocolCommand deviceCmd = null;
		
		/**
		 * フォワードコンフィグ
		 */
		private ForwardConfig forwardConfig = null;
		
		/**
		 * フォワードデータコンフィグ
		 */
		private ForwardDataConfig dataConfig = null;
		
		/**
		 * フォワードコマンド
		 */
		private ForwardProtocolCommand forwardCmd = null;
		
		/**
		 * 結果値
		 */
		private Object resultValue = null;
		
		/**
		 * 例外
		 */
		private Throwable exception = null;
		
		/**
		 * コンフィグ名
		 */
		private String configName = null;
		
		/**
		 * 設定URL
		 */
		private String configUrl = null;
		
		/**
		 * 項目名
		 */
		private String valueName = null;
		
		/**
		 * デバイス名
		 */
		private String deviceName = null;
		
		/**
		 * メーカー名
		 */
		private String makerName = null;
		
		/**
		 * 型番
		 */
		private String modelName = null;
		
		
		/**
		 * プロトコル名
		 */
		private String protocolName = null;
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param message (obj) ログメッセージ
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				String message ) {
			
			// The access time is taken when the record is built, not when it is added to the
			// manager.
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			// With no config the record falls into the main-body branch of init, so the maker,
			// model and protocol names are fixed values.
			this.resultValue = message;
			
			// init reads the config fields, so it must run after they are assigned.
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param deviceConfig デバイスコンフィグ
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				DeviceConfig deviceConfig ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.deviceConfig = deviceConfig;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param deviceConfig デバイスコンフィグ
		 * @param cmd デバイスコマンド
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				DeviceConfig deviceConfig,
				ProtocolCommand cmd ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.deviceConfig = deviceConfig;
			this.deviceCmd = cmd;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param deviceConfig デバイスコンフィグ
		 * @param deviceValueConfig デバイス値コンフィグ
		 * @param resultValue 結果値
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				DeviceConfig deviceConfig,
				DeviceValueConfig deviceValueConfig,
				Object resultValue) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.deviceConfig = deviceConfig;
			this.deviceValueConfig = deviceValueConfig;
			this.resultValue = resultValue;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param deviceConfig デバイスコンフィグ
		 * @param ex 例外
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				DeviceConfig deviceConfig,
				Throwable ex ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.deviceConfig = deviceConfig;
			
			exception = ex;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param deviceConfig デバイスコンフィグ
		 * @param cmd デバイスコマンド
		 * @param ex 例外
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				DeviceConfig deviceConfig,
				ProtocolCommand cmd,
				Throwable ex ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.deviceConfig = deviceConfig;
			this.deviceCmd = cmd;
			this.exception = ex;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param deviceConfig デバイスコンフィグ
		 * @param deviceValueConfig デバイス値コンフィグ
		 * @param resultValue 結果値
		 * @param ex 例外
		 */	
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				DeviceConfig deviceConfig,
				DeviceValueConfig deviceValueConfig,
				Object resultValue,
				Throwable ex ) {
		
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.deviceConfig = deviceConfig;
			this.deviceValueConfig = deviceValueConfig;
			this.resultValue = resultValue;
			this.exception = ex;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param forwardConfig フォワードコンフィグ
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				ForwardConfig forwardConfig ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.forwardConfig = forwardConfig;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param forwardConfig フォワードコンフィグ
		 * @param cmd フォワードコマンド
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				ForwardConfig forwardConfig,
				ForwardProtocolCommand cmd ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.forwardConfig = forwardConfig;
			this.forwardCmd = cmd;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param forwardConfig フォワードコンフィグ
		 * @param dataConfig フォワードデータコンフィグ
		 * @param resultValue 結果値
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				ForwardConfig forwardConfig,
				ForwardDataConfig dataConfig,
				Object resultValue) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.forwardConfig = forwardConfig;
			this.dataConfig = dataConfig;
			this.resultValue = resultValue;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param forwardConfig フォワードコンフィグ
		 * @param ex 例外
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				ForwardConfig forwardConfig,
				Throwable ex ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.forwardConfig = forwardConfig;
			this.exception = ex;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param forwardConfig フォワードコンフィグ
		 * @param cmd フォワードコマンド
		 * @param ex 例外
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				ForwardConfig forwardConfig,
				ForwardProtocolCommand cmd,
				Throwable ex ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.forwardConfig = forwardConfig;
			this.forwardCmd = cmd;
			this.exception = ex;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param forwardConfig ForwardConfig
		 * @param dataConfig ForwardDataConfig
		 * @param resultValue 結果値
		 * @param ex 例外
		 */	
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				ForwardConfig forwardConfig,
				ForwardDataConfig dataConfig,
				Object resultValue,
				Exception ex ) {
		
			// Takes Exception rather than Throwable, unlike the device counterpart, so an Error
			// has to go through a shorter overload.
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.forwardConfig = forwardConfig;
			this.dataConfig = dataConfig;
			this.resultValue = resultValue;
			this.exception = ex;
			
			init();
		}
		
		/**
		 * AccessLogRecordクラスのコンストラクタ
		 * @param logType ログ種類
		 * @param eventType ログ結果種類
		 * @param forwardConfig フォワードコンフィグ
		 * @param resultValue 結果値
		 */
		public AccessLogRecord(
				EnumLogEventType logType,
				EnumLogResultType eventType,
				ForwardConfig forwardConfig,
				String resultValue ) {
			
			this.accessTime = System.currentTimeMillis();
			this.logType = logType;
			this.resultType = eventType;
			this.forwardConfig = forwardConfig;
			this.resultValue = resultValue;
			
			init();
		}
		
		
		/**
		 * 初期化
		 */
		private void init() {
			String configUCd = null;
			// Device data wins when both configs are set; each constructor sets only one of them.
			if( isDeviceLog() ) {
				//デバイス系ログ
				configUCd = deviceConfig.getConfigUCd();
				configName = deviceConfig.getConfigName();
				if( deviceValueConfig != null ) {
					valueName = deviceValueConfig.getValueName();
				}
				
				// An unknown model or protocol code leaves the maker, model or protocol name null
				// rather than failing.
				ModelManager modelMng = ModelManager.getInstance();
				ModelManager.DeviceData device = modelMng.getDeviceData( deviceConfig.getModelCd() );
				ModelManager.ProtocolData protocolData = modelMng.getProtocolData( deviceConfig.getProtocolCd() );
				if( device != null ) {
					makerName = device.getMakerName();
					modelName = device.getModelName();
				}
				if( protocolData != null ) {
					protocolName = protocolData.getProtocolName();
				}
				
			}else if( forwardConfig != null ){
				//フォワード系ログ
				configUCd = forwardConfig.getConfigUCd();
				configName = forwardConfig.getConfigName();
				if( dataConfig != null ) {
					valueName = dataConfig.getDataName();
				}
				
				ForwardModelManager modelMng = ForwardModelManager.getInstance();
				ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData( forwardConfig.getProtocolCd() );
				if( protocolData != null ) {
					// For forward logs the model name holds the protocol category, and the maker
					// name stays null.
					modelName = protocolData.getProtocolCategory();
					protocolName = protocolData.getProtocolName();
				}
				
			}else {
				//XC-Connect本体系ログ
				makerName = "SYSAREX";
				modelName = "XC-Connect";
				protocolName = "---";
			}
			
			configUrl = null;
			
			// The cache is static and shared by every record, so it is guarded by a static lock.
			// The lock is also held across the protocol getUrl and device-name calls, so building
			// records is serialized across all threads.
			synchronized( classMapLockObject ) {
				// One protocol instance is cached per configUCd and reused by later records of the
				// same configuration. For a record built from a message alone the key is null,
				// which HashMap accepts; nothing is ever stored under it, so such records get no
				// URL.
				Object object = classMap.get( configUCd );
				if( object == null ){
					try {
						String className = null;
						
						if( isDeviceLog() ) {
							ModelManager modelMng = ModelManager.getInstance();
							ModelManager.ProtocolData protocolData = modelMng.getProtocolData( deviceConfig.getProtocolCd() );
							// An unknown protocol code throws here. The catch below prints it,
							// nothing is cached, and the lookup is tried again on the next record
							// for this configuration.
							className = protocolData.getProcessClass();
							
						}else if( forwardConfig != null ){
							ForwardModelManager modelMng = ForwardModelManager.getInstance();
							ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData( forwardConfig.getProtocolCd() );
							className = protocolData.getProcessClass();
						}
						
						// Without a process class nothing is cached either, so every record for
						// this configuration repeats the lookup.
						if( className != null ) {
							Class<?> classObject = Class.forName( className );
							// The class needs a no-argument constructor reachable from here.
							// Otherwise the failure is printed and the record has no URL or device
							// name.
							object = classObject.getDeclaredConstructor().newInstance();
							classMap.put( configUCd, object );
						}
						
					} catch (Exception ex) {
						// A load failure never stops the record from being built; only the URL and
						// device name stay null.
						ex.printStackTrace();
					}
				}
				
				// instanceof is false for null, which covers message-only records and failed
				// loads.
				if( object instanceof AbstractProtocol ) {
					AbstractProtocol protocol = (AbstractProtocol)object;
					configUrl = protocol.getUrl( deviceConfig );
					if( deviceValueConfig != null ) {
						deviceName = protocol.getDevice( deviceValueConfig );
					}
					
				}else if( object instanceof AbstractForwardProtocol ) {
					AbstractForwardProtocol protocol = (AbstractForwardProtocol)object;
					configUrl = protocol.getUrl( forwardConfig );
					if( dataConfig != null ) {
						deviceName = protocol.getForwardDataTitle( dataConfig );
					}
				}
			}
		}
		
		/**
		 * アクセス日時を取得する
		 * @return アクセス日時
		 */
		public long getAccessTime() {
			return accessTime;
		}
		
		/**
		 * ログ種類を取得する
		 * @return ログ種類
		 */
		public EnumLogEventType getLogType() {
			return logType;
		}
		/**
		 * ログ結果種類を取得する
		 * @return ログ結果種類
		 */
		public EnumLogResultType getResultType() {
			return resultType;
		}
		
		/**
		 * デバイスコンフィグを取得する
		 * @return デバイスコンフィグ
		 */
		public DeviceConfig getDeviceConfig() {
			return deviceConfig;
		}
		
		/**
		 * デバイス値コンフィグを取得する
		 * @return デバイス値コンフィグ
		 */
		public DeviceValueConfig getDeviceValueConfig() {
			return deviceValueConfig;
		}
		
		/**
		 * デバイスコマンドを取得する
		 * @return デバイスコマンド
		 */
		public ProtocolCommand getDeviceCmd() {
			return deviceCmd;
		}
		
		/**
		 * フォワードコンフィグを取得する
		 * @return フォワードコンフィグ
		 */
		public ForwardConfig getServerConfig() {
			return forwardConfig;
		}
		
		/**
		 * フォワードデータコンフィグを取得する
		 * @return フォワードデータコンフィグ
		 */
		public ForwardDataConfig getTopicConfig() {
			return dataConfig;
		}
		
		/**
		 * フォワードコマンドを取得する
		 * @return フォワードコマンド
		 */
		public ForwardProtocolCommand getForwardCmd() {
			return forwardCmd;
		}
		
		/**
		 * 結果値を取得する
		 * @return 結果値
		 */
		public Object getResultValue() {
			return resultValue;
		}
		
		/**
		 * 例外を取得する
		 * @return 例外
		 */
		public Throwable getException() {
			return exception;
		}
		
		/**
		 * コンフィグ名を取得する
		 * @return コンフィグ名
		 */
		public String getConfigName() {
			return configName;
		}
		
		/**
		 * 設定URLを取得する
		 * @return 設定URL
		 */
		public String getConfigUrl() {
			return configUrl;
		}
		
		/**
		 * 項目名を取得する
		 * @return 項目名
		 */
		public String getValueName() {
			return valueName;
		}
		
		/**
		 * デバイス名を取得する
		 * @return デバイス名
		 */
		public String getDeviceName() {
			return deviceName;
		}
		
		/**
		 * メーカー名を取得する
		 * @return メーカー名
		 */
		public String getMakerName() {
			return makerName;
		}
		
		/**
		 * モデル名を取得する
		 * @return モデル名
		 */
		public String getModelName() {
			return modelName;
		}
		
		
		/**
		 * プロトコル名を取得する
		 * @return プロトコル名
		 */
		public String getProtocolName() {
			return protocolName;
		}
		
		/**
		 * デバイスログであるかどうか
		 * @return true：デバイスログ、false：フォワードログ
		 */
		public boolean isDeviceLog() {
			// A record built from a message alone answers false here and in isForwardLog.
			if( deviceConfig != null ) {
				return true;
			}
			return false;
		}
		
		/**
		 * フォワードログであるかどうか
		 * @return true：フォワードログ、false：デバイスログ
		 */
		public boolean isForwardLog() {
			if( forwardConfig != null ) {
				return true;
			}
			return false;
		}
		
		/**
		 * syslogへ送るログ文字列を取得する(ログ画面と同じ項目を空白区切りで並べる)
		 * @return ログ文字列
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append( new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSS" ).format( new Date( accessTime ) ) );
			sb.append( " " ).append( logType );
			sb.append( " " ).append( resultType );
			String[] items = { makerName, modelName, protocolName, configName, configUrl, valueName, deviceName };
			for( String item : items ) {
				if( item != null && item.length() != 0 ) {
					sb.append( " " ).append( item );
				}
			}
			// 付加情報はログ画面と同じ種類のみ(アクセスの結果値は送らない)
			if( (logType == EnumLogEventType.TYPE_DBM) ||
				(logType == EnumLogEventType.TYPE_TASK) ||
				(logType == EnumLogEventType.TYPE_XCWS) ||
				(logType == EnumLogEventType.TYPE_FILETRANS) ) {
				if( resultValue != null ) {
					sb.append( " " ).append( resultValue );
				}
			}
			if( exception != null ) {
				sb.append( " " ).append( exception.getMessage() );
			}
			return sb.toString();
		}
		
	}
	
	
	/**
	 * アクセスログを保持する配列
	 */
	private ArrayList<AccessLogRecord> accessLogArray = 
		new ArrayList<AccessLogRecord>();
	
	/**
	 * スレッド同期用Object
	 */
	private Object lockObject = new Object();
	
	/**
	 * スレッド同期用Object
	 */
	private static Object classMapLockObject = new Object();
	/**
	 * Keyed by configUCd. Entries are never removed in this class, so each protocol instance lives
	 * as long as the process.
	 */
	private static HashMap<String, Object> classMap = new HashMap<String, Object>();
	
	
	/**
	 * アクセスログマネージクラスのコンストラクタ
	 */
	private AccessLogManager() {
	}
	
	
	/**
	 * アクセスログマネージクラスのインスタンスを取得する
	 * @return アクセスログマネージクラスのインスタンス
	 */
	public static AccessLogManager getInstance() {
		// Created eagerly when the class loads, so every caller shares one log list.
		return instance;
	}
	
	/**
	 * ログを追加する
	 * @param log アクセスログレコード
	 */
	public void addLog( AccessLogRecord log ) {
		Syslog syslog = Syslog.getInstance();
		String message = null;
		
		// Adding and trimming happen under the lock, and sending to syslog happens after it. A
		// slow syslog therefore does not block other writers or getLogList.
		synchronized (lockObject) {
			accessLogArray.add( log );
			message = log.toString();
			// Keeps at most 10000 records. Adding the 10001st drops the oldest at index 0, which
			// shifts every remaining entry.
			if( accessLogArray.size() > 10000 ) {
				accessLogArray.remove( 0 );
			}
		}
		
		// An empty message is kept in memory but not sent.
		if( message != null && message.length() != 0 ) {
			// A syslog failure is ignored, and the record stays in the in-memory list.
			try {
				syslog.sendMessage( message );
			} catch (Exception e) {
				
			}
		}
	}
	
	
	/**
	 * ログリストを取得する
	 * @return ログリスト
	 */
	public AccessLogRecord[] getLogList() {
		AccessLogRecord[] resultList = new AccessLogRecord[0];
		
		synchronized (lockObject) {
			// Returns a copy of the list taken under the lock; the records themselves are shared,
			// not copied.
			resultList = 
				accessLogArray.toArray( new AccessLogRecord[0] );
		}
		
		return resultList;
	}
	
	
	//アクセスログの追加：各コンフィグ毎に
	
	/**
	 * アクセスログを追加する
	 * デバイス種類、コマンド
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param message メッセージ
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			String message ) {
		// The record, including the protocol lookup in init, is built in the caller's thread
		// before the log lock is taken. A literal null as the third argument matches several
		// overloads and needs a cast to compile.
		getInstance().addLog( new AccessLogRecord( logType, eventType, message ) );
	}
	
	/**
	 * アクセスログを追加する
	 * デバイス種類、コマンド
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param deviceConfig デバイス設定
	 */	
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			DeviceConfig deviceConfig ) {
		getInstance().addLog( new AccessLogRecord( logType, eventType, deviceConfig ) );
	}
	
	/**
	 * アクセスログを追加する
	 * デバイス種類、コマンド
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param deviceConfig デバイス設定
	 * @param cmd デバイスコマンド
	 */	
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			DeviceConfig deviceConfig,
			ProtocolCommand cmd ) {
		getInstance().addLog( new AccessLogRecord( logType, eventType, deviceConfig, cmd ) );
	}
	
	/**
	 * アクセスログを追加する
	 * デバイス種類、コマンド
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param deviceConfig デバイス設定
	 * @param deviceValueConfig デバイス値設定
	 * @param resultValue 結果値
	 */	
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			DeviceConfig deviceConfig,
			DeviceValueConfig deviceValueConfig,
			Object resultValue ) {
		getInstance().addLog( 
			new AccessLogRecord(
				logType, eventType, deviceConfig, deviceValueConfig, resultValue ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param deviceConfig デバイス設定
	 * @param ex 例外
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			DeviceConfig deviceConfig,
			Throwable ex ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, deviceConfig, ex ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param deviceConfig デバイス設定
	 * @param cmd デバイスコマンド
	 * @param ex 例外
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			DeviceConfig deviceConfig,
			ProtocolCommand cmd,
			Throwable ex ) {
		getInstance().addLog( 
				new AccessLogRecord( logType, eventType, deviceConfig, cmd, ex ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param deviceConfig デバイス設定
	 * @param deviceValueConfig デバイス値設定
	 * @param resultValue 結果値
	 * @param ex 例外
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			DeviceConfig deviceConfig,
			DeviceValueConfig deviceValueConfig,
			Object resultValue,
			Throwable ex ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, deviceConfig, deviceValueConfig, resultValue, ex ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param forwardConfig ForwardConfig
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			ForwardConfig forwardConfig ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, forwardConfig ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param forwardConfig ForwardConfig
	 * @param cmd ForwardProtocolCommand
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			ForwardConfig forwardConfig,
			ForwardProtocolCommand cmd ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, forwardConfig, cmd ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param forwardConfig ForwardConfig
	 * @param dataConfig ForwardDataConfig
	 * @param resultValue 結果値
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			ForwardConfig forwardConfig,
			ForwardDataConfig dataConfig,
			Object resultValue ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, forwardConfig, dataConfig, resultValue ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param forwardConfig ForwardConfig
	 * @param ex 例外
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			ForwardConfig forwardConfig,
			Throwable ex ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, forwardConfig, ex ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param forwardConfig ForwardConfig
	 * @param cmd ForwardProtocolCommand
	 * @param ex 例外
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			ForwardConfig forwardConfig,
			ForwardProtocolCommand cmd,
			Throwable ex ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, forwardConfig, cmd, ex ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param forwardConfig ForwardConfig
	 * @param dataConfig ForwardDataConfig
	 * @param resultValue 結果値
	 * @param ex 例外
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			ForwardConfig forwardConfig,
			ForwardDataConfig dataConfig,
			Object resultValue,
			Exception ex ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, forwardConfig, dataConfig, resultValue, ex ) );
	}
	
	/**
	 * アクセスログを追加する
	 * @param logType ログ種類
	 * @param eventType イベント種類
	 * @param forwardConfig ForwardConfig
	 * @param message メッセージ
	 */
	public static void addLog(
			EnumLogEventType logType,
			EnumLogResultType eventType,
			ForwardConfig forwardConfig,
			String message ) {
		getInstance().addLog(
				new AccessLogRecord( logType, eventType, forwardConfig, message ) );
	}
}
