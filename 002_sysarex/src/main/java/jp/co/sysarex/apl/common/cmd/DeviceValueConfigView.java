/*
 * Handles the screen for editing one value entry of a device configuration. processInit renders
 * the page and runs in-page commands (start or stop the device service, test reads, column
 * editing, data clear and chunk clear), processSave writes the posted settings, processBack
 * returns to the calling screen, and validate checks input before save or test. Config files
 * change only inside an exclusive lock on the file path plus ".lock". Removing stored data needs a
 * null device process status and runs while the shared command processor is stopped. Posted
 * settings arrive as a JSON string and are merged key by key, skipping nulls.
 */
package jp.co.sysarex.apl.common.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.cmd.dataview.Dat1000Bean;
import jp.co.sysarex.apl.cmd.device.Dev3000Bean;
import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * 機器設定ベース処理サービスクラス
 */
@SuppressWarnings("rawtypes")
public abstract class DeviceValueConfigView extends ActionCommand {

	/** クラス名 */
	private static String CLASSNAME = DeviceValueConfigView.class.getName();
	

	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#processBack(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	protected ForwardMessage processBack(RequestContext requestContext, ResponseContext responseContext, DeviceValueConfigBean formBean, ForwardMessageManager forwardManager) {

		// Finds the session that opened this screen by the return key; with no such session the
		// method returns null instead of redirecting.
		SessionBean sessionBean = this.getSessionBean(formBean.getReturnKey());
		if(sessionBean != null){
			// Clears the command action held in the earlier screen's bean before redirecting back
			// to that session's action path with the same bean.
			sessionBean.inBean.clearCommandAction();
			ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
			XCWebLog.info("END");
			return forward;
		}
		
		return null;
	}

	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#processSave(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	protected ForwardMessage processSave(RequestContext requestContext, ResponseContext responseContext, DeviceValueConfigBean formBean, ForwardMessageManager forwardManager) throws Exception {
		
		ModelManager.getInstance();
		
		String configUCd = formBean.getConfigUCd();
		String valueUCd = formBean.getValueUCd();
		
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		// Parsed once and reused: the databaseClear reset below writes into this same map, so the
		// save that follows stores the flag as "0", not "1".
		Map<String, Object> valueJsonMap = JsonUtils.toMap(formBean.getValueJson());
		
	    // A null status is taken as the device process not running; only then is data cleared
	    // here, while validate adds an error for "1" when a status exists.
	    DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
	    String databaseClear = (String) valueJsonMap.get("databaseClear");
	    if("1".equals(databaseClear) && devProcStatus == null){
			File configFile = devMng.getConfigFile(configUCd);
			XCFileLockManager lockMng = XCFileLockManager.getInstance();
			// Inside the lock the entry's stored value is cleared and the config rewritten; if the
			// value UCd is not in the config, nothing is written.
			lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
				DeviceConfig config = devMng.readDeviceConfig(configUCd);
				DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
				if(vConfig != null){
					vConfig.clearValue();
					devMng.writeDeviceConfig(config);
				}
				return config;
			});
			// The reset goes into both the map and the form bean, so the saved entry and the
			// redisplayed form both carry "0".
			valueJsonMap.put("databaseClear", "0");
			formBean.setValueJson(JsonUtils.toJson(valueJsonMap));
			
			try {
				// The processor is stopped before it is given the updated config and the two
				// databases are removed; the finally block restarts it even when a removal throws.
				XCDataCommandProcessor.stopCommandProcesser();
	    		XCDataCommandProcessor.updateDeviceConfig(15*1000);
			    XCDatabaseTrxFileSystem.removeDatabase(configUCd, valueUCd);
			    XCDatabaseFileSystem.removeDatabase(configUCd, valueUCd);
			    
			} finally {
				XCDataCommandProcessor.startCommandProcesser();
			}			
			
		}
		
	    // Second locked update, run whether or not data was cleared; the config it returns
	    // supplies the configUCd for the default redirect.
	    File configFile = devMng.getConfigFile(configUCd);
        XCFileLockManager lockMng = XCFileLockManager.getInstance();
        DeviceConfig result = (DeviceConfig)lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
			DeviceConfig config = devMng.readDeviceConfig(configUCd);
			DeviceValueConfig vConfig = new DeviceValueConfig();
			// A null or empty value UCd means a new entry, which gets a random UUID as its key.
			if(valueUCd == null || valueUCd.length() == 0){
				vConfig = new DeviceValueConfig();
				vConfig.setValueUCd(UUID.randomUUID().toString());
				
			}else{
				vConfig = config.getDeviceValueConfig(valueUCd);
			}
			vConfig.setValueName(formBean.getValueName());
			vConfig.setValueComment(formBean.getComment());
			vConfig.setTaskCycleRunType(formBean.getTaskCycleRunType());
			vConfig.setCycleTime(formBean.getCycleTime());
			vConfig.setCycleRunHour(formBean.getCycleRunHour());
			vConfig.setCycleRunMinutes(formBean.getCycleRunMinutes());
			vConfig.updateValueLastModified();
			// Every non-null posted key, databaseClear included, is copied into the entry's
			// config; this loop only sets keys and removes none.
			for(String key : valueJsonMap.keySet()){
				Object value = valueJsonMap.get(key);
				if(value == null){
					continue;
				}
				
				vConfig.setConfig(key, value);
			}
			// Stored under the entry's UCd, the same key used to look it up above.
			config.setDeviceValue(vConfig.getValueUCd(), vConfig);
			devMng.writeDeviceConfig(config);
			return config;        	
        });

		// Pushes the written config to the command processor after the lock has been released.
		XCDataCommandProcessor.updateDeviceConfig(15*1000);
		
		// Going back to the opening screen comes first; only without that session does the save
		// redirect to the device detail page for this config.
		SessionBean sessionBean = this.getSessionBean(formBean.getReturnKey());
		if(sessionBean != null){
			sessionBean.inBean.clearCommandAction();
			ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
			XCWebLog.info("END");
			return forward;
		}
		
		Dev3000Bean mel3000Bean = new Dev3000Bean();
		mel3000Bean.setConfigUCd(result.getConfigUCd());

		ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/device/detail/", mel3000Bean);
		XCWebLog.info("END");
		return forward;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#processInit(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@SuppressWarnings("unchecked")
	protected ForwardMessage processInit(RequestContext requestContext, ResponseContext responseContext, DeviceValueConfigBean formBean, ForwardMessageManager forwardManager) throws Exception {
		
		XCAppManager.getInstance();
		ModelManager modelMng = ModelManager.getInstance();
		DeviceManager deviceMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();

		// On first entry from another screen the previous session key becomes the return key,
		// which processBack and processSave later use to find the way back.
		if(formBean.getReturnKey() == null){
			formBean.setReturnKey(formBean.getPrevSessionKey());
		}
		
		String configUCd = formBean.getConfigUCd();
		String valueUCd = formBean.getValueUCd();
		
	    // After starting or stopping the service the method sleeps 300 ms and falls through to
	    // render the page; any failure shows the common error page.
	    if (formBean.isCommandAction("start") || formBean.isCommandAction("stop")) {
	    	try {
	    		if (formBean.isCommandAction("start")) {
	    			devProcMng.startService(configUCd);
	    		}
	    		if (formBean.isCommandAction("stop")) {
	    			devProcMng.stopService(configUCd);
	    		}
	    		Thread.sleep(300);
	    	} catch (Exception e) {
				e.printStackTrace();
				DeviceValueConfigBean cf = (DeviceValueConfigBean) formBean;
				cf.setViewException(new Exception("設定ファイルが存在しません。"));
				ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
				XCWebLog.info("END");
				return forward;
			}
	    }
		
	    // Edit forwards to the device-level config screen whose URL comes from this device's
	    // protocol; if the protocol has no entry, the method falls through and renders this page.
	    if (formBean.isCommandAction("edit")) {
	    	try {
		    	DeviceConfig config = deviceMng.readDeviceConfig(configUCd);
				ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
				if (protocolData != null) {
					String deviceUrl = protocolData.getDeviceUrl();
					DeviceConfigBean nextBean = modelMng.createDeviceConfigBean(deviceUrl);
					
					nextBean.setConfigUCd(configUCd);
					nextBean.setPrevSessionKey(formBean.getSessionKey());
					
					ForwardMessage forward = forwardManager.getRedirectForwardMessage(deviceUrl, nextBean);
					XCWebLog.info("END");
					return forward;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				DeviceValueConfigBean cf = (DeviceValueConfigBean) formBean;
				cf.setViewException(new Exception("設定ファイルが存在しません。"));
				ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
				XCWebLog.info("END");
				return forward;
			}
	    }
        
		// Test runs a read with an unsaved entry built from the posted form, so nothing is written
		// to the config file; results go onto the form and the page is rendered again.
		if (formBean.isCommandAction("test")) {

			boolean isSuccess = false;
			formBean.setTestMode(true);
			String message = null;
			try {
    			Map<String, Object> valueJsonMap = JsonUtils.toMap(formBean.getValueJson());
    			
				DeviceValueConfig vConfig = new DeviceValueConfig();
				vConfig.setValueUCd(UUID.randomUUID().toString());
				vConfig.setValueName(formBean.getValueName());
				vConfig.setValueComment(formBean.getComment());
				vConfig.setCycleTime(formBean.getCycleTime());
				for(String key : valueJsonMap.keySet()){
					Object value = valueJsonMap.get(key);
					if(value == null){
						continue;
					}
					
					vConfig.setConfig(key, value);
				}
				
				ProtocolReadParams params = new ProtocolReadParams();
				params.put("isTest", true);
				
				ProtocolCommand cmd = new ProtocolCommand("test", vConfig, params);
				DeviceConfig config = deviceMng.readDeviceConfig(configUCd);
    			
    			// The timeout comes from the posted testTimeout setting, 3000 when absent.
    			int timeout = vConfig.getIntConfig("testTimeout", 3000);
    			Object result = devProcMng.executeTestCommand(config, vConfig, cmd, timeout);
    			
    			boolean isLimitData = false;
    			// Only the first 10 records are kept for display: with 25 records, entries 0 to 9
    			// go into a new list that replaces records and limitTestData becomes true; 10 or
    			// fewer are left as they are.
    			if(result instanceof Map){
    				Map<String, Object> map = (Map<String, Object>) result;
    				List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("records");
    				if(list != null && list.size() > 10) {
    					isLimitData = true;
    					
	    				ArrayList<Map<String, Object>> newArray = new ArrayList<>();
	    				for(int i=0; i < 10; i++) {
	    					if(list.size() > i) {
	    						newArray.add(list.get(i));
	    					}
	    				}
	    				list.clear();
	    				map.put("records", newArray);
    				}
    			}
				
                formBean.setTestResultCommand(cmd);
				
				ObjectMapper mapper = new ObjectMapper();
                // The result, trimmed or not, is serialized with Jackson and then passed through
                // StringUtil.toScriptString before it is put on the form.
                String json = mapper.writeValueAsString(result);
                String valueJson = StringUtil.toScriptString(json);
                formBean.setTestResultJson(valueJson);
                formBean.setLimitTestData(isLimitData);
				
				// Success needs the command complete with no error; an error carrying an exception
				// is rethrown so its message reaches the catch blocks, while an error without one
				// leaves the message null.
				if(cmd.isComplete() && !cmd.isError()){
					isSuccess = true;
				}
				
				if(cmd.isError() && cmd.getException() != null){
					throw cmd.getException();
				}
    			
    		} catch(ProtocolException ex){
    			message = ex.getMessage();
    			
    		} catch(Exception ex){
    			message = ex.getMessage();
    		}

			// testError is set with whatever message was caught, so a failed test without an
			// exception shows a null message.
			if(!isSuccess){
		        formBean.setTestError(true);
		        formBean.setTestResultMessage(message);
			}
		}
	    
	    if (formBean.isCommandAction("dataView")) {
	        Dat1000Bean dat1000Bean = new Dat1000Bean();
	        dat1000Bean.setConfigUCd(formBean.getConfigUCd());
	        dat1000Bean.setValueUCd(formBean.getValueUCd());
	        dat1000Bean.setReturnKey(formBean.getSessionKey());
	        
	        ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../../data/view/dat1001", dat1000Bean);
	        XCWebLog.info("END");
	        return forward;
	    }
		
		// Column edit runs the same unsaved test read with columnTestMode set to 1 and no explicit
		// timeout, then opens the column editor with the result.
		if (formBean.isCommandAction("columnEdit1") || formBean.isCommandAction("columnEdit2")) {

			boolean isSuccess = false;
			String message = null;
			String testResultJson = null;
			try {
    			Map<String, Object> valueJsonMap = JsonUtils.toMap(formBean.getValueJson());
    			
				DeviceValueConfig vConfig = new DeviceValueConfig();
				vConfig.setValueUCd(UUID.randomUUID().toString());
				vConfig.setValueName(formBean.getValueName());
				vConfig.setValueComment(formBean.getComment());
				vConfig.setCycleTime(formBean.getCycleTime());
				for(String key : valueJsonMap.keySet()){
					Object value = valueJsonMap.get(key);
					if(value == null){
						continue;
					}
					vConfig.setConfig(key, value);
				}
				
				vConfig.setConfig("columnTestMode", 1);
				
				ProtocolReadParams params = new ProtocolReadParams();
				params.put("isTest", true);
				ProtocolCommand cmd = new ProtocolCommand("test", vConfig, params);
				DeviceConfig config = deviceMng.readDeviceConfig(configUCd);
    			
    			Object result = devProcMng.executeTestCommand(config, vConfig, cmd);
                
				ObjectMapper mapper = new ObjectMapper();
                String json = mapper.writeValueAsString(result);
                testResultJson = StringUtil.toScriptString(json);
				
                // In connect-level mode a made connection is enough; otherwise the same completion
                // and error rules as the test command apply.
                if(formBean.isColumnEditDoConnectLevel() && cmd.isConnect()){
                	isSuccess = true;
				}else{
	                if(cmd.isComplete() && !cmd.isError()){
	                	isSuccess = true;
					}
					
					if(cmd.isError() && cmd.getException() != null){
						throw cmd.getException();
					}
                }
    		} catch(ProtocolException ex){
    			message = ex.getMessage();
    			
    		} catch(Exception ex){
    			message = ex.getMessage();
    		}

			// Return and previous session keys both point at this screen's session; the result
			// JSON stays null when the test threw before it was serialized.
			Dev4000Bean dev4000Bean = new Dev4000Bean();
			dev4000Bean.setReturnKey(formBean.getSessionKey());
			dev4000Bean.setPrevSessionKey(formBean.getSessionKey());
			dev4000Bean.setConfigUCd(formBean.getConfigUCd());
			dev4000Bean.setValueUCd(formBean.getValueUCd());
			dev4000Bean.setTestResultJson(testResultJson);
			dev4000Bean.setValueJson(formBean.getValueJson());
			dev4000Bean.setOptionsJson(formBean.getOptionsJson());
			// columnEdit2 opens the editor whatever the test outcome.
			if(formBean.isCommandAction("columnEdit2")){
				isSuccess = true;
			}
			
			// The command is cleared before either branch; on failure the method sets the
			// column-edit, test and error flags and falls through to render this page with the
			// message.
			formBean.clearCommandAction();
			if(isSuccess){
				ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../col_edit/", dev4000Bean);
				XCWebLog.info("END");
				return forward;
			}
			
			formBean.setColumnEditTestError(true);
	        formBean.setTestMode(true);
	        formBean.setTestError(true);
	        formBean.setTestResultMessage(message);
	    }
		
		 // Deletes the stored data of this entry only when the device process has no status, with
		 // the same steps as the clear in processSave, and reports the result through
		 // dataBaseClearSuccess.
		 if (formBean.isCommandAction("databaseClear")) {
			 
			 // Both success flags start false, so only the action that just ran can show as
			 // successful.
			 formBean.setDataBaseChunkClearSuccess(false);
			 formBean.setDataBaseClearSuccess(false);
			 try {

				DeviceManager devMng = DeviceManager.getInstance();
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				if(devProcStatus == null){
					File configFile = devMng.getConfigFile(configUCd);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, 
							() -> {
								DeviceConfig config = devMng.readDeviceConfig(configUCd);
								DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
								if(vConfig != null){
									vConfig.clearValue();
									devMng.writeDeviceConfig(config);
								}
								return config;
							});
					
				    try {
						XCDataCommandProcessor.stopCommandProcesser();
			    		XCDataCommandProcessor.updateDeviceConfig(15*1000);
					    XCDatabaseTrxFileSystem.removeDatabase(configUCd, valueUCd);
					    XCDatabaseFileSystem.removeDatabase(configUCd, valueUCd);
					} finally {
						XCDataCommandProcessor.startCommandProcesser();
					}		
				    formBean.setDataBaseClearSuccess(true);
				
				}else{
					// While the device is running, only an error message is set and the command
					// cleared; nothing is removed.
					formBean.setErrorMsg("databaseClear" , "データのクリアは停止中に実行してください。");
					formBean.clearCommandAction();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				formBean.setErrorMsg("databaseClear" , "データのクリアに失敗しました。：" + e.getMessage());
				formBean.clearCommandAction();
			}
		}
	    
        // Chunk clear uses the same not-running check and the same processor stop and restart, but
        // calls clearChunkDatabase on the main database only and leaves the value entry unchanged.
        if (formBean.isCommandAction("dataChunkClear")) {
			formBean.setDataBaseChunkClearSuccess(false);
			formBean.setDataBaseClearSuccess(false);
			try {

				DeviceManager devMng = DeviceManager.getInstance();
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				if (devProcStatus == null) {
					File configFile = devMng.getConfigFile(configUCd);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
						DeviceConfig config = devMng.readDeviceConfig(configUCd);
						return config;
					});

					try {
						XCDataCommandProcessor.stopCommandProcesser();
						XCDataCommandProcessor.updateDeviceConfig(15 * 1000);
						XCDatabaseFileSystem.clearChunkDatabase(configUCd, valueUCd);
					} finally {
						XCDataCommandProcessor.startCommandProcesser();
					}
					
					formBean.setDataBaseChunkClearSuccess(true);

				} else {
					formBean.setErrorMsg("dataChunkClear", "データの最適化は停止中に実行してください。");
					formBean.clearCommandAction();
				}

			} catch (Exception e) {
				e.printStackTrace();
				formBean.setErrorMsg("dataChunkClear", "データの最適化に失敗しました。：" + e.getMessage());
				formBean.clearCommandAction();
			}
		}

		// Every path that did not return above ends here, building the page JSON from the stored
		// entry and then overlaying non-null posted values, so unsaved edits and test inputs
		// survive a redisplay.
		try {
			DeviceConfig config = deviceMng.readDeviceConfig(configUCd);
			
			HashMap<String, Object> jsonMap = new HashMap<>();
			
			DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
			if(vConfig != null){
				jsonMap.put("valueName", vConfig.getValueName());
				jsonMap.put("comment", vConfig.getValueComment());
				jsonMap.put("valueMap", vConfig.getValueMap());
				
				for(String key : vConfig.getConfigMap().keySet()) {
					jsonMap.put(key, vConfig.getConfigMap().get(key));
				}
				// The run timing as stored, over a copy that a screen may have posted with its settings.
				jsonMap.put("taskCycleRunType", vConfig.getTaskCycleRunType());
				jsonMap.put("cycleTime", vConfig.getCycleTime());
				jsonMap.put("cycleRunHour", vConfig.getCycleRunHour());
				jsonMap.put("cycleRunMinutes", vConfig.getCycleRunMinutes());
			}
			
			if(formBean.getValueJson() != null && formBean.getValueJson().length() != 0){
				Map<String, Object> valueJsonMap = JsonUtils.toMap(formBean.getValueJson());
				for(String key : valueJsonMap.keySet()){
					Object value = valueJsonMap.get(key);
					if(value == null){
						continue;
					}
					jsonMap.put(key, value);
				}
			}
			
			// A new entry, or one not found in the config, gets a default name when neither the
			// stored nor the posted data has one.
			if(valueUCd == null || valueUCd.length() == 0 || vConfig == null){
				String valueName = (String) jsonMap.get("valueName");
				if(valueName == null || valueName.length() == 0){
					HashMap<String, String> nameMap = new HashMap<>();
					// Collects existing names that begin with 機器データ; an entry that throws while
					// being read is skipped.
					for(String key : config.getDeviceValueMap().keySet()){
						try{
							DeviceValueConfig vCnf = config.getDeviceValueConfig(key);
							String name = vCnf.getValueName();
							if(name.indexOf("機器データ") != 0){
								continue;
							}
							
							nameMap.put(name, key);
						}catch(Exception ex){}
					}
					
					valueName = null;
					// Picks the first unused number, padding 1 to 9 to two digits: with 機器データ01
					// and 機器データ02 taken, the name becomes 機器データ03; from 100 on, the suffix has
					// three or more digits.
					for(long i=1; i <= 999999; i++){
						String idx = i < 10 ? ("0" + i) : ("" + i);
						valueName = "機器データ" + idx;
						if(nameMap.get(valueName) == null){
							break;
						}
					}
					
					jsonMap.put("valueName", valueName);
				}
			}
			
			// Escaped for embedding in page script, like the test result.
			String json = JsonUtils.toJsonCustomEscape(jsonMap);
			formBean.configJson = StringUtil.toScriptString(json);
			
			formBean.deviceHeader = new DeviceHeaderBean(config);
			formBean.totalDiskSize = DeviceValueBean.getDatabaseTotalDiskSize(configUCd, valueUCd);
			
			return null;

		} catch (Exception ex) {
			// Any failure while building the page, a missing config included, shows the common
			// error page with the exception.
			ex.printStackTrace();
			
			DeviceValueConfigBean cf = (DeviceValueConfigBean) formBean;
			cf.setViewException(ex);
			
			ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
			XCWebLog.info("END");
			return forward;
		}
		
	}
	
	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#validate(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.ErrorMap, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	public ForwardMessage validate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {

		// Checks run only for this form type and only for the save or test command.
		if(formBean instanceof DeviceValueConfigBean && 
				(formBean.isCommandAction("save") || formBean.isCommandAction("test"))){
		
			DeviceValueConfigBean valueConfigBean = (DeviceValueConfigBean)formBean;
			DeviceManager devMng = DeviceManager.getInstance();
			/** 値情報存在チェック */
            devMng.checkValueName(valueConfigBean.getConfigUCd(), 
            		valueConfigBean.getValueUCd(),
            		valueConfigBean.getValueName(), 
            		formBean);
            
            // On save, a request to clear data while the device process has a status is rejected;
            // an exception while reading the status adds no error.
            if (formBean.isCommandAction("save")) {
	            Map<String, Object> valueJsonMap = JsonUtils.toMap(valueConfigBean.getValueJson());
	            String databaseClear = (String) valueJsonMap.get("databaseClear");
			    DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
				String configUCd = valueConfigBean.getConfigUCd();
				try {
				    DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				    if("1".equals(databaseClear) && devProcStatus != null){
					    formBean.setErrorMsg("databaseClear" , "データのクリアは停止中に実行してください。");
					    formBean.clearCommandAction();
				    }
				} catch (Exception ex){
				}
            }
            
            // Any error message, from the name check or the clear check, clears the command action
            // before returning.
            if(formBean.hasErrorMsg()){
            	formBean.clearCommandAction();
            }
		}
		return null;
	}
}
