/*
 * Shared actions for the forward-data settings screen: subclasses call processInit to handle the
 * screen's command actions and rebuild the form, processSave to merge the form into the stored
 * forward configuration, and processBack to return to the calling screen. Form state travels as
 * one JSON string in the bean's data JSON. processInit rebuilds that string from the stored
 * ForwardDataConfig overlaid with posted values, and processSave unpacks it into the config's
 * settings map. Return navigation uses the return key, a session key that points at the caller's
 * SessionBean. When no session is found, processBack returns null and processSave falls back to
 * the forward detail screen.
 */
package jp.co.sysarex.apl.common.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.forward.Frd3000Bean;
import jp.co.sysarex.apl.cmd.forward.Frd5000Bean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessStatus;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.FileUtil;

public abstract class ForwardDataConfigView extends ActionCommand {
	private static String CLASSNAME = ForwardDataConfigView.class.getName();
	
	/**
	 * 
	 * <P>戻る時処理</P>
	 *
	 * @param requestContext
	 * @param responseContext
	 * @param formBean
	 * @return 転送メッセージ
	 */
	protected ForwardMessage processBack(
			RequestContext requestContext,
			ResponseContext responseContext,
			ForwardDataConfigBean formBean,
			ForwardMessageManager forwardManager) {
		
		ForwardMessage forward = null;
		
		// Looks up the caller's session state by the return key; a null result means there is no
		// screen to go back to, and the method returns null.
		SessionBean sessionBean = this.getSessionBean(formBean.getReturnKey());
		if (sessionBean != null) {
			
			// Clears the command action stored on the caller's form so the redirected screen does
			// not see its pending action again.
			sessionBean.inBean.clearCommandAction();
			
			forward = forwardManager.getRedirectForwardMessage(
					sessionBean.action.path, 
					sessionBean.inBean);
			
			XCWebLog.info("END");
			return forward;
			
		}
		
		return null;
		
	}
	
	
	/**
	 * 
	 * <P>登録処理</P>
	 *
	 * @param requestContext
	 * @param responseContext
	 * @param formBean
	 * @param forwardManager
	 * @return 転送メッセージ
	 * @throws Exception 
	 */
	protected ForwardMessage processSave(
			RequestContext requestContext,
			ResponseContext responseContext,
			ForwardDataConfigBean formBean,
			ForwardMessageManager forwardManager) throws Exception {
		
		ForwardMessage forward = null;
		
		String configUCd = formBean.getConfigUCd();
		String dataUCd = formBean.getDataUCd();
		ForwardManager frdMng = ForwardManager.getInstance();
		
		// Settings posted by the screen, keyed by setting name; they are copied into the data
		// config inside the lock below.
		Map<String, Object> topicDataMap = 
				JsonUtils.toMap(formBean.getDataJson());
		
		File configFile = frdMng.getForwardConfigFile(configUCd);
		
		XCFileLockManager lockMng = XCFileLockManager.getInstance();
		
		// The read, merge and write all run inside the callback given to the lock manager, keyed
		// on the config file's absolute path plus ".lock", so they happen under one lock. The
		// config the callback returns becomes result, which is used afterwards for the
		// detail-screen redirect.
		ForwardConfig result = (ForwardConfig) lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, 
			() -> {
				
				ForwardConfig config = frdMng.readForwardConfig(configUCd);
				
				ForwardDataConfig dataConfig = new ForwardDataConfig();
				
				// A null or empty data ID means a new data set, which gets a random UUID;
				// otherwise the existing entry is fetched by its ID and updated.
				if (dataUCd != null && dataUCd.length() != 0) {
					dataConfig = config.getForwardDataConfig(dataUCd);
				} else {
					dataConfig = new ForwardDataConfig();
					dataConfig.setDataUCd(UUID.randomUUID().toString()); // 転送データ固有IDを割り当て
				}
				
				// 転送データ基本情報を設定
				dataConfig.setDataName(formBean.getDataName());
				dataConfig.setDataComment(formBean.getComment());
				dataConfig.setCycleTime(formBean.getCycleTime());
				
				// 転送データ項目値をすべて設定
				for (String key : topicDataMap.keySet()) {
					Object value = topicDataMap.get(key);
					// Null values are skipped, so a key posted as null leaves any value already
					// set for that key in place instead of clearing it.
					if (value == null) continue;
					dataConfig.setConfig(key, value);
				}
				
				
				// Stamps the modification time, then stores the entry in the config under its ID
				// before the whole config is written.
				dataConfig.updateDataLastModified();
				config.setForwardDataConfig(dataConfig.getDataUCd(), dataConfig);
				
				// 書き込み
				frdMng.writeForwardConfig(config);
				
				return config;
		});
		
		// スプール側さんのデータ設定を更新
		XCDataCommandProcessor.updateDeviceConfig(15000);
		
		
		// After saving, goes back to the calling screen if its session is still available;
		// otherwise redirects to the forward detail screen for this config.
		SessionBean sessionBean = this.getSessionBean(formBean.getReturnKey());
		if (sessionBean != null) {
			
			sessionBean.inBean.clearCommandAction();
			
			forward = forwardManager.getRedirectForwardMessage(
					sessionBean.action.path, 
					sessionBean.inBean);
			
			XCWebLog.info("END");
			return forward;
			
		} else {
			// 詳細へ戻る
			Frd3000Bean frd3000Bean = new Frd3000Bean();
			frd3000Bean.setConfigUCd(result.getConfigUCd());
			
			forward = forwardManager.getRedirectForwardMessage(
				"/app/forward/detail/", 
				frd3000Bean);
			
			XCWebLog.info("END");
			return forward;
		}
		
	}
	
	
	/**
	 * 
	 * <P>転送データ設定画面初期化処理</P>
	 *
	 * @param requestContext
	 * @param responseContext
	 * @param formBean
	 * @param forwardManager
	 * @return 転送メッセージ
	 * @throws Exception 
	 */
	protected ForwardMessage processInit(
			RequestContext requestContext,
			ResponseContext responseContext,
			ForwardDataConfigBean formBean,
			ForwardMessageManager forwardManager) throws Exception {
		
		XCAppManager.getInstance();
		ForwardModelManager modelMng = ForwardModelManager.getInstance();
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		
		// Without a return key, falls back to the previous session key so that processBack and
		// processSave can later return to the screen that opened this one.
		if (formBean.getReturnKey() == null) {
			formBean.setReturnKey(formBean.getPrevSessionKey());
		}
		
		String configUCd = formBean.getConfigUCd();
		String dataUCd = formBean.getDataUCd();
		
		
		// サービス開始／停止 ####################################################
		
		if (formBean.isCommandAction("start") || formBean.isCommandAction("stop")) {
			try {
				
				if (formBean.isCommandAction("start")) {
					frdProcMng.startService(configUCd);
				}
				
				if (formBean.isCommandAction("stop")) {
					frdProcMng.stopService(configUCd);
				}
				
				// Pauses 300 ms after the start or stop call before the screen is rebuilt.
				Thread.sleep(300);
			
			} catch (Exception e) {
				e.printStackTrace();
				
				// Any failure of start or stop shows the common error page with a fixed message
				// instead of the screen.
				ConfigFormBean cf = formBean;
				cf.setViewException(new Exception("設定ファイルが存在しません。"));
				ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
				XCWebLog.info("END");
				return forward;
			}
		}
		
		
		
		// 転送先編集 ############################################################
		
		if (formBean.isCommandAction("edit")) {
			try {
				
				ForwardConfig config = frdMng.readForwardConfig(configUCd);
				ForwardModelManager.ForwardProtocolData protocolData = 
						modelMng.getForwardProtocolData(config.getProtocolCd());
				
				// An unknown protocol code leaves edit without effect: control falls through and
				// the screen is redisplayed.
				if (protocolData != null) {
					String serverUrl = protocolData.getServerUrl();
					
					ForwardConfigBean nextBean = modelMng.createConfigBean(serverUrl);
					
					nextBean.setConfigUCd(configUCd);
					// Passes this screen's session key so the protocol settings screen can return
					// here.
					nextBean.setPrevSessionKey(formBean.getSessionKey());
					ForwardMessage forward = forwardManager.getRedirectForwardMessage(
							serverUrl, nextBean);
					XCWebLog.info("END");
					return forward;
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				
				ConfigFormBean cf = formBean;
				cf.setViewException(new Exception("設定ファイルが存在しません。"));
				ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
				XCWebLog.info("END");
				return forward;
			}
		}
		
		
		// テスト処理 ############################################################
		
		if (formBean.isCommandAction("test")) {
			
			boolean isSuccess = false;
			formBean.setTestMode(true);
			String message = null;
			
			try {
				Map<String, Object> dataMap = 
						JsonUtils.toMap(formBean.getDataJson());
				
				// Builds a temporary data config from the posted form, with a fresh UUID; it is
				// not written here, so a test leaves the stored settings as they are.
				ForwardDataConfig vConfig = new ForwardDataConfig();
				vConfig.setDataUCd(UUID.randomUUID().toString()); // 転送データ固有IDを割り当て
				vConfig.setDataName(formBean.getDataName());
				vConfig.setDataComment(formBean.getComment());
				vConfig.setCycleTime(formBean.getCycleTime());
				
				for (String key : dataMap.keySet()) {
					Object value = dataMap.get(key);
					if (value == null) continue;
					vConfig.setConfig(key, value);
				}
				
				ForwardProtocolCommand cmd = new ForwardProtocolCommand("test", vConfig);
				
				formBean.setTestResultCommand(cmd);
				
				// テスト用転送データを転送先のプロトコルで実行
				ForwardProcessManager fpm = ForwardProcessManager.getInstance();
				ForwardConfig config = frdMng.readForwardConfig(configUCd);
				Object result = fpm.executeTestCommand(config, vConfig, cmd);
				
				// 実行結果を取得
				ObjectMapper mapper = new ObjectMapper();
				// The protocol's result is serialized with Jackson and escaped for embedding in a
				// script string before it goes on the form.
				String json = mapper.writeValueAsString(result);
				String valueJson = StringUtil.toScriptString(json);
				formBean.setTestResultJson(valueJson);
				
				// Success needs the command to be both complete and error-free; a recorded
				// exception is rethrown so that its message reaches the catch below.
				if (cmd.isComplete() && !cmd.isError()) {
					isSuccess = true;
				}
				
				if (cmd.isError() && cmd.getException() != null) {
					throw cmd.getException();
				}
				
			} catch (Exception ex) {
				message = ex.getMessage();
			}
			
			// Any failure, including an exception thrown before the command ran, marks the test as
			// errored and stores that exception's message, which may be null.
			if (!isSuccess) {
				formBean.setTestError(true);
				formBean.setTestResultMessage(message);
			}
			
		}
		
		// 一時ファイルをクリアする
		if (formBean.isCommandAction("stockFileClear")) {
			formBean.setForwardFileClearSuccess(false); // 失敗状態にしておく
			try {
				
				// 停止状態から実行
				ForwardProcessStatus frdProcStatus = 
						frdProcMng.getStatus(configUCd);
				
				// A null status from the process manager is taken as stopped. Any other status
				// refuses the clear, sets an error message and drops the command action.
				if (frdProcStatus == null) {
					
					if (configUCd != null && dataUCd != null) {
						
						// 設定読み込み
						ForwardConfig config = frdMng.readForwardConfig(configUCd);
						ForwardDataConfig dataConfig = config.getForwardDataConfig(dataUCd);
						
						ForwardModelManager.ForwardProtocolData protocolData = 
								modelMng.getForwardProtocolData(
										config.getProtocolCd());
						
						if (protocolData != null) {
							// プロセッサクラスをインスタンスリフレクション
							try {
								String className = protocolData.getProcessClass();
								// The protocol's processor class is loaded by name and built with
								// its no-arg constructor. If it is missing or is not an
								// AbstractForwardProtocol, the clear-success flag stays false and
								// no error message is set.
								Class<?> classObject = Class.forName(className);
								Object object = classObject.getDeclaredConstructor().newInstance();
								
								if (object instanceof AbstractForwardProtocol) {
									AbstractForwardProtocol proto =
										(AbstractForwardProtocol) object;
									
									// ファイル削除
									for (int i=0; i<2; i++) {
										File[] trxFiles = 
												proto.getTrxFile(config, dataConfig);
										for (File file : trxFiles) {
											FileUtil.delete(file);
										}
									}
									
									formBean.setForwardFileClearSuccess(true); // 成功状態にする
								}
								
							} catch (Exception ex) {
								//対象クラスが存在していない場合 
								ex.printStackTrace();
							}
						}
					}
					
				} else {
					formBean.setErrorMsg("stockFileClear", "データのクリアは停止中に実行してください。");
					formBean.clearCommandAction();
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				formBean.setErrorMsg("stockFileClear", "データのクリアに失敗しました。：" + e.getMessage());
				formBean.clearCommandAction();
			}
		}
		
		
		// 画面表示
		
		Map<String, Object> dataMap = new java.util.HashMap<>();
		
		try {
			
			ForwardConfig config = frdMng.readForwardConfig(configUCd);
			ForwardDataConfig dataConfig = config.getForwardDataConfig(dataUCd);
			
			// 既存データの復元
			if (dataConfig != null) {
				dataMap.put("dataName", dataConfig.getDataName());
				dataMap.put("comment", dataConfig.getDataComment());
				for (String key : dataConfig.getConfigMap().keySet()) {
					dataMap.put(key, dataConfig.getConfigMap().get(key));
				}
				// The cycle as stored, over a copy that a screen may have posted with its settings.
				dataMap.put("cycleTime", dataConfig.getCycleTime());
			}
			
			// Posted JSON is overlaid last, so any non-null posted value wins over the stored one.
			// A redisplayed form, for example after test, therefore shows what was entered.
			if (formBean.getDataJson() != null && formBean.getDataJson().length() != 0) {
				Map<String, Object> dataJsonMap = JsonUtils.toMap(formBean.getDataJson());
				for (String key : dataJsonMap.keySet()) {
					Object value = dataJsonMap.get(key);
					if (value == null) continue;
					dataMap.put(key, value);
				}
			}
			
			// 転送データ名の補完
			features:{
				
				// 新規追加のみ
				if (dataUCd != null && dataUCd.length() != 0 && dataConfig != null) {
					break features;
				}
				
				String dataName = (String) dataMap.get("dataName");
				
				// Collects the names of existing data sets that start with the default prefix,
				// then takes the first free numbered name. Numbers below 10 get a leading zero, so
				// with 転送データ01 and 転送データ02 in use the result is 転送データ03, and number 10 gives
				// 転送データ10. Entries that fail to read are ignored.
				if (dataName == null || dataName.length() == 0) {
					HashMap<String, String> nameMap = new HashMap<>();
					for (String key : config.getForwardDataMap().keySet()) {
						try {
							ForwardDataConfig dataCnf = config.getForwardDataConfig(key);
							String name = dataCnf.getDataName();
							if (name.indexOf("転送データ") != 0) continue;
							nameMap.put(name, key);
						} catch (Exception ex) {}
					}
					
					dataName = null;
					// If every number up to 999999 is taken, the last candidate tried is kept as
					// the name.
					for (long i=1; i<=999999; i++) {
						String idx = (i < 10L) ? ("0" + i) : (i + "");
						
						dataName = "転送データ" + idx;
						if (nameMap.get(dataName) == null) {
							break;
						}
					}
					
					dataMap.put("dataName", dataName);
				}
			}
			
			// コンフィグヘッダ処理
			formBean.configHeader = new ForwardBean(config);
			
			// The merged map replaces the posted JSON on the form.
			String json = JsonUtils.toJsonCustomEscape(dataMap);
			formBean.setDataJson(json);
		
		} catch (Exception ex) {
			// Any failure while reading or merging shows the common error page, carrying the
			// exception itself.
			ex.printStackTrace();
			
			ConfigFormBean cf = formBean;
			cf.setViewException(ex);
			ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
			XCWebLog.info("END");
			return forward;
		}
		
		// データ項目マッピング
		if (formBean.isCommandAction("columnEdit")) {
			Map<String, Object> options = null;
			if (formBean.getOptionsJson() != null &&
					formBean.getOptionsJson().length() != 0) {
				options = JsonUtils.toMap(formBean.getOptionsJson());
			}
			
			List<Map<String, Object>> defaultValues = null;
			if (options != null) {
				defaultValues = (List<Map<String, Object>>) options.get("defaultValues");
			}
			
			String columnMappingJson = (String) dataMap.get("columnMappingJson");
			List<Object> array = new ArrayList<>();
			
			// カラムマッピング設定が未設定の場合
			if (columnMappingJson == null || columnMappingJson.length() == 0) {
				
				// デフォルト値がテーブルから渡されている場合
				if (defaultValues != null && defaultValues instanceof List) {
					for (Map<String, Object> defaultValue : defaultValues) {
						Map<String, Object> column = new LinkedHashMap<>();
						for (String key : defaultValue.keySet()) {
							column.put(key, defaultValue.get(key));
						}
						array.add(column);
					}
				}
			
			// カラムマッピング設定が済の場合
			} else {
				array = JsonUtils.toArray(columnMappingJson);
			}
			
			// The mapping list is stored back into dataMap as a JSON string. dataMap is then
			// serialized and parsed again only to pass that string to the column screen.
			String arrJson = JsonUtils.toJson(array);
			dataMap.put("columnMappingJson", arrJson);
			String dataJson = JsonUtils.toJson(dataMap);
			
			// Clears the action before leaving, so returning to this screen does not reopen the
			// column editor.
			formBean.clearCommandAction();
			
			Frd5000Bean frd5000Bean = new Frd5000Bean();
			// The column screen gets this screen's session key as its return key, along with the
			// config ID and the options JSON.
			frd5000Bean.setReturnKey(formBean.getSessionKey());
			frd5000Bean.setConfigUCd(formBean.getConfigUCd());
			frd5000Bean.setOptionsJson(formBean.getOptionsJson());
			
			if (dataJson != null && dataJson.length() != 0) {
				Map<String, Object> dataJsonMap =
						JsonUtils.toMap(dataJson);
				frd5000Bean.setColumnMapJson((String) dataJsonMap.get("columnMappingJson"));
			}
			
			// The redirect path is relative to the current URL.
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../" + "column/", frd5000Bean);
			XCWebLog.info("END");
			return forward;
		}
		
		// Null when no command redirected or failed.
		return null;
		
	}
	
	
	/**
	 * 
	 * <P>検証処理</P>
	 * 
	 * @param requestContext
	 * @param responseContext
	 * @param formBean
	 * @param errorMap
	 * @return 転送メッセージ
	 */
	public ForwardMessage validate(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap,
			ForwardMessageManager forwardManager) throws ValidateException {
		
		
		// Only the save action of this bean type is checked; every other action passes with no
		// errors.
		if (formBean instanceof ForwardDataConfigBean &&
				formBean.isCommandAction("save")) {
			
			ForwardDataConfigBean dataConfigBean = (ForwardDataConfigBean) formBean;
			
			String configUCd = dataConfigBean.getConfigUCd();
			String dataUCd = dataConfigBean.getDataUCd();
			
			JsonUtils.toMap(dataConfigBean.getDataJson());
			
			
			String dataName = dataConfigBean.getDataName();
			
			ForwardManager frdMng = ForwardManager.getInstance();
			// The name check records any problem on the form itself; the errors are read back
			// through hasErrorMsg.
			frdMng.checkDataName(configUCd, dataUCd, dataName, formBean);
			
			// 失敗時にはコマンドアクションを削除
			if (formBean.hasErrorMsg()) {
				// Clearing the action means a later check for the save action no longer matches
				// once validation has failed.
				formBean.clearCommandAction();
			}
		}
		
		return null;
	}

}
