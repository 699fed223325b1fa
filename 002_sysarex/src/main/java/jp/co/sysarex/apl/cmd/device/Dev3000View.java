/*
 * Handles each button action on the device-settings list screen and otherwise shows the list of
 * one device's value settings. doExecute settles the return key and reads the device configuration
 * named by configUCd. It may then start or stop that device's process, and then tests the command
 * actions in a fixed order: back, add, edit, valueEdit, valueDelete, valueCopy, forwardView,
 * tagView, dataView. Most actions end in a redirect whose new bean carries this screen's session
 * key as its return key. Actions that fail or do not redirect fall through to building recordList
 * and deviceHeader and forwarding to the "dev3000" page. doValidate checks only that configUCd is
 * present and made of ASCII letters, digits, underscore and hyphen.
 */
package jp.co.sysarex.apl.cmd.device;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.cmd.dataview.Dat1000Bean;
import jp.co.sysarex.apl.cmd.forward.Frd1000Bean;
import jp.co.sysarex.apl.cmd.tag.Tag1000Bean;
import jp.co.sysarex.apl.common.cmd.ConfigFormBean;
import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;
import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * 
 * 機器設定一覧画面のアクション実行をおこなうコマンド
 *
 */
public class Dev3000View extends ActionCommand {
	
	//CLASSNAME属性
	private static String CLASSNAME = Dev3000View.class.getName();
	
	/** *
	 * アクション実行をする
	 * 
	 */	
	@Override
	public ForwardMessage doExecute(RequestContext requestContext,
			ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		// メソッド名
		String METHODNAME = "doExecute";
		XCWebLog.info("START");
		
		// The cast is unchecked, so a form bean of another type throws ClassCastException here.
		Dev3000Bean inBean = (Dev3000Bean) formBean;
		Dev3000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Dev3000Bean();
		}
		// The previous session key is used only when no return key was set, so a return key
		// carried through earlier redirects is kept.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}
		
		//戻るボタン処理
		if ( inBean.isCommandAction("back") ) {
			// Looks up the screen saved under the return key. Its command action is cleared so
			// that screen does not repeat its last button after the redirect. If no session is
			// found, processing goes on as a normal display.
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if( sessionBean != null ) {
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward =forwardManager.getRedirectForwardMessage( sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
	
		XCAppManager appMng = XCAppManager.getInstance();
		ModelManager modelMng = ModelManager.getInstance();
		DeviceManager deviceMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		
		//選択されている項目データを取得
		String configUCd = inBean.getConfigUCd();
		String valueUCd = inBean.getValueUCd();
		
		DeviceConfig config = null;
		
		// Any failure to read the configuration, whatever its cause, shows the common error page
		// with a message that the settings file does not exist.
		try {
			//設定ファイル読み込み
			config = deviceMng.readDeviceConfig(configUCd);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			ConfigFormBean cf = (ConfigFormBean)formBean;
			cf.setViewException(new Exception("設定ファイルが存在しません。" ));
			ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
			
			XCWebLog.info("END");
			return forward;
		}
		
		// Start and stop act on the device process for this configUCd. Exceptions, including an
		// interrupted 300 ms pause, are only printed, so the list is still shown.
		if( inBean.isCommandAction("start") || inBean.isCommandAction("stop") ) {
			try {
				if( inBean.isCommandAction("start") ) {
					devProcMng.startService(configUCd);
				}
				if( inBean.isCommandAction("stop") ) {
					devProcMng.stopService(configUCd);
				}
				
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		//追加ボタン処理
		if ( inBean.isCommandAction("add") ) {

			//@タイプを取得 @addKey=プロトコルコード, value=値コード設定画面のURL
			ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
			// The value-settings screen URL comes from the protocol data of the device's protocol
			// code. The same URL selects the bean type to create and is the redirect target. No
			// valueUCd is set, so that screen opens for a new value.
			String valueUrl = protocolData.getValueUrl();
			
			DeviceValueConfigBean nextBean = modelMng.createDeviceValueConfigBean(valueUrl);
			nextBean.setConfigUCd(configUCd);
			nextBean.setReturnKey(inBean.getSessionKey());
			
			ForwardMessage forward =forwardManager.getRedirectForwardMessage( valueUrl, nextBean);
			
			XCWebLog.info("END");
			return forward;
		}
		
		//編集ボタン処理
		if ( inBean.isCommandAction("edit") ) {
			try {
				//@タイプを取得 @addKey=プロトコルコード, value=設定画面のURL
				ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
				// With no protocol data the edit button does nothing and the list is shown again
				// without an error message.
				if( protocolData != null ) {
					String deviceUrl = protocolData.getDeviceUrl();
					
					DeviceConfigBean nextBean = modelMng.createDeviceConfigBean(deviceUrl);
					nextBean.setConfigUCd(configUCd);
					nextBean.setReturnKey(inBean.getSessionKey());
					
					ForwardMessage forward =forwardManager.getRedirectForwardMessage( deviceUrl, nextBean);
					
					XCWebLog.info("END");
					return forward;
				}
			} catch( Exception ex ) {
				// Errors are recorded under the "error" key and processing falls through to the
				// list display.
				outBean.setErrorMsg("error", "編集ボタン処理で予期せぬエラー" );
				ex.printStackTrace();
			}
		}
		
		//値の編集ボタン処理
		if ( inBean.isCommandAction("valueEdit") ) {
			try {
				//@タイプを取得 @addKey=プロトコルコード, value=設定画面のURL
				ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
				if( protocolData != null ) {
					String valueUrl = protocolData.getValueUrl();
	
					DeviceValueConfigBean nextBean = modelMng.createDeviceValueConfigBean(valueUrl);
					nextBean.setConfigUCd(configUCd);
					// Unlike add, the selected valueUCd is passed so the next screen edits that
					// existing value.
					nextBean.setValueUCd(valueUCd);
					nextBean.setReturnKey(inBean.getSessionKey());
		
					ForwardMessage forward =forwardManager.getRedirectForwardMessage( valueUrl, nextBean);
					
					XCWebLog.info("END");
					return forward;
				}
			} catch( Exception ex ) {
				outBean.setErrorMsg("error", "値の編集ボタン処理で予期せぬエラー" );
				ex.printStackTrace();
			}
		}
		
		//値の削除ボタン処理
		if ( inBean.isCommandAction("valueDelete") ) {
			try {
				DeviceManager devMng = DeviceManager.getInstance();
				XCFileLockManager lockMng = XCFileLockManager.getInstance();

				// デバイス監視サービスが処理中の場合は削除不可
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				// Any non-null status means the device process is known to the manager, so the
				// delete is refused until communication is stopped.
				if( devProcStatus != null ) {
					outBean.setErrorMsg("delete", "通信を停止してから削除を行ってください。" );
				} else {
					
					ForwardManager frdMng = ForwardManager.getInstance();
					// The value may be deleted only when no forward setting, tag setting or other
					// device configuration refers to it. Otherwise the message built below names
					// each user.
					boolean isForwardUsed = frdMng.isDeviceValueUsed(configUCd, valueUCd);
					
					TagManager tagMng = TagManager.getInstance();
					boolean isTagOutputUsed = tagMng.isDeviceValueUsed(configUCd, valueUCd);
					
					
					boolean isDeviceValueUsed = devMng.isDeviceValueUsed(configUCd, valueUCd);
	
					if( (isForwardUsed == false) && (isTagOutputUsed == false) && (isDeviceValueUsed == false) ) {
	
						// 選択した値情報を削除後に書き出し
						if( valueUCd != null && valueUCd.length() != 0 ) {
							
							File configFile = deviceMng.getConfigFile(configUCd);
							
							// The read, remove and write run under an exclusive lock on the config
							// file's path plus ".lock". The file is read again inside the lock so
							// changes written since the first read are not lost. The returned
							// config replaces the earlier one, so the list shown afterwards no
							// longer contains the deleted value.
							config = lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, ()->{
								//設定ファイル読み込み
								DeviceConfig devConfig = deviceMng.readDeviceConfig(configUCd);
								//設定ファイルから値情報を削除
								devConfig.removeDeviceValue(valueUCd);
								//設定ファイル書き出し
								deviceMng.writeDeviceConfig(devConfig);
								return devConfig;
							});

							
							// The command processor is stopped before the recent and history
							// databases of this value are removed. The finally block restarts it
							// even when a removal throws; that exception then reaches the outer
							// catch.
							try {
								//コマンド処理を停止
								XCDataCommandProcessor.stopCommandProcesser();
								//全コマンド処理の完了を待つ
								XCDataCommandProcessor.updateDeviceConfig(1000 * 15);
								
								//直近データベース削除
								XCDatabaseTrxFileSystem.removeDatabase(configUCd, valueUCd);
								//履歴データベース削除
								XCDatabaseFileSystem.removeDatabase(configUCd, valueUCd);
								
							} finally {
								//コマンド処理を再開
								XCDataCommandProcessor.startCommandProcesser();
							}
							
							
						} else {
							outBean.setErrorMsg("error", "削除処理で予期せぬエラー" );
						}
					} else {
						//使用している設定を集計
						List<String> confs = new ArrayList<>();
						if( isForwardUsed ) {
							confs.add("転送設定");
						}
						if( isTagOutputUsed ) {
							confs.add("タグ設定");
						}
						if( isDeviceValueUsed ) {
							confs.add("機器設定の機種【XC-Connect データ連携】の連携データ");
						}
						// Example: if the value is used by both a forward setting and a tag
						// setting, the message reads "転送設定・タグ設定を削除してから行ってください。", followed by the
						// hint when the connect manager reports on-premises.
						String confJoin = String.join("・", confs);
						
						XCConnectManager xccMng = XCConnectManager.getInstance();
						
						String hint = xccMng.isOnPremises() ? "※タグ設定の削除は表内のタグ設定のリンクから遷移してください。" : "";
						String message = confJoin + "を削除してから行ってください。" + hint;
						
						outBean.setErrorMsg("delete", message );
					}
				}
				
			} catch( Exception ex ) {
				outBean.setErrorMsg("error", "予期せぬエラー" );
				ex.printStackTrace();
			}
		}

		//複製ボタン処理
		if ( inBean.isCommandAction("valueCopy") ) {
			
			String newValueName = inBean.getNewValueName();
			
			// checkValueName returns true when newValueName is rejected. In that case no copy is
			// made and the list is shown again.
			boolean isError = deviceMng.checkValueName(configUCd, "", newValueName, outBean);

			if( isError == false ) {
				try {

					File configFile = deviceMng.getConfigFile(configUCd);
					
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					
					// The copy is made under the same file lock as a delete, and the file is read
					// again inside it. The new value gets a random UUID so its key never equals
					// the source's. Comment, cycle and run-time settings are taken over, and the
					// name is the new one.
					DeviceConfig result = lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, ()->{
						
						//設定ファイル読み込み
						DeviceConfig devConfig = deviceMng.readDeviceConfig(configUCd);
						
						//選択した値情報を取得
						DeviceValueConfig targetVConfig = devConfig.getDeviceValueConfig(valueUCd);
						
						//新しい値情報を作成
						DeviceValueConfig vConfig1 = new DeviceValueConfig();
						
						//値コード（内部）にはコピー元とかぶらないユニークなものを割り当てる。
						vConfig1.setValueUCd(UUID.randomUUID().toString());
						
						//値名（正式名称)
						vConfig1.setValueName(newValueName);
						
						//値のコメント
						vConfig1.setValueComment(targetVConfig.getValueComment());
						
						//周期
						vConfig1.setCycleTime(targetVConfig.getCycleTime());
						//時刻同期タイプ
						vConfig1.setTaskCycleRunType(targetVConfig.getTaskCycleRunType());
						//実行時刻
						vConfig1.setCycleRunHour(targetVConfig.getCycleRunHour());
						//実行分
						vConfig1.setCycleRunMinutes(targetVConfig.getCycleRunMinutes());
						
						// The config map is copied into a new map so that putting valueName does
						// not change the source value's map. This is a shallow copy, so nested
						// objects are shared with the source.
						LinkedHashMap<String, Object> configMap = new LinkedHashMap<>();
						configMap.putAll(targetVConfig.getConfigMap());
						configMap.put("valueName", newValueName);
						vConfig1.setConfigMap(configMap);
						
						// The new value is stored under its own UUID, so the source entry stays
						// untouched.
						devConfig.setDeviceValue( vConfig1.getValueUCd(), vConfig1);
						
						//設定ファイルを書き出す
						deviceMng.writeDeviceConfig(devConfig);
						
						return devConfig;
					});

					// Unlike a delete, the command processor is not stopped here. Only
					// updateDeviceConfig is called, with 15,000 (1000 * 15).
					XCDataCommandProcessor.updateDeviceConfig(1000 * 15);
					
					//画面を更新
					Dev3000Bean dev3000Bean = new Dev3000Bean();
					// The fresh bean holds only configUCd and the original return key. After the
					// redirect to "./", the list reloads without the copy action or new name, and
					// back still leads to the screen before this list.
					dev3000Bean.setConfigUCd(configUCd);
					dev3000Bean.setReturnKey(inBean.getReturnKey());
					
					ForwardMessage forward =forwardManager.getRedirectForwardMessage( "./", dev3000Bean);
					
					XCWebLog.info("END");
					
					return forward;
					
				} catch( Exception e ) {
					// A failed copy sets the "error" message and the list is displayed with the
					// configuration read at the start.
					outBean.setErrorMsg("error", "複製処理で予期せぬエラー" );
					e.printStackTrace();
				}
			}			
		}

		//転送設定
		if ( inBean.isCommandAction("forwardView") ) {
			
			// The forward, tag and data screens each receive the selected config and value codes,
			// plus this screen's session key so they can return here.
			Frd1000Bean frd1000Bean = new Frd1000Bean();
			frd1000Bean.setDeviceConfigUCd(inBean.getConfigUCd());
			frd1000Bean.setDeviceValueUCd(inBean.getValueUCd());
			frd1000Bean.setReturnKey(inBean.getSessionKey());
			
			ForwardMessage forward =forwardManager.getRedirectForwardMessage( "../../forward/list/", frd1000Bean);
			
			XCWebLog.info("END");
			return forward;
		}
		
		//タグ設定
		if ( inBean.isCommandAction("tagView") ) {
			
			Tag1000Bean tag1000Bean = new Tag1000Bean();
			tag1000Bean.setDeviceConfigUCd(inBean.getConfigUCd());
			tag1000Bean.setDeviceValueUCd(inBean.getValueUCd());
			tag1000Bean.setReturnKey(inBean.getSessionKey());
			
			ForwardMessage forward =forwardManager.getRedirectForwardMessage( "../../tag/edit/list/", tag1000Bean);
			
			XCWebLog.info("END");
			return forward;
		}

		//データ閲覧
		if ( inBean.isCommandAction("dataView") ) {
			
			Dat1000Bean dat1000Bean = new Dat1000Bean();
			dat1000Bean.setConfigUCd(inBean.getConfigUCd());
			dat1000Bean.setValueUCd(inBean.getValueUCd());
			dat1000Bean.setReturnKey(inBean.getSessionKey());
			
			ForwardMessage forward =forwardManager.getRedirectForwardMessage( "../../data/view/dat1000", dat1000Bean);
		
			XCWebLog.info("END");
			return forward;
		}

		
		// One DeviceValueBean is built per entry, in the iteration order of the config's value
		// map. An empty map gives an empty recordList.
		if(config != null ) {
			
			ArrayList<DeviceValueBean> array = new ArrayList<>();

			for( String key : config.getDeviceValueMap().keySet() ) {
				DeviceValueConfig vConfig = config.getDeviceValueMap().get(key);
				
				DeviceValueBean value = new DeviceValueBean(config, vConfig);
				array.add(value);
			}
			
			outBean.recordList = array.toArray( new DeviceValueBean[0]);
		}
		// The header is built from the configuration even when config is null.
		outBean.deviceHeader = new DeviceHeaderBean(config);
		
		ForwardMessage forward = forwardManager.getJspForwardMessage( "dev3000", outBean );
		
		XCWebLog.info("END");
		return forward;
		
	}

	/** *
	 * 画面入力値のバリデートをする
	 *
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext,
			ResponseContext responseContext, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		// メソッド名
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		
		ForwardMessage forward = null;
		
		Dev3000Bean inBean  = (Dev3000Bean) formBean;
		
		Dev3000Bean outBean = inBean;
		if( outBean == null ) {
			outBean = new Dev3000Bean();
		}
		
		String configUCd = inBean.getConfigUCd();
		// A missing configUCd records an error and returns a forward to the "dev3000" page. A
		// non-null forward from validation is the value this method returns.
		if( configUCd == null || configUCd.length() == 0 ){
			outBean.setErrorMsg("configUCd", "ERROR");
			forward = forwardManager.getJspForwardMessage( "dev3000", outBean);
		}else {
			//バリデート　設定コード
			//半角英数字、_-記号のみ
			Pattern viewerPattern1 = Pattern.compile("^[A-Za-z0-9_-]+$");
			Matcher viewerMatch1 = viewerPattern1.matcher(configUCd);
			
			if( viewerMatch1.matches() == false) {
				outBean.setErrorMsg("configUCd", "ERROR");
				forward = forwardManager.getJspForwardMessage( "dev3000", outBean);
			}
		}
		
		XCWebLog.info("END");
		// forward stays null when configUCd is valid.
		return forward;

	}
	
	
}
