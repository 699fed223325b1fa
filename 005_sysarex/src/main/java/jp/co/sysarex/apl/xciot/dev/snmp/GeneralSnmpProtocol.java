/*
 * Polls SNMP devices. reload stores the device configuration, and connect builds an SnmpConfig
 * from it and checks that the device is reachable. read fetches every OID configured for a value
 * into one timestamped record, which the base class converts. getWriteObject turns the converted
 * records into insert records keyed by time. executeCommand exposes the same read as a "test"
 * command, plus an OID "walk". State is shared through deviceConfig and config, so reload must
 * precede connect, and connect must precede read or walk.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.snmp.EnumSnmpAuthType;
import jp.co.sysarex.protocol.snmp.EnumSnmpEncryptType;
import jp.co.sysarex.protocol.snmp.EnumSnmpSecurityType;
import jp.co.sysarex.protocol.snmp.EnumSnmpVersion;
import jp.co.sysarex.protocol.snmp.SnmpConfig;
import jp.co.sysarex.protocol.snmp.SnmpProtocol;

import org.snmp4j.smi.VariableBinding;

/**
 * プロトコルクラス<br>
 */
public class GeneralSnmpProtocol extends AbstractProtocol {

	/**
	 * Set only by reload; every accessor below that reads device settings dereferences it.
	 */
	private DeviceConfig deviceConfig = null;
	/**
	 * Set only after a successful connection check and cleared by close. isConnect reports this
	 * flag, not a live probe.
	 */
	private boolean isConnect = false;

	// プロトコルの設定情報保持
	protected SnmpConfig config = null;

	/**
	 * Joins dataName0 through dataName(n-1) with ", ". For example, dataNum 2 with names "a" and
	 * "b" gives "a, b". dataNum 0 gives an empty string, and a missing name appears as "null"
	 * through string concatenation.
	 */
	@Override
	public String getDevice(DeviceValueConfig vConfig) {
		String names = "";
		int dataNum = vConfig.getIntConfig("dataNum",0);
		for(int i=0;i<dataNum;i++){
			String dataName = vConfig.getStrConfig("dataName"+i);
			if(i!=0){
				names += ", ";
			}
			names += dataName;
		}
		return names;
	}

	/**
	 * The device URL shown is just the configured hostName, with no port or scheme.
	 */
	@Override
	public String getUrl(DeviceConfig deviceConfig) {
		String hostName = deviceConfig.getStrConfig("hostName");
		return hostName;
	}
	
	/**
	 * Falls back to 10000 when connectRetryTm is not configured.
	 */
	public int getConnectRetryTm(){
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm"); 
		if(connectRetryTime==null)connectRetryTime = 10000;
		return connectRetryTime;
	}
	
	/**
	 * Each value's cycle time is halved and the minimum is kept, then raised to the 30000 floor.
	 * For example, cycles 20000 and 100000 give min(30000, 10000, 50000) = 10000, which is
	 * returned as 30000.
	 */
	public int getCycleTm(){
		int cycleTm = 30000;
		for(String key : deviceConfig.getDeviceValueMap().keySet()){
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
			int tm = vConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm/2);
		}
		if(cycleTm<=30000)cycleTm = 30000;
		return cycleTm;
	}
	
	/**
	 * デバイス設定情報の再読み込み
	 * @param deviceConfig
	 * @throws ProtocolException
	 */
	public void reload(DeviceConfig deviceConfig) throws ProtocolException{
		// Only swaps the stored configuration; a new SnmpConfig is built on the next connect.
		this.deviceConfig = deviceConfig;
	}
	
	/**
	 * デバイス接続(接続設定の作成)
	 * @throws ProtocolException
	 */
	public void connect() throws ProtocolException{
		String hostName = null;
		int portNo = 0;
		try{
			hostName = deviceConfig.getStrConfig("hostName");
			// Defaults apply when a key is absent: port 161, timeout 1000, local port 0 and
			// maxRepetitions 10.
			portNo =deviceConfig.getIntConfig("portNo",161);
			String communityName = deviceConfig.getStrConfig("communityName");
			int connectTimeout = deviceConfig.getIntConfig("connectTimeout",1000);
			int localPortNo = deviceConfig.getIntConfig("localPortNo",0);
			int maxRepetitions = deviceConfig.getIntConfig("maxRepetitions",10);
			String snmpUserName = deviceConfig.getStrConfig("snmpUserName");
			String snmpPassword = deviceConfig.getStrConfig("snmpPassword");
			String snmpEncryptPassword = deviceConfig.getStrConfig("snmpEncryptPassword");
			EnumSnmpVersion snmpVersion = EnumSnmpVersion.toEnum( deviceConfig.getStrConfig("snmpVersion"));
			EnumSnmpSecurityType snmpSecurityType = EnumSnmpSecurityType.toEnum( deviceConfig.getStrConfig("snmpSecurityType"));
			EnumSnmpAuthType snmpAuthType = EnumSnmpAuthType.toEnum( deviceConfig.getStrConfig("snmpAuthType"));
			EnumSnmpEncryptType snmpEncryptType =  EnumSnmpEncryptType.toEnum( deviceConfig.getStrConfig("snmpEncryptType"));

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

			// isConnect becomes true only if this check returns normally. Any failure before it,
			// including reading the settings, is wrapped into E-SNMP1-001 naming the host and
			// port.
			SnmpProtocol.connectionCheck(config);
			isConnect = true;
		}catch(Exception ex){
			throw new ProtocolException("E-SNMP1-001","接続できません。("+hostName+":"+portNo+"):"+ex.getMessage());
		}
	}

	/**
	 * デバイスクローズ
	 * @throws ProtocolException
	 */
	public void close() throws ProtocolException {
		// Only the flag changes. config is kept, so a later read or walk still uses it.
		isConnect = false;
	}
	
	/**
	 * デバイス状態チェック
	 * @return
	 */
	public boolean isConnect() throws ProtocolException{
		// Returns the flag from connect/close; no network check is made.
		return isConnect;
	}

	/**
	 * データセットの読込
	 * 
	 * @param vConfig
	 * @param params 実行パラメータ
	 * @return
	 * @throws ProtocolException
	 */
	@SuppressWarnings("unchecked")
	public Object read(DeviceValueConfig vConfig,ProtocolReadParams params) throws ProtocolException{
		Object result = null;
		try{
			ArrayList<Object> array = new ArrayList<Object>();
			LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>();
			// The fetch time becomes the record's "time" column, as a BigDecimal of epoch
			// milliseconds.
			record.put("time",new BigDecimal(System.currentTimeMillis()));

			// データセットのスキャン
			int dataNum = vConfig.getIntConfig("dataNum",0);
			LinkedHashMap<String,String> oidMap = new LinkedHashMap<String,String>();
			LinkedHashMap<String,String>typeMap = new LinkedHashMap<String,String>();
			for(int i=0;i<dataNum;i++){
				String dataName = vConfig.getStrConfig("dataName"+i);
				String dataOId = vConfig.getStrConfig("dataOId"+i);
				String dataType = vConfig.getStrConfig("dataType"+i);
				// Keyed by OID, so that responses matched by their dotted OID string can be mapped
				// back to a name and type. A duplicate OID keeps the later name and type.
				oidMap.put(dataOId, dataName);
				typeMap.put(dataOId,dataType);
			}

			// 更新レコードの作成
			List<VariableBinding> list = SnmpProtocol.getOIDs(config,oidMap.keySet().toArray(new String[0]));
			ColumnsMap fields = new ColumnsMap();
			fields.putKey("time", "num");
			for(int i=0;i<list.size();i++){
				VariableBinding v = list.get(i);
				String id = v.getOid().toDottedString();
				String dataName = oidMap.get(id);
				String dataType = typeMap.get(id);

				// 取得エラー
				if(v.isException()){
					throw new ProtocolWarnException("E-SNMP1-203","データが取得できません。("+vConfig.getValueName()+"):"+dataName+"("+dataType+"):"+v.getVariable());
				}

				// データ変換
				try{
					// Types other than "str" and "num" are skipped, so those OIDs appear in
					// neither the record nor fields.
					if("str".equals(dataType)){
						String str = v.getVariable().toString();
						record.put(dataName, str);
						fields.put(dataName, "str");
					}else if("num".equals(dataType)){
						long lng = v.getVariable().toLong();
						// A numeric variable of 42 is stored as BigDecimal 42. A variable that
						// cannot be read as a long raises E-SNMP1-202.
						record.put(dataName,new BigDecimal(lng+""));
						fields.put(dataName, "num");
					}
				}catch(Exception ex){
					throw new ProtocolFatalException("E-SNMP1-202","データが変換できません。("+vConfig.getValueName()+"):"+dataName+"("+dataType+"):"+v.getVariable());
				}
			}
			// Each read yields exactly one record, which defaultConvertRecord converts using the
			// column types gathered in fields.
			array.add(record);

			result = this.defaultConvertRecord(vConfig,array,fields,null);

			return result;
		}catch(ProtocolException ex){
			throw ex;
		}catch(Exception ex){
			if(ex instanceof ExecutionException){
				throw new ProtocolFatalException("E-SNMP1-200","データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
			}
			throw new ProtocolWarnException("E-SNMP1-201","データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
		}
	}

	/**
	 * 読み取った結果のデータタイプを取得する
	 * @param vConfig
	 * @param params 実行パラメータ
	 * @return
	 * @throws Exception
	 */
	public EnumDataType getDataType(DeviceValueConfig vConfig,ProtocolReadParams params) throws Exception{
		// Results are always reported as records, matching the single-record list built in read.
		return EnumDataType.TYPE_RECORD;
	}

	/**
	 * データセットの読込完了処理
	 * @param vConfig
	 * @throws ProtocolException
	 */
	public void readComplete(DeviceValueConfig vConfig,ProtocolReadParams params,Object result) throws ProtocolException{

	}

	/**
	 * コマンドの実行
	 * @param command 実行コマンド
	 * @throws Exception
	 */
	public void executeCommand(ProtocolCommand command) throws Exception{
		// An unrecognised command leaves the result null; setResult is called in every case.
		Object result = null;
		if("test".equals(command.getCommand())){
		    DeviceValueConfig vConfig = (DeviceValueConfig)command.getParamValue();
			result = this.read(vConfig, command.getParams());
		}

		if("walk".equals(command.getCommand())){
		    String oid = (String)command.getParamValue();
			result = SnmpProtocol.getWalk(config, oid);
		}

		command.setResult(result);
	}

	/**
     * 保存先ストアの設定取得<br>
     *
	 * @param config
	 * @param storeConfig
	 * @return
	 * @throws Exception
	 */
    public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig config,
    		XCDataJsonStore.XCDataJsonStoreConfig storeConfig) throws Exception{

    	// データセットのインデックス設定
		storeConfig.setIndexFieldName("idx02", "t");

		// 設定値を返します。
    	return storeConfig;
    }

    /**
     * Block writes yield an empty array, so stored data comes only from getWriteObject.
     */
    @SuppressWarnings("unchecked")
	@Override
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig config,
			Object result) throws Exception {

    	ArrayList<ValueBaseRecord> array = new ArrayList<ValueBaseRecord>();

    	return array.toArray(new ValueBaseRecord[0]);

	}
    /**
     * DBに保存するレコードの作成<br>
     */
    @SuppressWarnings("unchecked")
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig config,Object result,ProtocolReadParams params) throws Exception{

    	// A null result returns null, while a non-Map result returns an empty array.
    	if(result==null)return null;

    	ArrayList<ValueBaseRecord> resultArray = new ArrayList<ValueBaseRecord>();
    	if(result instanceof Map){
    		LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>)result;
    		// Expects the converted map to hold a "records" list whose "time" values are
    		// BigDecimal.
    		List<Map<String,Object>> recordArray = (List<Map<String,Object>>)map.get("records");
    		for(int i=0;i<recordArray.size();i++){
    			BigDecimal timestamp = (BigDecimal)recordArray.get(i).get("time");
    			// The key is time × 1000 + index; for example, time 5000 at index 2 gives 5000002.
    			// Keys stay distinct for up to 1000 records sharing one timestamp.
    			BigDecimal key = timestamp.multiply(BigDecimal.valueOf(1000))
    					.add(BigDecimal.valueOf(i));
    			ValueBaseRecord resultRecord = new ValueInsertRecord(key, recordArray.get(i));
    			// "t" is the field that getStoreConfigObject indexes as idx02.
    			resultRecord.setKeyValue("t", timestamp);
    			resultArray.add(resultRecord);
    		}
    	}

        return resultArray.toArray(new ValueBaseRecord[0]);

    }

}
