/*
 * Runs one request received from the message service on its own thread, then posts the outcome
 * back to the service. A device value with cycle time 0 is read through the device process
 * manager; any other cycle time executes the SQL carried in the request. While SQL runs, the
 * progress callback posts status messages through the same reply method, which retries and logs in
 * again when needed. run detaches the task from XCMqsTaskManager afterwards even when the final
 * reply fails. Request parameters arrive as a JSON string whose "params" object supplies sql,
 * timeout and recordLimit.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.dbm.XCConnectDatabase;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteProgressInterface;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;

public class XcMqsTask implements Runnable {
	/**
	 * Replaced by a fresh login inside xcmqsResponseMessage when the token check fails, so later
	 * replies from this task reuse the new token.
	 */
	protected	XcMqsHttpUtils.XcMqsLoginInfo		loginInfo = null;
	protected	String				taskUCd = null;
	protected	String				deviceUCd = null;
	protected	String				valueUCd = null;
	protected	String				messageUCd = null;
	protected	String				strRequestParams = null;
	protected	ForwardConfig		forwardConfig = null;
	protected	ForwardDataConfig	dataConfig = null;
	/**
	 * These starting values are overwritten in the constructor by application config, whose own
	 * defaults apply when a key is absent.
	 */
	private	int		execTimeout = 30000;
	private	int		recordLimit = 1000;
	private	int		connectRetry = 5;
	private	int		connectWait = 5;
	private	int		connectTimeout = 15000;

	public XcMqsTask(XcMqsHttpUtils.XcMqsLoginInfo loginInfo, ForwardConfig forwardConfig, ForwardDataConfig dataConfig, String deviceUCd, String valueUCd, String messageUCd, String strRequestParams){
		this.taskUCd = UUID.randomUUID().toString();
		this.loginInfo = loginInfo;
		this.forwardConfig = forwardConfig;
		this.dataConfig = dataConfig;
		this.deviceUCd = deviceUCd;
		this.valueUCd = valueUCd;
		this.messageUCd = messageUCd;
		this.strRequestParams = strRequestParams;

		XCAppManager appMng = XCAppManager.getInstance();
		execTimeout = appMng.getIntAppConfig("xciot.forward.xcc.sql.execTimeout", 30000);
		recordLimit = appMng.getIntAppConfig("xciot.forward.xcc.sql.recordLimit", 1000);
		connectRetry = appMng.getIntAppConfig("xciot.forward.xcc.connectRetry", 10);
		// connectWait is passed to Thread.sleep, so it is in milliseconds; its default here is
		// 10000.
		connectWait = appMng.getIntAppConfig("xciot.forward.xcc.connectWait", 10000);
		connectTimeout = appMng.getIntAppConfig("xciot.forward.xcc.connectTimeout", 15000);
	}

	@Override
	public void run() {
		//取得処理
		try{
			//処理
			dpProcess();
		}catch(Exception ex){
			// Errors are only printed, and detachTask below runs whether or not dpProcess threw.
			ex.printStackTrace();
		}
		//タスクマネージャーから解除
		XCMqsTaskManager tskMng = XCMqsTaskManager.getInstance();
		tskMng.detachTask(this);
	}
	
	
	public void dpProcess() throws Exception {
		XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		HashMap<String,Object> result = new HashMap<String,Object>();
		Map<String,Object> requestParamsMap = JsonUtils.toMap(strRequestParams);
		int cycleTm = 0;
		StringBuilder	resultMsg = new StringBuilder();
		// Everything up to the reply is inside this try, so a missing device config or value
		// config also ends as an error reply instead of escaping.
		try{
		//機器コンフィグ項目を読み込み
		DeviceProcessStatus status = devProcMng.getStatus(deviceUCd);
		DeviceConfig devCnf = null;
		// A running device's live config is preferred; otherwise the stored config is read.
		if(status != null){
			devCnf = status.getDeviceConfig();
		}else{
			devCnf = devMng.readDeviceConfig(deviceUCd);
		}
		DeviceValueConfig vConfig = devCnf.getDeviceValueConfig(valueUCd);
		cycleTm = vConfig.getCycleTime();
			//非同期結果を取得する
			Object	resultValue = null;
			@SuppressWarnings("unchecked")
			Map<String,Object> paramsMap = (Map<String,Object>)requestParamsMap.get("params");
			long	dtm1 = System.currentTimeMillis();
			// Cycle time 0 means a direct device read with a 15000 ms wait; any other value takes
			// the SQL path.
			if(cycleTm == 0){
				//機器処理をする
				ProtocolReadParams	protocolParams = new ProtocolReadParams(paramsMap);
				DeviceProcessManager.DeviceResult deviceResult;
				deviceResult = devProcMng.getResult(deviceUCd, valueUCd, protocolParams, 15000, false);
				// readComplete is called even when the device result is null, and the value sent
				// back is then null.
				devProcMng.readComplete(deviceResult);
				resultValue = deviceResult == null ? null : deviceResult.result;
				resultMsg.append("機器:" + devCnf.getConfigName() + " 名称:" + vConfig.getValueName());
			}else{
				//機器処理をする(そのままSQLの発行をする)
				String	sql = (String)paramsMap.get("sql");
				String	strTimeout = (String)paramsMap.get("timeout");
				String	strRecordLimit = (String)paramsMap.get("recordLimit");
				// A missing or empty sql leaves resultValue null, which is still replied as a
				// success with null data.
				if(sql != null && sql.length() != 0){
					resultMsg.append("実行:" + devCnf.getConfigName() + " 名称:" + vConfig.getValueName());
					resultMsg.append(" SQL:" + sql);
					int timeout = execTimeout;
					long recordLimit = this.recordLimit;
					// Unparseable timeout or recordLimit strings are ignored and the configured
					// defaults stay.
					if(strTimeout != null){
						try{
							timeout = Integer.parseInt(strTimeout);
						}catch(Exception ex2){}
					}
					if(strRecordLimit != null){
						try{
							recordLimit = Long.parseLong(strRecordLimit);
						}catch(Exception ex2){}
					}
					// Callbacks report six states in order, openStoreWait as 1 through closeStore
					// as 6; send failures are swallowed so progress reporting never aborts the
					// query.
					XCSqlExecuteProgressInterface prg = new XCSqlExecuteProgressInterface(){
						private int		progress1 = 0;
						private int		progress2 = 0;
						@Override
						public void openStoreWait() {
							try {
								LinkedHashMap<String,Object> statusMap = new LinkedHashMap<>();
								statusMap.put("proc", "openStoreWait");
								statusMap.put("state", 1);
								statusMap.put("totalState", 6);
								statusMap.put("progress", 0);
								xcmqsResponseMessage(deviceUCd, valueUCd, messageUCd, statusMap, null);
							}catch(Exception ex){}
						}
						@Override
						public void openStore() {
							try {
								LinkedHashMap<String,Object> statusMap = new LinkedHashMap<>();
								statusMap.put("proc", "openStore");
								statusMap.put("state", 2);
								statusMap.put("totalState", 6);
								statusMap.put("progress", 0);
								xcmqsResponseMessage(deviceUCd, valueUCd, messageUCd, statusMap, null);
							}catch(Exception ex){}
						}
						@Override
						public void initStore() {
							try {
								LinkedHashMap<String,Object> statusMap = new LinkedHashMap<>();
								statusMap.put("proc", "initStore");
								statusMap.put("state", 3);
								statusMap.put("totalState", 6);
								statusMap.put("progress", 0);
								xcmqsResponseMessage(deviceUCd, valueUCd, messageUCd, statusMap, null);
							}catch(Exception ex){}
						}
						@Override
						public void indexScanProgress(long rowNo, long indexSize) {
							try{
								// Rounds down to an even percent: row 37 of 100 gives 37/100*100/2
								// = 18.5, truncated to 18, times 2 = 36; a message is sent only
								// when this value changes.
								int	prg = (int)((double)rowNo / (double)indexSize * 100.0 / 2.0) * 2;
								if(progress1 != prg){
									LinkedHashMap<String,Object> statusMap = new LinkedHashMap<>();
									statusMap.put("proc", "index");
									statusMap.put("rowNo", rowNo);
									statusMap.put("indexSize", indexSize);
									statusMap.put("state", 4);
									statusMap.put("totalState", 6);
									statusMap.put("progress", prg);
									xcmqsResponseMessage(deviceUCd, valueUCd, messageUCd, statusMap, null);
								}
								progress1 = prg;
							}catch(Exception ex){}
						}
						@Override
						public void tableScanProgress(long rowNo, long tableSize) {
							try{
								int	prg = (int)((double)rowNo / (double)tableSize * 100.0 / 2.0) * 2;
								if(progress2 != prg){
									LinkedHashMap<String,Object> statusMap = new LinkedHashMap<>();
									statusMap.put("proc", "table");
									statusMap.put("rowNo", rowNo);
									statusMap.put("tableSize", tableSize);
									statusMap.put("state", 5);
									statusMap.put("totalState", 6);
									statusMap.put("progress", prg);
									xcmqsResponseMessage(deviceUCd, valueUCd, messageUCd, statusMap, null);
								}
								progress2 = prg;
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
						@Override
						public void closeStore() {
							try {
								LinkedHashMap<String,Object> statusMap = new LinkedHashMap<>();
								statusMap.put("proc", "closeStore");
								statusMap.put("state", 6);
								statusMap.put("totalState", 6);
								statusMap.put("progress", 100f);
								xcmqsResponseMessage(deviceUCd, valueUCd, messageUCd, statusMap, null);
							}catch(Exception ex){}
						}
					};
					resultValue = XCConnectDatabase.executeQuery(sql, timeout, recordLimit, prg);
				}
			}
			long	dtm2 = System.currentTimeMillis();
			//JSON文字列に変換してサイズチェックを行う(返信メッセージが12MB以内であること)
			ObjectMapper mapper = new ObjectMapper();
			String	jsonString = mapper.writeValueAsString(resultValue);
			// 12582912 is 12 × 1024 × 1024; the check counts JSON characters, and an oversized
			// result becomes an error reply.
			if(jsonString != null && jsonString.length() > 12582912){
				throw new Exception("抽出したデータ容量が12MBを超えました。抽出範囲を絞ってください。");
			}
			//結果を保存する
			result.put("r", resultValue);
			// Reply keys: r holds the data, sc marks success, er marks an error and em carries the
			// error text.
			result.put("sc", true);
			//ログを出力する
			AccessLogManager.addLog(
		    		EnumLogEventType.TYPE_TASK,
		    		EnumLogResultType.SUCCESS,
		    		this.forwardConfig,
		    		"完了:(" + (dtm2 - dtm1) + " ms):" + resultMsg.toString());
			//モニタリングする
			XCConnectManager.notifyDeviceDatabaseProcess(
					devCnf.getConfigUCd(),
					"r",
					Thread.currentThread().getId(),
					Thread.currentThread().getName(),
					dtm2 - dtm1);
		}catch(Exception ex){
			// Timeouts are logged with their own message, but both branches log ERROR_WORN and
			// produce the same error reply.
			if(ex instanceof TimeoutException){
				//ログを出力する
				AccessLogManager.addLog(
			    		EnumLogEventType.TYPE_TASK,
			    		EnumLogResultType.ERROR_WORN,
			    		this.forwardConfig,
			    		"タイムアウト:" + ex.getMessage() + resultMsg.toString());
			}else{
				//ログを出力する
				AccessLogManager.addLog(
			    		EnumLogEventType.TYPE_TASK,
			    		EnumLogResultType.ERROR_WORN,
			    		this.forwardConfig,
			    		"異常:" + ex.getMessage() + resultMsg.toString());
			}
			result.put("sc", false);
			result.put("er", true);
			// SQL exception messages go into the reply as they are; other exceptions get a generic
			// prefix.
			if(ex instanceof XCSqlException){
				result.put("em", ex.getMessage());
			}else{
				result.put("em", "予期せぬエラーが発生しました。:" + ex.getMessage());
			}
		}
		//結果を返信
		xcmqsResponseMessage(deviceUCd, valueUCd, messageUCd, null, result);
	}

	
	/**
	 * Tries up to connectRetry times, logs in again when checkTokenExpire(loginInfo,
	 * connectTimeout) returns false, and sleeps connectWait ms after each failure; the last
	 * exception is rethrown. If connectRetry is 0 or less, nothing is sent and false is returned.
	 * A status map sends progress, and a result sends the final reply.
	 */
	private boolean xcmqsResponseMessage(
			String deviceUCd,
			String deviceDataUCd,
			String messageUCd,
			Object statusValue,
			Object resultValue) throws Exception {
		Exception	lastException = null;
		for(int i =0; i < connectRetry; i ++){
			try{
				//TOKENエラーの確認
				if(!XcMqsHttpUtils.checkTokenExpire(loginInfo, connectTimeout)){
					//アクセストークンが切れている場合は再接続する
					loginInfo = XcMqsHttpUtils.xcmqsConnect(forwardConfig);
				}
				//サーバにメッセージを返信する
				XcMqsHttpUtils.xcmqsResponseMessage(forwardConfig, loginInfo, deviceUCd, deviceDataUCd, messageUCd, statusValue, resultValue);
				return true;
			}catch(Exception ex){
				lastException = ex;
				// Also sleeps after the final failed attempt, before the exception is rethrown.
				Thread.sleep(this.connectWait);
			}
		}
		if(lastException != null){
			throw lastException;
		}
		return false;
	}

}
