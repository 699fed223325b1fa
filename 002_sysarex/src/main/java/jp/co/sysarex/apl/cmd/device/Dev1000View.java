/*
 * Serves the device configuration list screen: doExecute checks the start, stop, add, edit,
 * delete, forceDelete, copy and errorList command actions in that order, and then builds the list.
 * Start, stop, delete and forceDelete act on the configuration named by the bean's configUCd and
 * then fall through to render the list, as does a failed copy; add, edit, errorList and a
 * successful copy return a redirect instead. Deleting and copying write configuration files while
 * holding an exclusive lock on the file path plus ".lock". Deleting also pauses the data command
 * processor while that configuration's databases are dropped. The list merges stored
 * configurations with running processes and is forwarded to the dev1000 JSP.
 */
package jp.co.sysarex.apl.cmd.device;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.cmd.system.Sys8000Bean;
import jp.co.sysarex.apl.common.cmd.ConfigFormBean;
import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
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
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Dev1000View extends ActionCommand {
	private static String CLASSNAME = Dev1000View.class.getName();
	
	@Override
	public ForwardMessage doExecute( RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager )
			throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Dev1000Bean inBean = (Dev1000Bean)formBean;
		// The incoming bean is reused as the output, so error messages and flags set below go back
		// to the same page.
		Dev1000Bean outBean = inBean;
		if ( outBean == null ) {
			outBean = new Dev1000Bean();
		}
		
		XCAppManager appMng = XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		ModelManager.getInstance();
		
		// An already set return key is kept; only when none is set yet is the previous session key
		// copied in.
		if ( outBean.getReturnKey() == null ) {
			outBean.setReturnKey( inBean.getPrevSessionKey() );
		}
		
		//開始ボタン、停止ボタン
		if ( inBean.isCommandAction("start") || inBean.isCommandAction("stop") ) {
			String configUCd = inBean.getConfigUCd();

			// Any failure in starting or stopping, whatever its cause, ends the request on the
			// common error page with the fixed missing-configuration message instead of the list.
			try {
				if ( inBean.isCommandAction("start") ) {
					devProcMng.startService( configUCd );
				}
				if ( inBean.isCommandAction("stop") ) {
					devProcMng.stopService( configUCd );
				}
				// Pauses 300 ms before going on to build the list, which reads the process status
				// map.
				Thread.sleep(300L);
			} catch ( Exception ex1 ) {
				ex1.printStackTrace();
				ConfigFormBean cf = outBean;
				cf.setViewException( new Exception("設定ファイルが存在しません。") );
				ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
				XCWebLog.info("END");
				return forward;
			}
		}
				
		//追加ボタン
		if ( inBean.isCommandAction("add") ) {
			try {
				Dev2000Bean dev2000Bean = new Dev2000Bean();
				// The add screen gets this screen's session key as its return key, which
				// Dev2000View's back action uses to find and restore this screen.
				dev2000Bean.setReturnKey( inBean.getSessionKey() );
				ForwardMessage forward = forwardManager.getRedirectForwardMessage("../add/", dev2000Bean);
				XCWebLog.info("END");
				return forward;
			} catch ( Exception ex1 ) {
				// If building the redirect fails, the error is only printed and the request
				// carries on to render the list.
				ex1.printStackTrace();
			}
		}
		
		//編集ボタン
		if ( inBean.isCommandAction("edit") ) {
			String configUCd = inBean.getConfigUCd();
			
			try {
				Dev3000Bean dev3000Bean = new Dev3000Bean();
				dev3000Bean.setConfigUCd( configUCd );
				dev3000Bean.setReturnKey( inBean.getSessionKey() );
				ForwardMessage forward = forwardManager.getRedirectForwardMessage("../detail/", dev3000Bean);
				XCWebLog.info("END");
				return forward;
			} catch ( Exception ex1 ) {
				ex1.printStackTrace();
			}
		}
		
		//削除ボタン
		if ( inBean.isCommandAction("delete") ) {
			String configUCd = inBean.getConfigUCd();

			//削除前のチェック
			try {
				XCFileLockManager lockMng = XCFileLockManager.getInstance();
				
				// 通信停止のチェック
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				// A non-null status means a process exists for this configuration; an ordinary
				// delete refuses rather than stopping it.
				if ( devProcStatus != null ) {
					outBean.setErrorMsg("delete", "通信を停止してから削除を行ってください。");
				} else {
					// 他の設定から使用の場合は削除を許可しない
					ForwardManager frdMng = ForwardManager.getInstance();
					// All three usage checks run, so the message can name every referencing
					// setting and not just the first.
					boolean isForwardUsed = frdMng.isDeviceUsed(configUCd);
					TagManager tagMng = TagManager.getInstance();
					boolean isTagOutputUsed = tagMng.isDeviceUsed(configUCd);
					//XC-Connect データ連携用の設定から使用なっているかチェック
					boolean isDeviceValueUsed = devMng.isDeviceUsed(configUCd);

					if ( isForwardUsed || isTagOutputUsed || isDeviceValueUsed ) {
						// 他の設定から使用の場合は削除を許可しない
						List<String> confs = new ArrayList<String>();
						if (isForwardUsed) confs.add("転送設定");
						if (isTagOutputUsed) confs.add("タグ設定");
						if (isDeviceValueUsed) confs.add("機器設定の機種【XC-Connect データ連携】の連携データ");
						// Example: a configuration used by both forwarding and tags gives those
						// two labels joined by a middle dot, followed by the request to delete
						// them first.
						String confJoin = String.join("・", confs);

						String hint = "";
						XCConnectManager xccMng = XCConnectManager.getInstance();
						// The extra hint about the tag links is added only when running on
						// premises.
						if( xccMng.isOnPremises() ){
							hint = "※タグ設定の削除は表内のタグ設定のリンクから遷移してください。";
						}

						String message = confJoin+"を削除してから行ってください。"
								+hint;
						
						outBean.setErrorMsg("delete", message);
						
					} else {

						// 上記以外は設定ファイルを削除、DB削除
						File configFile = devMng.getConfigFile( configUCd );
						// The configuration is removed while the exclusive lock on its path plus
						// ".lock" is held; if this throws, the outer catch is reached and the
						// databases below are left untouched.
						lockMng.exclusiveLock( configFile.getAbsolutePath()+".lock", true,
								0, () -> { devMng.removeDeviceConfig( configUCd ); return null; } );

						try {
							// The processor is stopped before it is given the changed
							// configuration and before both databases are removed; the finally
							// block restarts it even when a removal throws.
							XCDataCommandProcessor.stopCommandProcesser();
							
							XCDataCommandProcessor.updateDeviceConfig( 15000 );
							
							XCDatabaseTrxFileSystem.removeDatabase( configUCd );
							XCDatabaseFileSystem.removeDatabase( configUCd );
							
						} finally {
							XCDataCommandProcessor.startCommandProcesser();
						}

					}
				}
			} catch ( Exception ex1 ) {
				// Any unexpected failure becomes a generic error message, and the list is still
				// shown.
				outBean.setErrorMsg("error", "削除処理で予期せぬエラー");
				ex1.printStackTrace();
			}
		}

		//強制削除ボタン
		if ( inBean.isCommandAction("forceDelete") ) {
			String configUCd = inBean.getConfigUCd();

			//削除前のチェック
			try {
				// 通信停止のチェック
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				// Unlike delete, a running process is stopped and given 300 ms instead of blocking
				// the deletion.
				if ( devProcStatus != null ) {
					devProcMng.stopService( configUCd );
					Thread.sleep(300L);
				}
					
				// 他の設定から使用の場合は削除を許可しない
				ForwardManager frdMng = ForwardManager.getInstance();
				boolean isForwardUsed = frdMng.isDeviceUsed(configUCd);
				TagManager tagMng = TagManager.getInstance();
				boolean isTagOutputUsed = tagMng.isDeviceUsed(configUCd);
				//XC-Connect データ連携用の設定から使用なっているかチェック
				boolean isDeviceValueUsed = devMng.isDeviceUsed(configUCd);
				
				// References still block a forced delete, with the same message but without the
				// on-premises hint.
				if ( isForwardUsed || isTagOutputUsed || isDeviceValueUsed ) {
					// 他の設定から使用の場合は削除を許可しない
					List<String> confs = new ArrayList<String>();
					if (isForwardUsed) confs.add("転送設定");
					if (isTagOutputUsed) confs.add("タグ設定");
					if (isDeviceValueUsed) confs.add("機器設定の機種【XC-Connect データ連携】の連携データ");
					String confJoin = String.join("・", confs);
					
					String message = confJoin+"を削除してから行ってください。";
					outBean.setErrorMsg("delete", message);
					
				} else {

					// 上記以外は設定ファイルを削除、DB削除
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					// The two-argument lookup is used, and the file is removed only if it exists;
					// a failure while removing it is printed and swallowed, so the databases below
					// are still removed.
					File configFile = devMng.getConfigFile( configUCd, false );
					if ( configFile.exists() ) {
						try {
							lockMng.exclusiveLock( configFile.getAbsolutePath()+".lock", true,
									0, () -> { devMng.removeDeviceConfig( configUCd ); return null; } );
						} catch ( Exception ex1 ) {
							ex1.printStackTrace();
						}
					}

					try {
						XCDataCommandProcessor.stopCommandProcesser();
						
						XCDataCommandProcessor.updateDeviceConfig( 15000 );
						
						XCDatabaseTrxFileSystem.removeDatabase( configUCd );
						XCDatabaseFileSystem.removeDatabase( configUCd );
						
					} finally {
						XCDataCommandProcessor.startCommandProcesser();
					}
				}
			} catch ( Exception ex1 ) {
				// Failures are only printed; unlike delete, no error message is set on the bean.
				ex1.printStackTrace();
			}
		}

		
		//複製ボタン
		if ( inBean.isCommandAction("copy") ) {
			String configUCd = inBean.getConfigUCd();
			String newConfigName = inBean.getNewConfigName();
			
			//名称の必須チェック
			boolean isError = devMng.checkConfigName( "", newConfigName, outBean );
			// A true result from checkConfigName means the new name failed the check, so nothing
			// is copied and the list is rendered again.
			if ( !isError ) {
				// The copy gets a fresh random UUID as its key, and the lock is taken on the new
				// file's path, not the source's.
				String newConfigUCd = UUID.randomUUID().toString();

				try {
					//複製先の設定ファイル
					final File configFile = devMng.getConfigFile(newConfigUCd);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					DeviceConfig config = lockMng.exclusiveLock( configFile.getAbsolutePath()+".lock", true,
							0, () -> {
								// The source is read inside the lock; model, protocol and
								// auto-start are carried over, and the config map is copied with
								// its configName entry replaced by the new name.
								DeviceConfig target = devMng.readDeviceConfig(configUCd);

								DeviceConfig result = null;
								result = new DeviceConfig();
								result.setConfigUCd(newConfigUCd);
								result.setConfigName(newConfigName);
								result.setModelCd(target.getModelCd());	
								result.setProtocolCd(target.getProtocolCd());
								result.setAutoStart(target.isAutoStart());
								
								LinkedHashMap<String, Object> configMap = new LinkedHashMap<String, Object>();
								configMap.putAll(target.getConfigMap());
								configMap.put("configName", newConfigName);
								result.setConfigMap(configMap);

								// Each device value is given a new random value key and has its
								// value cleared, then is stored in the copy under that new key, so
								// no value key in the copy matches the source.
								for ( String key : target.getDeviceValueMap().keySet() ) {
									DeviceValueConfig vConfig = target.getDeviceValueConfig(key);
									vConfig.setValueUCd( UUID.randomUUID().toString() );
									vConfig.clearValue();
									result.setDeviceValue( vConfig.getValueUCd(), vConfig );
								}
								
								devMng.writeDeviceConfig( result );
								return result;
							} );
					
					// After the new file is written, the processor is given the updated
					// configuration and the browser is redirected to a fresh list.
					XCDataCommandProcessor.updateDeviceConfig( 15000 );
					
					Dev1000Bean dev1000Bean = new Dev1000Bean();
					ForwardMessage forward = forwardManager.getRedirectForwardMessage("./", dev1000Bean);
					XCWebLog.info("END");
					return forward;

				} catch ( Exception ex1 ) {
					// A failed copy sets a generic error message and falls through to render the
					// list.
					outBean.setErrorMsg("error", "複製処理で予期せぬエラー");
					ex1.printStackTrace();
				}
			}
		}

		//エラーデータ一覧ボタン
		if ( inBean.isCommandAction("errorList") ) {
			try {
				Sys8000Bean sys8000Bean = new Sys8000Bean();
				sys8000Bean.setReturnKey( inBean.getSessionKey() );
				sys8000Bean.setLocationType("device");
				sys8000Bean.setTitleText("エラーデータ一覧");
				sys8000Bean.setPathText("TOP > 機器設定の一覧 > エラーデータ一覧");
				ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../error_list/", sys8000Bean);
				XCWebLog.info("END");
				return forward;
			} catch ( Exception ex1 ) {
				ex1.printStackTrace();
			}
		}

		// Keyed by configuration key in insertion order: stored configurations come first, then
		// any running process whose configuration is not among them, built with the true flag.
		// Example: files A and B plus processes for B and C give A, B, C, with C built from its
		// process status.
		LinkedHashMap<String, DeviceHeaderBean> deviceMap = new LinkedHashMap<String, DeviceHeaderBean>();

		//ここに一覧取得処理を実行
		DeviceConfig[] configList = devMng.getDeviceConfigList();
		for ( DeviceConfig config : configList ) {
			DeviceHeaderBean record = new DeviceHeaderBean( config );
			deviceMap.put( record.getConfigUCd(), record );
		}

		LinkedHashMap<String, DeviceProcessStatus> processStatusMap = devProcMng.getStatusMap();
		for ( String configUCd : processStatusMap.keySet() ) {
			if ( deviceMap.get(configUCd) != null ) continue;
			
			DeviceProcessStatus status = processStatusMap.get(configUCd);
			DeviceHeaderBean record = new DeviceHeaderBean( status.getDeviceConfig(), true );
			deviceMap.put( record.getConfigUCd(), record );
		}

		// 通信データ保存(DataBase)
		String errorRootPath = appMng.getAppConfig("xciot.path.error.database.trx");
        // The saved-error-data flag is true only when XCFileUtils.getFileDirPath returns non-null
        // for the absolute form of the configured error database path.
        File errorRootFile = new File( errorRootPath );
        errorRootPath = errorRootFile.getAbsolutePath();
        if ( XCFileUtils.getFileDirPath(errorRootPath) != null ) {
        	outBean.setDbSaveErrData( true );
        } else {
        	outBean.setDbSaveErrData( false );
        }
		
		// The merged map becomes the record array, in the same order.
		outBean.recordList = deviceMap.values().toArray( new DeviceHeaderBean[0] );
		
		// Configurations listed by getConfigErrorList are passed to the page separately from the
		// record list.
		outBean.setCorruptedList( devMng.getConfigErrorList() );
		
		ForwardMessage forward = forwardManager.getJspForwardMessage("dev1000", outBean);
		
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * Does no checks and always returns null.
	 */
	@Override
	public ForwardMessage doValidate( RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager )
			throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		
		ForwardMessage forward = null;
		
		XCWebLog.info("END");
		return forward;
	}

}
