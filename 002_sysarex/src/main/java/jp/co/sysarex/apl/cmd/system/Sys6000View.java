/*
 * Runs the settings-import screen as a web command, with one request method that branches on the
 * form's command action. A back action redirects to the system menu. import_upload unpacks an
 * uploaded tar.gz archive into a new UUID work folder under the configured import path.
 * import_cancel cancels a running import task. import checks the chosen device, forward and tag
 * entries against existing config names and then starts a TaskSettingImport through TaskManager.
 * These three actions end in a redirect; otherwise the display path reads the work folder's
 * export.json, builds the screen's record lists, and adds progress from the first active import
 * task plus the current device and forward counts.
 */
package jp.co.sysarex.apl.cmd.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.cmd.TagBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.task.TaskManager;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.TarCompressorUtil;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceManagerException;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.commons.io.FileUtils;

/**
 * Pairs doExecute, which does all of the work, with doValidate, which adds no checks of its own.
 */
public class Sys6000View extends ActionCommand{
	/** クラス名 */
	private static String CLASSNAME = Sys6000View.class.getName();
	
    /**
     * The action branches read from inBean and write to outBean, which is the same object whenever
     * a form bean is passed in. Everything set here is what the redirect target or the sys6000 JSP
     * receives.
     */
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
            ForwardMessageManager forwardManager) throws CommandExecuteException {
        String METHODNAME = "doExecute";
        XCWebLog.info("START");
        
        Sys6000Bean inBean = (Sys6000Bean) formBean;
        
        Sys6000Bean outBean = inBean;
        if (outBean == null)
        {
        	outBean = new Sys6000Bean();
        }

        // The return key is kept across the redirects back to this screen; only the first request
        // fills it, from the previous session key.
        if (outBean.getReturnKey() == null)
        {
            outBean.setReturnKey(inBean.getPrevSessionKey());
        }
        
        XCAppManager appMng = XCAppManager.getInstance();
        
    	// Returns to the caller whose session bean is stored under the return key, before any
    	// error clearing or task work.
    	if (inBean.isCommandAction("back"))
    	{
    		//****************************
    		//* 復帰の処理
    		//****************************
            
            //呼び出し元へ復帰
    		SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
    		// Falls back to an empty Sys1000Bean when no session bean is found or the stored bean
    		// has another type, so the redirect always has a bean to carry.
    		Sys1000Bean returnBean = new Sys1000Bean();
    		if (sessionBean != null)
    		{
    			//復帰データ用インスタンスの存在を確認する
    			if (sessionBean.inBean != null)
    			{
    				// Clears the stored bean's command action so that returning to it does not run
    				// its last action again.
    				sessionBean.inBean.clearCommandAction();
    			}
    			if (sessionBean.inBean != null && sessionBean.inBean instanceof Sys1000Bean)
    			{
    				returnBean = (Sys1000Bean)sessionBean.inBean;
    			}
    		}
    		ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/system/", returnBean);
    		
            XCWebLog.info("END");
    		return forward;
    	}
    	
        // Drops messages from earlier requests, so getErrorMsgList later reflects only what this
        // request found.
        outBean.clearErrorMsg();
        
        // Set by each action branch that must leave through a redirect. When it is still false
        // after the branches, control falls through to the display steps, and that is how import
        // validation errors reach the screen.
        boolean isRedirect = false;
        
        
    	//タスクのインスタンスを取り出す
        TaskManager taskManager = TaskManager.getInstance();
        
        //*******************************************
        //* taskはインポート処理のタスク設定クラスのインスタンス
        //*******************************************
        TaskSettingImport task = new TaskSettingImport();
        
        if (inBean.isCommandAction("import_upload"))
        {
        	// *************************************************************
        	// * アップロードが完了して一時フォルダに保存された際の処理
        	// *************************************************************
        	inBean.clearCommandAction();

        	// The work directory setting is needed by both upload and display; when it is missing,
        	// the upload only records an error and still redirects.
        	String trxPath = appMng.getAppConfig("xciot.path.setting.import.trx");
        	if (trxPath == null)
        	{
              	//インポート作業ディレクトリ未設定
        		outBean.setErrorMsg("error", "予期せぬエラーが発生しました。システム設定の出力パスに未設定の内容があります。");
        	}
        	else
        	{
        		//trxUCdが設定されていたらそのディレクトリを削除
        		if (inBean.getTrxUcd() != null && !"".equals(inBean.getTrxUcd()))
        		{
        			// Removes the previous upload's work folder before a new one is made, so each
        			// screen keeps at most one unpacked archive.
        			String ucd = inBean.getTrxUcd();
        			File ucdFolder = new File(FileUtil.pathAppend(new String[]{trxPath, ucd}));
        			try
        			{
        				// Deletes only when the folder's canonical path lies strictly below
        				// trxPath. A trxUcd such as ".." or an empty segment can therefore never
        				// remove trxPath itself or anything outside it.
        				if (ucdFolder.exists() && isInsideFolder(new File(trxPath), ucdFolder))
        				{
        					FileUtil.deleteRecursively(ucdFolder);
        				}
        			}
        			catch (Exception e)
        			{
        				e.printStackTrace();
        			}
        			// The id and uploaded flag are cleared even if the delete failed, because the
        			// exception is only printed.
        			outBean.setTrxUcd(null);
	        		outBean.setUploaded(false);
        		}
        		
        		if (inBean.getSettingExportFile() != null)
        		{
                	UploadFileBean uploadFile = inBean.getSettingExportFile();
                	String fileName = uploadFile.getUploadFileName();
                	try
            		{
                		// A random UUID names the new work folder, so uploads from different
                		// screens never share a directory.
                		String ucd = UUID.randomUUID().toString();
            			File ucdFolder = new File(FileUtil.pathAppend(new String[]{trxPath, ucd}));
            			ucdFolder.mkdirs();
            			
            			//一旦展開させる
                		TarCompressorUtil.extractTarGz(Paths.get(uploadFile.getFilePath()), Paths.get(ucdFolder.getAbsolutePath()));
                		
                		//ファイルの転送
                		FileUtils.moveFile(uploadFile.getFile(), new File(FileUtil.pathAppend(new String[]{ucdFolder.getAbsolutePath(), fileName})));

                		// The folder id and file name are stored only after both the extraction
                		// and the move succeed. On failure trxUcd stays empty, and the display
                		// step then shows no records.
                		outBean.setTrxUcd(ucd);
                		outBean.setTargetFileName(fileName);
            		}
                	catch (IOException e)
                	{
                		// IOException from the tar extraction or the file move is reported as a
                		// damaged file; any other exception gets the unexpected-error text. Both
                		// messages include the file name and exception text.
                		e.printStackTrace();
                		outBean.setErrorMsg("error", "展開中にエラーが発生しました。ファイル["+fileName+"]が破損している可能性があります。:"+e.getMessage());
                	}
                	catch (Exception e)
                	{
                		e.printStackTrace();
                		outBean.setErrorMsg("error", "予期せぬエラーが発生しました。ファイル["+fileName+"]が破損している可能性があります。:"+e.getMessage());
                	}
        		}
        		else
        		{
        			// No uploaded file reached the command, so the user is asked to upload again.
        			outBean.setErrorMsg("error", "インポートファイルの確認ができませんでした。再度アップロードしてください。");
        		}
        	}
        	// The redirect carries outBean, so the next GET finds trxUcd and builds the record
        	// lists from the unpacked export.json.
        	isRedirect = true;
        }
        
        
    	if (inBean.isCommandAction("import_cancel"))
    	{
    		//***********************************
    		//* キャンセル処理
    		//***********************************
    		inBean.clearCommandAction();
    		// A null task id skips the cancel, and the page still redirects.
    		String taskId = inBean.getTaskId();
    		// The cancel runs under this command instance's monitor, which is the same lock the
    		// import branch holds while starting a task.
    		synchronized(this)
    		{
        		if (taskId != null)
        		{
        			taskManager.cancelTask(taskId);
        		}
    		}
        	isRedirect = true;
    	}

        
    	// The import branch first tidies the task list, then validates the chosen items and either
    	// starts the task or leaves errors for the display path.
    	if (inBean.isCommandAction("import"))
    	{
    		//********************************************
    		//* インポート取込側の処理実行
    		//********************************************
    		inBean.clearCommandAction();
    		
        	//期限が切れたタスクのリソース開放
        	taskManager.cleanUpExpiredTasks();
    		
    		//インポート処理が完了しているものがあれば削除、一つでも動いていたらエラー表示で取り込み実行させない
        	boolean isProcessNotFinish = false;
    		try
    		{
    			// Finished import tasks are removed from the manager, while any unfinished one
    			// blocks a new import. For example, with one finished and one running task, the
    			// finished one is cleared and the flag is set.
    			String[] taskIdList = taskManager.findTaskIdList(task.getTaskType());
    			if (taskIdList != null)
    			{
    				for (String taskId : taskIdList)
    				{
    					if (taskManager.isTaskFinished(taskId) == false)
    					{
    						isProcessNotFinish = true;
    					}
    					else
    					{
    						taskManager.clearTask(taskId);
    					}
    				}	
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		// A new import is refused while another is running; the message is shown after the
    		// redirect.
    		if (isProcessNotFinish)
    		{
                outBean.setErrorMsg("error","実行中のインポート処理があるため、実行できません。完了を待ってから実行してください。");
        		isRedirect = true;
    		}
    		else
    		{
        		try
                {
        			boolean isError = false;
                	// Parsing, validation and startTask run under the instance monitor, so two
                	// import requests on the same instance cannot interleave these steps.
                	synchronized(this)
					{
	                	// valueJson carries the screen's selection state: the work folder id, the
	                	// file name, and comma-separated config ids for each kind.
	                	Map<String, Object> jsonMap = JsonUtils.toMap(inBean.getValueJson());
	        			//画面の選択状態をマップから取り出す
	    				String processTrxUCd = (String)jsonMap.get("processTrxUCd");
	    				String processFileName = (String)jsonMap.get("processFileName");
	        			String deviceSelectUCd = (String)jsonMap.get("deviceSelectUCd");
	        			String deviceSelectName = (String)jsonMap.get("deviceSelectName");
	        			String forwardSelectUCd = (String)jsonMap.get("forwardSelectUCd");
	        			String forwardSelectName = (String)jsonMap.get("forwardSelectName");
	        			String tagSelectUCd = (String)jsonMap.get("tagSelectUCd");
	        			String tagSelectName = (String)jsonMap.get("tagSelectName");
	        			
	        			DeviceManager devMng = DeviceManager.getInstance();
	        			ForwardManager frdMng = ForwardManager.getInstance();
	        			TagManager tagMng = TagManager.getInstance();
	        			
	        			//設定対象を確認
	        			if (inBean.getInputDataJson() == null || inBean.getInputDataJson().length() == 0)
	        			{
	        				//取込みデータは存在しない
	        				isError = true;
	        				outBean.setErrorMsg("error","入力情報が正常に取得できませんでした。再度実行してください。");
	        			}
	        			else
	        			{
	        				//ワークファイルの内容を参照
	        				Map<String, Object> inputData = JsonUtils.toMap(inBean.getInputDataJson());
	        				//①機器データの処理
	        				if (deviceSelectUCd != null && deviceSelectUCd.length() != 0)
	        				{
	        					//対象のデータが存在
	        					String[] ucdList = deviceSelectUCd.trim().split(",");
	        					String[] nameList = null;
	        					//対象がワークファイルに存在するかを確認
	        					if (inputData.containsKey("device"))
	        					{
	        						HashMap<String,Object> ucdData = (HashMap<String,Object>)inputData.get("device");
	        						ArrayList<String> temp = new ArrayList<>();
	        						for (String ucd : ucdList)
	        						{
	        							if (ucdData.containsKey(ucd))
	        							{
	        								HashMap<String, Object> data = (HashMap<String, Object>)ucdData.get(ucd);
	        								temp.add((String)data.get("configName"));
	        							}
	        						}
	        						// The names come only from ids present in the input data. For
	        						// example, if "a,b,c" is selected but only a and b exist
	        						// there, 3 ≠ 2 and a single count-mismatch error is recorded
	        						// instead of per-item checks. Splitting keeps any spaces
	        						// around commas, because only the whole string is trimmed.
	        						nameList = temp.toArray(new String[0]);
	        						//設定の対象と対象の件数が合っているか確認
	        						if (ucdList.length == nameList.length)
	        						{
	        							//すべて存在する場合は名前が使用可能な形かをチェック
	        							for (int i=0; i<ucdList.length; i++)
	        							{
	        								// Each name is checked against existing device configs
	        								// with no config to exclude (null first argument). A
	        								// name that passes is added to the task even when
	        								// other names fail, but the task starts only if no
	        								// errors were recorded.
	        								try
											{
	        									//名前の重複がないかを確認
	        									devMng.checkConfigName(null, nameList[i]);
	        									//リストにセットしていく
	        									task.addDeviceList(ucdList[i], nameList[i]);
											}
	        								catch (DeviceManagerException e)
											{
												// The key "error_" plus the config id lets the
												// display step attach this message to the matching
												// record on screen.
												outBean.setErrorMsg("error_"+ucdList[i],"・機器設定の項目名にエラーがあります。"+e.getMessage());
											}
	        							}
	        						}
	        						else
	        						{
	        							// Raised both on a count mismatch and when the input data
	        							// has no device section at all.
	        							outBean.setErrorMsg("error_device","・機器設定のインポート対象の選択と設定名の数が一致していません。設定項目を確認してください。");
	        						}
	        					}
	        					else
	        					{
	        						outBean.setErrorMsg("error_device","・機器設定のインポート対象の選択と設定名の数が一致していません。設定項目を確認してください。");
	        					}
	        				}
	        				
	        				//②転送データの処理
	        				if (forwardSelectUCd != null && forwardSelectUCd.length() != 0)
	        				{
	        					//対象のデータが存在
	        					String[] ucdList = forwardSelectUCd.trim().split(",");
	        					String[] nameList = null;
	        					//対象がワークファイルに存在するかを確認
	        					if (inputData.containsKey("forward"))
	        					{
	        						// Same checks as the device block, using ForwardManager names
	        						// and task.addForwardList. Any exception, not only
	        						// DeviceManagerException, becomes a per-item error here.
	        						HashMap<String,Object> ucdData = (HashMap<String,Object>)inputData.get("forward");
	        						ArrayList<String> temp = new ArrayList<>();
	        						for (String ucd : ucdList)
	        						{
	        							if (ucdData.containsKey(ucd))
	        							{
	        								HashMap<String, Object> data = (HashMap<String, Object>)ucdData.get(ucd);
	        								temp.add((String)data.get("configName"));
	        							}
	        						}
	        						nameList = temp.toArray(new String[0]);
	        						//設定の対象と対象の件数が合っているか確認
	        						if (ucdList.length == nameList.length)
	        						{
	        							//すべて存在する場合は名前が使用可能な形かをチェック
	        							for (int i=0; i<ucdList.length; i++)
	        							{
	        								try
											{
	        									//名前の重複がないかを確認
	        									frdMng.checkConfigName(null, nameList[i]);
	        									//リストにセットしていく
	        									task.addForwardList(ucdList[i], nameList[i]);
											}
	        								catch (Exception e)
											{
												outBean.setErrorMsg("error_"+ucdList[i],"・転記設定の項目名にエラーがあります。"+e.getMessage());
											}
	        							}
	        						}
	        						else
	        						{
	        							outBean.setErrorMsg("error_device","・転送設定のインポート対象の選択と設定名の数が一致していません。設定項目を確認してください。");
	        						}
	        					}
	        					else
	        					{
	        						outBean.setErrorMsg("error_device","・転送設定のインポート対象の選択と設定名の数が一致していません。設定項目を確認してください。");
	        					}
	        				}

	        				//③タグデータの処理
	        				if (tagSelectUCd != null && tagSelectUCd.length() != 0)
	        				{
	        					//対象のデータが存在
	        					String[] ucdList = tagSelectUCd.trim().split(",");
	        					String[] nameList = null;
	        					//対象がワークファイルに存在するかを確認
	        					if (inputData.containsKey("tag"))
	        					{
	        						// Same checks again for tags through TagManager and
	        						// task.addTagList, also catching any exception per item.
	        						HashMap<String,Object> ucdData = (HashMap<String,Object>)inputData.get("tag");
	        						ArrayList<String> temp = new ArrayList<>();
	        						for (String ucd : ucdList)
	        						{
	        							if (ucdData.containsKey(ucd))
	        							{
	        								HashMap<String, Object> data = (HashMap<String, Object>)ucdData.get(ucd);
	        								temp.add((String)data.get("configName"));
	        							}
	        						}
	        						nameList = temp.toArray(new String[0]);
	        						//設定の対象と対象の件数が合っているか確認
	        						if (ucdList.length == nameList.length)
	        						{
	        							//すべて存在する場合は名前が使用可能な形かをチェック
	        							for (int i=0; i<ucdList.length; i++)
	        							{
	        								try
											{
	        									//名前の重複がないかを確認
	        									tagMng.checkConfigName(null, nameList[i]);
	        									//リストにセットしていく
	        									task.addTagList(ucdList[i], nameList[i]);
											}
	        								catch (Exception e)
											{
												outBean.setErrorMsg("error_"+ucdList[i],"・タグ設定の項目名にエラーがあります。"+e.getMessage());
											}
	        							}
	        						}
	        						else
	        						{
	        							outBean.setErrorMsg("error_device","・タグ設定のインポート対象の選択と設定名の数が一致していません。設定項目を確認してください。");
	        						}
	        					}
	        					else
	        					{
	        						outBean.setErrorMsg("error_device","・タグ設定のインポート対象の選択と設定名の数が一致していません。設定項目を確認してください。");
	        					}
	        				}
	                    	
	                    	// Any message recorded during this request, whether per-item or a
	                    	// count mismatch, counts as an error, because messages were cleared at
	                    	// the start.
	                    	isError = outBean.getErrorMsgList().length == 0? false: true;
	        			}
	        			
	        			if (isError == false)
	    				{
	    					//取り込み実行
	    					task.setTrxUCd(processTrxUCd);
	    					task.setFileName(processFileName);
	    					
	    					taskManager.startTask(task);
	    					
	    					// Clearing the folder id after the start means the redirected screen
	    					// no longer lists the imported records.
	    					outBean.setTrxUcd(null);
	    					outBean.setTargetFileName(null);
	    					isRedirect = true;
	    				}
                	}
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
    		}
    	}
    	
        // Every action branch that set the flag leaves here with its command cleared, so reloading
        // the redirected page does not repeat the action.
        if (isRedirect)
    	{
            outBean.clearCommandAction();
            return forwardManager.getRedirectForwardMessage("../setting_import/", outBean);
    	}
    	
        // Empty arrays are the default, so the JSP gets lists even when no upload is present or
        // reading fails.
        outBean.setDeviceRecordList(new DeviceHeaderBean[] {});
        outBean.setForwardRecordList(new ForwardBean[] {});
        outBean.setTagRecordList(new TagBean[] {});
        
        if (inBean.getTrxUcd() != null && inBean.getTrxUcd().length() != 0)
        {
        	String trxUCd = inBean.getTrxUcd();
        	//出力ファイルをもとに表示データを再セットする
        	String trxPath = appMng.getAppConfig("xciot.path.setting.import.trx");
        	if (trxPath != null)
        	{
        		try
    			{
			    	// export.json sits at the top of the work folder created by the upload step.
			    	File exportJsonFile = new File(FileUtil.pathAppend(new String[]{trxPath, inBean.getTrxUcd(), "export.json"}));
	            	
					Map<String, Object> jsonData = null;
					// The same containment check as the delete: the file's folder must lie
					// strictly below trxPath before it is read.
					if (exportJsonFile.exists() && isInsideFolder(new File(trxPath), exportJsonFile.getParentFile()))
					{
						XCFileLockManager lockMng = XCFileLockManager.getInstance();
						// Reads the whole file while holding a shared lock on a sibling ".lock"
						// file, and returns the bytes from the lambda.
						byte[] bytes = (byte[])lockMng.sharedLock(exportJsonFile.getAbsolutePath()+".lock", true, 0, ()->{
							//読み込むデータを先に準備
							byte[] readBytes = FileUtils.readFileToByteArray(exportJsonFile);
							return readBytes;
						});
						// The bytes are decoded as UTF-8 before being parsed into a map.
						jsonData = JsonUtils.toMap(new String(bytes, StandardCharsets.UTF_8));
					}
	    			
					//取り出したデータを画面に表示できる形にフォーマットする
					{
						//機器設定の処理
						LinkedHashMap<String, DeviceHeaderBean> deviceMap = new LinkedHashMap<>();
						if (jsonData.containsKey("deviceList"))
						{
							// Iterating the map's keys keeps the entries in file order, and
							// deviceMap keeps that order for the screen array.
							LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>)jsonData.get("deviceList");
							for (String ucd : readMap.keySet())
							{
								Object dataMap = readMap.get(ucd);
								ObjectMapper mapper = new ObjectMapper();
								try
								{
									String jsonString = mapper.writeValueAsString(dataMap);
									mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
									// Each entry is written back to JSON and read into a
									// DeviceHeaderBean, ignoring fields the bean lacks. This turns
									// the generic map into a typed record.
									DeviceHeaderBean record = mapper.readValue(jsonString, DeviceHeaderBean.class);
									// This matches the per-item keys set during import validation,
									// so a rejected name shows on its own row.
									if (outBean.isError("error_"+record.getConfigUCd()))
									{
										record.addErrorMsg("error", outBean.getErrorMsg("error_"+record.getConfigUCd()));
									}
									deviceMap.put(ucd, record);
								}
								catch (JsonProcessingException e)
								{
									// An entry that cannot be converted is left out of the list;
									// the others still appear.
									e.printStackTrace();
								}
							}
						}
						outBean.deviceRecordList = deviceMap.values().toArray(new DeviceHeaderBean[0]);
	
						//転送設定の処理
						LinkedHashMap<String, ForwardBean> forwardMap = new LinkedHashMap<>();
						if (jsonData.containsKey("forwardList"))
						{
							LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>)jsonData.get("forwardList");
							for (String ucd : readMap.keySet())
							{
								Object dataMap = readMap.get(ucd);
								ObjectMapper mapper = new ObjectMapper();
								try
								{
									String jsonString = mapper.writeValueAsString(dataMap);
									mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
									ForwardBean record = mapper.readValue(jsonString, ForwardBean.class);
									if (outBean.isError("error_"+record.getConfigUCd()))
									{
										record.addErrorMsg("error", outBean.getErrorMsg("error_"+record.getConfigUCd()));
									}
									// Forward records with protocol code xc_message_service are
									// marked as XC service entries for the screen.
									if ("xc_message_service".equals(record.getProtocolCd()))
									{
										//XCサービスの転送設定として印を付ける
										record.setXCService(true);
									}
									forwardMap.put(ucd, record);
								}
								catch (JsonProcessingException e)
								{
									e.printStackTrace();
								}
							}
						}
						outBean.forwardRecordList = forwardMap.values().toArray(new ForwardBean[0]);
						
						//タグ設定の処理
						LinkedHashMap<String, TagBean> tagMap = new LinkedHashMap<>();
						if (jsonData.containsKey("tagList"))
						{
							LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>)jsonData.get("tagList");
							for (String ucd : readMap.keySet())
							{
								Object dataMap = readMap.get(ucd);
								ObjectMapper mapper = new ObjectMapper();
								try
								{
									String jsonString = mapper.writeValueAsString(dataMap);
									mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
									TagBean record = mapper.readValue(jsonString, TagBean.class);
									if (outBean.isError("error_"+record.getConfigUCd()))
									{
										record.addErrorMsg("error", outBean.getErrorMsg("error_"+record.getConfigUCd()));
									}
									tagMap.put(ucd, record);
								}
								catch (JsonProcessingException e)
								{
									e.printStackTrace();
								}
							}
						}
						outBean.tagRecordList = tagMap.values().toArray(new TagBean[0]);
					}
    			}
	    		catch (Exception e)
				{
					e.printStackTrace();
	    			outBean.setErrorMsg("error", "インポートファイルの展開で予期せぬエラーが発生しました。ファイルが破損している可能性があります。:"+e.getMessage());
				}
        	}
      		// Set whenever a work folder id is present, even when reading export.json failed, so
      		// the screen stays in its uploaded state.
      		outBean.setUploaded(true);

    		outBean.setTrxUcd(trxUCd);
        }

        //進捗情報を初期化する
        outBean.setTaskId(null);
    	outBean.setProgressFileName(null);
    	outBean.setProgressNum(0);
    	outBean.setProgressMessage(null);
    	
    	//実行中のインポート処理の情報を取得
    	try
    	{
        	//期限が切れたタスクのリソース開放
	    	taskManager.cleanUpExpiredTasks();

        	// Only the first active task of this type is shown; any others are ignored here.
        	String[] taskIdList = taskManager.findActiveTaskIdList(task.getTaskType());
    		if (taskIdList != null && taskIdList.length != 0)
    		{
    			//先頭のタスクのみ表示対象とする
    			String taskId = taskIdList[0];
    			outBean.setTaskId(taskId);
    			TaskStatus status = taskManager.getTaskStatus(taskId);
    			if (status != null)
    			{
    				String fileName = "";
    				// The file name comes from the task's extra values and defaults to "" when
    				// absent.
    				if (status.getExtraValue().containsKey("fileName"))
        	    	{
    					fileName = (String)status.getExtraValue().get("fileName");
        	    	}
    		    	outBean.setProgressFileName(fileName);
    		    	outBean.setProgressNum(status.getProgressNum());
    		    	outBean.setProgressMessage(status.getMessage());
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	//機器設定および転送設定の件数情報を呼び出し
    	try
    	{
    		// The current device and forward config counts are shown beside the import; if the
    		// lookup fails, the old values are left as they were.
    		DeviceManager devMng = DeviceManager.getInstance();
    		DeviceConfig[] deviceList = devMng.getDeviceConfigList();
    		outBean.setDeviceListNum( deviceList == null ? 0 : deviceList.length);

    		ForwardManager frdMng = ForwardManager.getInstance();
    		ForwardConfig[] forwardList = frdMng.getForwardConfigList();
    		outBean.setForwardListNum( forwardList == null ? 0 : forwardList.length);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
        
        // The non-redirect path always renders the sys6000 JSP with outBean.
        ForwardMessage forward = forwardManager.getJspForwardMessage("sys6000", outBean);

        XCWebLog.info("END");
        return forward;
    }

    /**
     * Always returns null without adding to errorMap, so every request goes on to doExecute.
     */
    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
            ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
        String METHODNAME = "doValidate";
        XCWebLog.info("START");
        
        ForwardMessage forward = null;

        XCWebLog.info("END");
        return forward;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. For example, with
     * base /trx, /trx/abc is inside, /trx/../etc becomes /etc and is outside, and /trx itself is
     * rejected by the equals test.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        Path basePath = base.getCanonicalFile().toPath();
        Path targetPath = target.getCanonicalFile().toPath();
        return !targetPath.equals(basePath) && targetPath.startsWith(basePath);
    }


}
