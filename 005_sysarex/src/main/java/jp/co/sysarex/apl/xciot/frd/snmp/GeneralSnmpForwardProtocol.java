/*
 * SNMP forwarding protocol. It reads buffered record files for each data configuration, turns each
 * record into a set of OID values and pushes them to the device with SNMP set. reload stores the
 * configuration that connect, forward and the timing getters all read, so reload must come first.
 * connect builds the SnmpConfig used by forward and by the walk command. cacheMap holds the last
 * values sent per data configuration so that change-only forwarding can skip repeats; close clears
 * it.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;
import jp.co.sysarex.protocol.snmp.EnumSnmpAuthType;
import jp.co.sysarex.protocol.snmp.EnumSnmpEncryptType;
import jp.co.sysarex.protocol.snmp.EnumSnmpSecurityType;
import jp.co.sysarex.protocol.snmp.EnumSnmpVersion;
import jp.co.sysarex.protocol.snmp.SnmpConfig;
import jp.co.sysarex.protocol.snmp.SnmpProtocol;
import jp.co.sysarex.protocol.snmp.SnmpValues;

/**
 * SNMPプロトコルクラス
 */
public class GeneralSnmpForwardProtocol extends AbstractForwardProtocol {

	/** 設定 */
	private ForwardConfig forwardConfig = null;

	/** プロトコル設定 */
	protected SnmpConfig config = null;

	/** 接続確認フラグ */
	private boolean isConnect = false;

	/** キャッシュMap */
	private Map<String, SnmpValues> cacheMap = new HashMap<String, SnmpValues>();

	
	/**
	 * 接続URL
	 * 
	 * @param forwardConfig
	 * @return 連携用に評価したURL
	 */
	public String getUrl(ForwardConfig forwardConfig) {
		String brokerUrl = forwardConfig.getStrConfig("hostName");
		return brokerUrl;
	}

	/**
	 * Joins dataName0 to dataName(dataNum-1) with ", ": with dataNum 2 and names temp and hum the
	 * result is "temp, hum"; with dataNum 0 it is an empty string.
	 */
	public String getForwardDataTitle(ForwardDataConfig dataConfig){
		String names = "";
		int dataNum = dataConfig.getIntConfig("dataNum");
		for(int i = 0; i < dataNum; i++){
			String dataName = dataConfig.getStrConfig("dataName" + i);
			if(i != 0){
				names += ", ";
			}
			names += dataName;
		}
		return names;
	}

	/**
	 * 接続リトライインターバルタイム（ミリ秒）取得
	 * @return
	 */
	public int getConnectRetryTm() {
		// 3000で初期化
		Integer connectWaitTimeout = forwardConfig.getIntConfig("connectRetryTm");
		// Missing or too-small values are raised to 3000: a setting of 1000 gives 3000, while 5000
		// is returned unchanged.
		if(connectWaitTimeout == null || connectWaitTimeout < 3000){
			connectWaitTimeout = 3000;
		}
		return connectWaitTimeout;
	}

	/**
	 * 送信間隔タイム（ミリ秒）取得
	 * @return
	 */
	public int getCycleTm() {
		// The starting value caps the result at 1000. Each data configuration can lower it to half
		// its cycle time. With cycle times 500 and 3000, min(1000,250) gives 250, then
		// min(250,1500) keeps 250.
		int cycleTm = 1000;
		for(String key : forwardConfig.getForwardDataMap().keySet()){
			ForwardDataConfig topicConfig = forwardConfig.getForwardDataConfig(key);
			int tm = topicConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm / 2);
		}
		// Floor of 20: a cycle time of 30 halves to 15 and is raised to 20.
		if(cycleTm <= 20){
			cycleTm = 20;
		}
		return cycleTm;
	}

	
	/**
	 * プロトコル情報を再読み込みします。
	 * 
	 * @param forwardConfig
	 * @throws ForwardProtocolException
	 */
	public void reload(ForwardConfig forwardConfig) throws ForwardProtocolException {
		// Only stores the configuration; the SnmpConfig is rebuilt on the next connect.
		this.forwardConfig = forwardConfig;
	}

	/**
	 * 接続します。
	 * 
	 * @throws ForwardProtocolException
	 */
	public void connect() throws ForwardProtocolException {
		String hostName = null;
		int portNo = 0;
		try {
			hostName = forwardConfig.getStrConfig("hostName");
			// Defaults when unset: port 161, connect timeout 1000, local port 0, max repetitions
			// 10.
			portNo = forwardConfig.getIntConfig("portNo", 161);
			String communityName = forwardConfig.getStrConfig("communityName");
			int connectTimeout = forwardConfig.getIntConfig("connectTimeout", 1000);
			int localPortNo = forwardConfig.getIntConfig("localPortNo", 0);
			int maxRepetitions = forwardConfig.getIntConfig("maxRepetitions", 10);

			String snmpUserName = forwardConfig.getStrConfig("snmpUserName");
			String snmpPassword = forwardConfig.getStrConfig("snmpPassword");
			String snmpEncryptPassword = forwardConfig.getStrConfig("snmpEncryptPassword");
			EnumSnmpVersion snmpVersion = EnumSnmpVersion.toEnum(forwardConfig.getStrConfig("snmpVersion"));
			EnumSnmpSecurityType snmpSecurityType = EnumSnmpSecurityType.toEnum(forwardConfig.getStrConfig("snmpSecurityType"));
			EnumSnmpAuthType snmpAuthType = EnumSnmpAuthType.toEnum(forwardConfig.getStrConfig("snmpAuthType"));
			EnumSnmpEncryptType snmpEncryptType = EnumSnmpEncryptType.toEnum(forwardConfig.getStrConfig("snmpEncryptType"));

			config = new SnmpConfig();
			config.setHostName(hostName);
			config.setPortNo(portNo);
			config.setLocalPortNo(localPortNo);
			config.setSnmpVersion(snmpVersion);
			config.setCommunityName(communityName);
			config.setConnectTimeout(connectTimeout);
			config.setSnmpUserName(snmpUserName);
			config.setSnmpSecurityType(snmpSecurityType);
			config.setSnmpAuthType(snmpAuthType);
			config.setSnmpPassword(snmpPassword);
			config.setSnmpEncryptMode(snmpEncryptType);
			config.setSnmpEncryptPassword(snmpEncryptPassword);
			config.setMaxRepetitions(maxRepetitions);

			// isConnect becomes true only if this check returns; any failure, including a bad enum
			// or config value, is rethrown below with host and port.
			SnmpProtocol.connectionCheck(config);

			isConnect = true;
		} catch (Exception ex) {
			throw new ForwardProtocolException("SNMPF-E0001", "接続できません。" + "(" + hostName + ":" + portNo + "):" + ex.getMessage());
		}
	}

	/**
	 * 切断
	 */
	public void close() {
		// Clearing the cache means the first record after a reconnect is sent even under
		// change-only forwarding.
		isConnect = false;
		cacheMap.clear();
	}

	/**
	 * 接続状態
	 */
	public boolean isConnect() {
		return isConnect;
	}

	/**
	 * 中継
	 * 
	 * @param dataConfig
	 * @param params
	 * @return
	 */
	public Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams params) throws ForwardProtocolException {
		Object result = null;
		try {
			AbstractProtocol.ColumnsMap columnsMap = new AbstractProtocol.ColumnsMap();
			File[] files = getTrxFile(forwardConfig, dataConfig);
			int forwardCondition = dataConfig.getIntConfig("forwardCondition");

			ObjectMapper mapper = new ObjectMapper();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				ForwardProcessData processData = getForwardProcessData(file, dataConfig);
				int dataNum = dataConfig.getIntConfig("dataNum");
				for (ForwardProcessRecord record : processData) {
					// Fetched per record, so each record is compared with the last one actually
					// sent for this data, including ones sent earlier in the same batch.
					SnmpValues lastValues = cacheMap.get(dataConfig.getDataUCd());
					SnmpValues values = new SnmpValues(); 
					for (int j = 0; j < dataNum; j++) {
						String oid = dataConfig.getStrConfig("dataOId" + j);
						String key = dataConfig.getStrConfig("dataName" + j);
						String type = dataConfig.getStrConfig("dataType" + j);
						Object value = record.get(key);
						// Only "str" and "num" are mapped; other types add nothing for that OID.
						// Numbers are truncated to int, so "12.7" becomes 12.
						if(type.equals("str")){
							values.add(oid, value.toString());
						}else if(type.equals("num")){
							if(value instanceof BigDecimal){
								values.add(oid, ((BigDecimal)value).intValue());
							}else{
								values.add(oid, new BigDecimal(value.toString()).intValue());
							}
						}
					}
					if(!values.isEmpty()){
						boolean isSend = false;
						// forwardCondition 1 sends only when the values differ from the cached
						// ones; when nothing is cached the comparison is against null. Any other
						// condition always sends.
						if(forwardCondition != 1){
							isSend = true;
						}else if(forwardCondition == 1 && !values.equals(lastValues)){
							isSend = true;
						}
						if(isSend){
							SnmpProtocol.setOIDs(config, values);
							// The cache is updated only after setOIDs returns, so a failed send
							// leaves the previous values for the next comparison.
							cacheMap.put(dataConfig.getDataUCd(), values);
						}
					}
				}
			}
			// テスト以外はファイルを削除
			if (params != null) {
				// Files are kept only when isTest is a Boolean true; a missing or non-Boolean flag
				// deletes them like a normal run.
				if ((params.get("isTest") instanceof Boolean) && (boolean) params.get("isTest") == true) {
				} else {
					for (File file : files) {
						XCFileUtils.delete(null, file);
					}
				}
			} else {
				// テスト以外はファイルを削除
				for (File file : files) {
					XCFileUtils.delete(null, file);
				}
			}
			// The caller always receives an empty map on success; the sent values are not reported
			// back.
			Map<String, Object> jsonMap = new LinkedHashMap<>();
			result = jsonMap;
		} catch (ForwardProtocolWarnException ex) {
			throw ex;
		} catch (Exception ex) {
			// Every other failure becomes a warning tagged with the data name, so one bad record
			// aborts the whole batch, including the file deletion.
			throw new ForwardProtocolWarnException("SNMPF-E0200", "メッセージを送信できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
		}
		return result;
	}

	/**
	 * その他コマンド実行
	 * @param command
	 */
	public void executeCommand(ForwardProtocolCommand command) throws Exception {
		Object result = null;
		// "test" reuses forward with the command's params, so an isTest flag there keeps the
		// files.
		if ("test".equals(command.getCommand())) {
			ForwardDataConfig topicConfig = (ForwardDataConfig) command.getParamValue();
			result = forward(topicConfig, command.getParams());
		}
		
		if ("walk".equals(command.getCommand())) {
			String oid = (String) command.getParamValue();
			// Uses the SnmpConfig built by connect, so connect must have run first.
			result = SnmpProtocol.getWalk(config, oid);
		}

		// Unknown commands set a null result.
		command.setResult(result);
	}

	/**
	 * Null-safe: a null FileTime gives null rather than an exception.
	 */
	public static Date toDate(FileTime fileTime) {
		if (fileTime == null) {
			return null;
		}
		return new Date(fileTime.toMillis());
	}
}
