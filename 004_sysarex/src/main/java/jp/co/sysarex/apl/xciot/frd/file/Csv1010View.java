/*
 * Handles the CSV output-field edit screen. doValidate, for "save", reads the data JSON. It
 * requires a column mapping and an output folder, which must be an absolute path with an existing
 * parent and must lie outside the configured system and data paths. It then runs the inherited
 * validate and clears the command action if any error message exists. doExecute lets processInit
 * end the request first, then acts on the command action. "selectFile" redirects to the
 * file-selection screen. "fileNameEdit" fetches a sample value from the linked device and
 * redirects to the formula editor. "back" and "save" go to the inherited handlers. Every other
 * path redisplays the "csv1010" JSP.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.sysarex.apl.cmd.formula.Fml1000Bean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.commons.io.FilenameUtils;

public class Csv1010View extends ForwardDataConfigView {

	/** クラス名 */
	@SuppressWarnings("unused")
	private static String CLASSNAME = Csv1010View.class.getName();

	@Override
	public ForwardMessage doExecute(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		// クラスマネージャーのインスタンス取得
		String METHODNAME = "doExecute";
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		
		XCWebLog.info("START");
		Csv1010Bean inBean = (Csv1010Bean)formBean;
		Csv1010Bean outBean = inBean;
		if (outBean == null) {
			outBean =  new Csv1010Bean();
		}

		try {
			ForwardMessage forward = this.processInit(requestContext, responseContext, inBean, forwardManager);
			if (forward != null) {
				return forward;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		boolean isTest = formBean.isCommandAction("test");
		
		if (inBean.isCommandAction("selectFile")) {
			// ファイル選択
			Csv1020Bean csv1020 = new Csv1020Bean();
			csv1020.setDataJson(inBean.getDataJson());
			csv1020.setConfigUCd(inBean.getConfigUCd());
			csv1020.setReturnKey(inBean.getSessionKey());
			csv1020.setParentReturnKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../select_file/", csv1020);
			XCWebLog.info("END");
			return forward;
		}
		else if (inBean.isCommandAction("fileNameEdit")) {
			try {
				ObjectMapper mapper = new ObjectMapper();
			    DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
			    DeviceManager devMng = DeviceManager.getInstance();
				// The sample value comes from the device that the saved forward config points to,
				// so the config must already be stored under the form's config code.
				ForwardConfig config = frdMng.readForwardConfig(inBean.getConfigUCd());
				String deviceConfigUCd = config.getDeviceConfigUCd();
				String deviceValueUCd = config.getDeviceValueUCd();
				Object result = null;
				// If the device process is not started, a protocol instance is created from the
				// stored device config and a one-off test command runs against it. If it is
				// started, the command goes to the live process, using that process's current
				// device config and a timeout argument of 3000.
				if (!devProcMng.isStartup(deviceConfigUCd)) {
					DeviceConfig deviceConfig = devMng.readDeviceConfig(deviceConfigUCd);
					DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(deviceValueUCd);
					// 値を取得する
				    devMng.createProtocolInstance(deviceConfig);
					ProtocolCommand cmd = new ProtocolCommand("test", vConfig);
					result = devProcMng.executeTestCommand(deviceConfig, vConfig, cmd);
				}
				else {
					DeviceProcessStatus status = devProcMng.getStatus(deviceConfigUCd);
					DeviceConfig deviceConfig = status.getDeviceConfig();
					DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(deviceValueUCd);
					ProtocolCommand cmd = new ProtocolCommand("test", vConfig);
					result = devProcMng.executeCommand(deviceConfigUCd, cmd, 3000);
				}
				formBean.clearCommandAction();
				Object callBackBean = this.getSessionBean(inBean.getReturnKey());
				Map<String, Object> dataJsonMap = JsonUtils.toMap(inBean.getDataJson());
				String columnMappingJson = (String)dataJsonMap.get("columnMappingJson");
				// If the device returned nothing, a result is built from the saved column mapping.
				// Each map entry's "src" becomes a column key, and its "typ" is stored as
				// "fieldType". Example: [{"src":"temp","typ":"float"}] gives
				// {"columns":{"temp":{"fieldType":"float"}}}. Entries that are not maps are
				// skipped. An empty mapping string leaves the result null.
				if (result == null && columnMappingJson != null) {
					ArrayList<Object> columnList = null;
					if (columnMappingJson != null && columnMappingJson.length() != 0) {
						columnList = JsonUtils.toArray(columnMappingJson);
					}
					if (columnList != null) {

						// Insertion order keeps the columns in mapping order; a repeated "src"
						// keeps its first position but takes the last type.
						final LinkedHashMap<String, LinkedHashMap<String, Object>> columnMap = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
						for (Object data : columnList) {
							if (data instanceof Map) {
								final Map<String, Object> dataMap = (Map<String, Object>)data;
								columnMap.put((String)dataMap.get("src"), new LinkedHashMap<String, Object>() {{
									put("fieldType", dataMap.get("typ"));
								}});
							}
						}
						result = new LinkedHashMap<String, Object>() {{
							put("columns", columnMap);
						}};
					}
				}

				ForwardDataConfigBean returnBean = inBean;

				String strDataJson = returnBean.getDataJson();

				// The formula editor returns to this screen through its session key. It edits the
				// "fileNameFormula" column, starting from the saved formula or from "" when none
				// is saved. It gets the result both as an object and as JSON text, which is null
				// when there is no result.
				Fml1000Bean fml1000Bean = new Fml1000Bean();
				fml1000Bean.setReturnKey(inBean.getSessionKey());
				fml1000Bean.setColumnMapJson(columnMappingJson);
				fml1000Bean.setDataJson(strDataJson);
				fml1000Bean.setResultValue(result);
				fml1000Bean.setColumnId("fileNameFormula");
				String fileNameFormula = (String)dataJsonMap.get("fileNameFormula");
				if (fileNameFormula == null) {
					fileNameFormula = "";
				}
				fml1000Bean.setExecExpr(fileNameFormula);
				// A Jackson serialisation failure throws here and is handled by the catch below.
				fml1000Bean.setResultJson(result != null ? mapper.writeValueAsString(result): null);
				fml1000Bean.setLocationType("forward");
				fml1000Bean.setTitleText("項目設定(関数)");
				fml1000Bean.setPathText("TOP > 転送設定の一覧 > 転送設定の詳細 > 項目設定(関数)");
				ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../../formula/edit/", fml1000Bean);
				XCWebLog.info("END");
				
				return forward;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		else if (inBean.isCommandAction("back")) {
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}
		else if (inBean.isCommandAction("save")) {
			try {
				return processSave(requestContext, responseContext, inBean, forwardManager);
			}
			catch (Exception e) {
				e.printStackTrace();
				// Unlike the edit screen, the save error here is stored under the key "save".
				outBean.setErrorMsg("save", "転送設定の保存に失敗しました。");
			}
		}
		else if (inBean.isCommandAction("tag")) {
			ForwardDataConfigBean bean = (ForwardDataConfigBean)formBean;
		}
		ForwardMessage forward = forwardManager.getJspForwardMessage("csv1010", outBean);
		XCWebLog.info("END");
		return forward;
	}

	@Override
	public ForwardMessage doValidate(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean formBean,
			ErrorMap errorMap,
			ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forward = null;
		// Clearing old messages first means the hasErrorMsg check at the end reflects only this
		// run and the inherited validate.
		formBean.clearErrorMsg();
		Csv1010Bean inBean = (Csv1010Bean)formBean;
		Csv1010Bean outBean = inBean;
		if (outBean == null) {
			outBean =  new Csv1010Bean();
		}
		if (inBean.isCommandAction("save")) {
			XCAppManager appMng = XCAppManager.getInstance();
			//項目チェック
			Map<String, Object> dataJsonMap = JsonUtils.toMap(inBean.getDataJson());
			String columnMappingJson = (String)dataJsonMap.get("columnMappingJson");
			String folderName = (String)dataJsonMap.get("folderName");
			// 転送項目の必須入力チェック
			if (columnMappingJson == null || columnMappingJson.length() == 0) {
				outBean.setErrorMsg("columnMappingJson", "項目の選択は必須です。");
			}
			if (folderName == null || folderName.length() == 0) {
				outBean.setErrorMsg("folderName", "出力フォルダは必須です。");
			}
			else {
				// The parent must exist: a single-segment name such as "csv" has no parent and
				// fails here, and a relative parent is looked up from the working directory.
				File destFolder = new File(folderName);
				File parent = destFolder != null ? destFolder.getParentFile() : null;
				if (parent == null || !parent.exists()) {
					outBean.setErrorMsg("folderName", "指定された出力フォルダの親フォルダが存在しません。");
				}
				else {
					// Both paths are normalised without a trailing separator and lowercased. They
					// match only when the input was already absolute, with letter case ignored:
					// "/Out/Csv/" gives "/out/csv" on both sides, but "out/csv" resolves against
					// the working directory and differs.
					String absolutePath = FilenameUtils.normalizeNoEndSeparator(destFolder.getAbsolutePath());
					folderName = FilenameUtils.normalizeNoEndSeparator(folderName);
					absolutePath = absolutePath.toLowerCase();
					folderName = folderName.toLowerCase();
					if (!absolutePath.equals(folderName)) {
						outBean.setErrorMsg("folderName", "出力フォルダは絶対パスで入力してください。");
					}
					else {
						String systemPath = FilenameUtils.normalizeNoEndSeparator(appMng.getAppConfig("xc.path.system"));
						String dataPath = FilenameUtils.normalizeNoEndSeparator(appMng.getAppConfig("xc.path.data"));
						systemPath = systemPath.toLowerCase();
						dataPath = dataPath.toLowerCase();
						// The check is a case-insensitive prefix test against the normalised
						// system and data paths; for example, a data path "/opt/xc/data" rejects
						// "/opt/xc/data/csv".
						if (absolutePath.startsWith(systemPath)) {
							outBean.setErrorMsg("folderName", "指定された出力フォルダは設定できません。");
						}
						else if (absolutePath.startsWith(dataPath)) {
							outBean.setErrorMsg("folderName", "指定された出力フォルダは設定できません。");
						}
					}
				}
			}
			// Validate処理を呼び出す
			forward = this.validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		}
		// The check covers every action, so errors from the inherited validate also clear the
		// action.
		if (formBean.hasErrorMsg()) {
			// エラー発生時はコマンドアクションをクリアする
			formBean.clearCommandAction();
		}
		XCWebLog.info("END");
		return forward;
	}
}
