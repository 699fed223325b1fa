/*
 * Serves the system settings screen. Most command actions redirect to a sub-screen, passing this
 * screen's session key as the return key, and "reboot" reloads the web context. "passSave" hashes
 * a new password or keyword into the connect config and merges syslog settings into a JSON system
 * config file. Any request that is not redirected reads that file back into the bean and renders
 * the sys1000 JSP. doValidate checks the same password and keyword JSON, records field errors and
 * clears the command action when the input is rejected.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.sysarex.apl.cmd.XCConnectConfig;
import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCWebContextManager;
import jp.co.sysarex.apl.cmd.cert.Cer1000Bean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.apl.common.utils.Syslog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.commons.io.FileUtils;

/**
 * システム設定画面のActionCommandです。<br>
 *
 */
public class Sys1000View extends ActionCommand {

	/** クラス名 */
	private static String CLASSNAME = Sys1000View.class.getName();

	/** TLSv1.2 */
	private static final String SSL_CONTEXT_INSTANCE = "TLSv1.2";

	/**
	 * Each command branch returns its redirect at once, so only "passSave" and requests with no
	 * matching command reach the file reload and JSP forward at the end.
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// リクエストデータをBeanへセット
		Sys1000Bean inBean = (Sys1000Bean) formBean;

		// 出力Bean設定
		Sys1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Sys1000Bean();
		}

		XCAppManager appMng = XCAppManager.getInstance();

		// The data folder comes from the app config key "xc.path.top" and is set on every request,
		// before any command is checked.
		outBean.setDataFolder(appMng.getAppConfig("xc.path.top"));

		if (inBean.isCommandAction("add")) {
			Sys2000Bean sys2000 = new Sys2000Bean();
			// The JDBC, status, certificate, plugin, export, import and data-save branches all
			// hand the target bean this screen's session key as its return key.
			sys2000.setReturnKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../system_jdbc/", sys2000);

			XCWebLog.info("END");
			return forward;
		}

		if (inBean.isCommandAction("openStatus")) {
			Sys4000Bean sys4000 = new Sys4000Bean();
			sys4000.setReturnKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../system_status/", sys4000);

			XCWebLog.info("END");
			return forward;
		}

		if (inBean.isCommandAction("createCert")) {
			Cer1000Bean cer1000 = new Cer1000Bean();
			cer1000.setReturnKey(inBean.getSessionKey());
			// Unlike the other redirect targets, the certificate bean also gets the parent
			// category "system".
			cer1000.setParentCategory("system");

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../cert/", cer1000);

			XCWebLog.info("END");
			return forward;
		}

		if (inBean.isCommandAction("addPlugin")) {
			Sys3000Bean sys3000 = new Sys3000Bean();
			sys3000.setReturnKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../system_plugin/", sys3000);

			XCWebLog.info("END");
			return forward;
		}

		if (inBean.isCommandAction("reboot")) {
			// The root redirect carries no bean and is built before the web context reload runs
			// within this same request.
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("/", null);

			XCWebContextManager webMng = XCWebContextManager.getInstance();
			webMng.reload();

			XCWebLog.info("END");
			return forward;
		}

		if (inBean.isCommandAction("settingExport")) {
			Sys5000Bean sys5000 = new Sys5000Bean();
			sys5000.setReturnKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../setting_export/", sys5000);

			XCWebLog.info("END");
			return forward;
		}

		if (inBean.isCommandAction("settingImport")) {
			Sys6000Bean sys6000 = new Sys6000Bean();
			sys6000.setReturnKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../setting_import/", sys6000);

			XCWebLog.info("END");
			return forward;
		}

		if (inBean.isCommandAction("settingDataSave")) {
			Sys7000Bean sys7000 = new Sys7000Bean();
			sys7000.setReturnKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../setting_datasave/", sys7000);

			XCWebLog.info("END");
			return forward;
		}

		// 保存
		if (inBean.isCommandAction("passSave")) {
			try {

				// The password part and the syslog part each have their own try, so an exception
				// in the first is printed and the syslog settings are still processed.
				Map<String, Object> jsonMap = JsonUtils.toMap(inBean.getValueJson());

				String useAdvanced1 = (String) jsonMap.get("useAdvanced1");// 認証パスワードを使用するかどうか
				String useAdvanced2 = (String) jsonMap.get("useAdvanced2");// 認証キーワードを使用するかどうか

				String password1 = (String) jsonMap.get("password1");// パスワード①(入力)
				String password2 = (String) jsonMap.get("password2");// パスワード②(確認)

				String keyword1 = (String) jsonMap.get("keyword1");// キーワード①(入力)
				String keyword2 = (String) jsonMap.get("keyword2");// キーワード②(確認)

				// Missing JSON keys become empty strings, so the length and equals calls below
				// work on non-null values.
				if (password1 == null) {
					password1 = "";
				}
				if (password2 == null) {
					password2 = "";
				}
				if (keyword1 == null) {
					keyword1 = "";
				}
				if (keyword2 == null) {
					keyword2 = "";
				}

				// isUpdate records whether a value was actually accepted, while isUpdateCommand is
				// set whenever either option is "1". For example, useAdvanced1 "1" with password1
				// "abc" and password2 "abd" sets isUpdateCommand but leaves isPasswordSuccess
				// false and writes nothing.
				boolean isUpdate = false;
				if ("1".equals(useAdvanced1) || "1".equals(useAdvanced2)) {
					outBean.isUpdateCommand = true;
				}

				XCConnectManager xccMng = XCConnectManager.getInstance();
				XCConnectConfig config = xccMng.readConfig();

				// パスワードを使用する
				if ("1".equals(useAdvanced1)) {
					// パスワード一致、かつ、空でないか？
					if (password1.length() != 0 && password1.equals(password2)) {
						isUpdate = true;
						config.setPwdHash(CryptoUtils.hashPassword(password1));
						outBean.isPasswordSuccess = true;
					}
				}

				// キーワードを使用する
				if ("1".equals(useAdvanced2)) {
					// キーワード一致、かつ、空でないか？
					if (keyword1.length() != 0 && keyword1.equals(keyword2)) {
						isUpdate = true;
						// The keyword goes through the same hashPassword routine as the password,
						// so only its hash is kept in the config.
						config.setKeyword(CryptoUtils.hashPassword(keyword1));
						outBean.isKeywordSuccess = true;
					}
				}

				// 更新の場合のみファイル書き込み
				if (isUpdate) {
					// One write covers both the password and the keyword change, using the config
					// read earlier in this request.
					xccMng.writeConfig(config);

					// Clearing the value JSON after a successful write means the entered password
					// and keyword are not sent back to the page.
					outBean.isSuccess = true;

					// 更新後の場合、入力情報を削除する
					outBean.setValueJson("");
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				// Each syslog field is read as a string, and a key absent from the request is
				// stored below as null.
				Map<String, Object> systemConfigMap = JsonUtils.toMap(inBean.getSystemConfigJson());

				String useAdvanced3 = (String) systemConfigMap.get("useAdvanced3");// Syslogサーバーを使用するかどうか
				String syslogHostName = (String) systemConfigMap.get("syslogHostName");// syslog ホスト名(サーバー名)
				String syslogPortNo = (String) systemConfigMap.get("syslogPortNo");// syslog ポート番号
				String syslogMyHostName = (String) systemConfigMap.get("syslogMyHostName");// syslog ホスト名(自分)
				String syslogMyAppName = (String) systemConfigMap.get("syslogMyAppName");// syslog アプリケーション名(自分)
				String syslogProtocol = (String) systemConfigMap.get("syslogProtocol");// syslog プロトコル(UDP, TCP)
				String syslogMessageFormat = (String) systemConfigMap.get("syslogMessageFormat");// syslog フォーマット
				String syslogUseSSL = (String) systemConfigMap.get("syslogUseSSL");// syslog SSL利用
				String encryptFileJson = (String) systemConfigMap.get("encryptFileJson");// syslog 暗号化ファイル情報

				String strSystemConfigFile = appMng.getAppConfig("xciot.path.systemConfigFile");
				File systemConfigFile = new File(strSystemConfigFile);
				File systemConfigParentFile = systemConfigFile.getParentFile();
				// The parent folder is created first so that the write below can succeed when the
				// config file does not exist yet.
				if (!systemConfigParentFile.exists()) {
					FileUtils.forceMkdir(systemConfigParentFile);
				}

				Map<String, Object> configMap = null;
				// An existing file is merged rather than replaced: other keys keep their values
				// and only the nine syslog keys are overwritten.
				if (systemConfigFile.exists()) {
					String strConfigJson = FileUtils.readFileToString(systemConfigFile, "UTF-8");
					configMap = JsonUtils.toMap(strConfigJson);
				} else {
					configMap = new LinkedHashMap<String, Object>();
				}

				// A file without useAdvanced3 counts as "0". Stored "1" with requested "0" marks a
				// syslog update because the setting changed, requested "1" always marks one, and
				// stored "0" with requested "0" does not.
				String checkUsed = "0";
				if (configMap.containsKey("useAdvanced3")) {
					checkUsed = (String) configMap.get("useAdvanced3");
				}
				if (!checkUsed.equals(useAdvanced3) || "1".equals(useAdvanced3)) {
					outBean.isSyslogUpdateCommand = true;
				}

				configMap.put("useAdvanced3", useAdvanced3);
				configMap.put("syslogHostName", syslogHostName);
				configMap.put("syslogPortNo", syslogPortNo);
				configMap.put("syslogMyHostName", syslogMyHostName);
				configMap.put("syslogMyAppName", syslogMyAppName);
				configMap.put("syslogProtocol", syslogProtocol);
				configMap.put("syslogMessageFormat", syslogMessageFormat);
				configMap.put("syslogUseSSL", syslogUseSSL);
				configMap.put("encryptFileJson", encryptFileJson);

				String json = JsonUtils.toJson(configMap);

				FileUtils.writeByteArrayToFile(systemConfigFile, json.getBytes("UTF-8"));

				// The Syslog instance is reloaded after the file is written so that it uses the
				// new settings, and only then is a notice message sent when syslog is enabled.
				Syslog syslog = Syslog.getInstance();
				syslog.reload();

				if ("1".equals(useAdvanced3)) {
					syslog.sendMessage("XC.IoT CHANGE SYSLOG SERVER SETTING");
				}

				outBean.isSyslogSuccess = true;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// This read runs on every non-redirect request. If the file is missing or unreadable, the
		// exception is ignored and the bean keeps whatever systemConfigJson it already had.
		try {
			String strSystemConfigFile = appMng.getAppConfig("xciot.path.systemConfigFile");
			File systemConfigFile = new File(strSystemConfigFile);
			File systemConfigParentFile = systemConfigFile.getParentFile();
			if (!systemConfigParentFile.exists()) {
				FileUtils.forceMkdir(systemConfigParentFile);
			}
			String strConfigJson = FileUtils.readFileToString(systemConfigFile, "UTF-8");
			outBean.setSystemConfigJson(strConfigJson);
		} catch (Exception e) {
		}

		ForwardMessage forward = forwardManager.getJspForwardMessage("sys1000", outBean);

		XCWebLog.info("END");

		return forward;
	}

	/**
	 * Always returns null. Failures are reported only through setErrorMsg on the form bean and by
	 * clearing its command action.
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// 返却値
		ForwardMessage forward = null;
		// リクエストJSON値をBeanへセット
		Sys1000Bean inBean = (Sys1000Bean) formBean;
		if (inBean.isCommandAction("passSave")) {
			Map<String, Object> jsonMap = JsonUtils.toMap(inBean.getValueJson());

			String useAdvanced1 = (String) jsonMap.get("useAdvanced1");// 認証パスワードを使用するかどうか
			String useAdvanced2 = (String) jsonMap.get("useAdvanced2");// 認証キーワードを使用するかどうか

			String password1 = (String) jsonMap.get("password1");// パスワード①(入力)
			String password2 = (String) jsonMap.get("password2");// パスワード②(確認)

			String keyword1 = (String) jsonMap.get("keyword1");// キーワード①(入力)
			String keyword2 = (String) jsonMap.get("keyword2");// キーワード②(確認)

			if (password1 == null) {
				password1 = "";
			}
			if (password2 == null) {
				password2 = "";
			}
			if (keyword1 == null) {
				keyword1 = "";
			}
			if (keyword2 == null) {
				keyword2 = "";
			}

			// パスワードを使用する
			if ("1".equals(useAdvanced1)) {
				// 2パスワード一致か？
				if (password1 == null || password2 == null || !password1.equals(password2)) {
					// エラー設定
					formBean.setErrorMsg("password1", "パスワードが不一致です。");
					// Clearing the command action after recording the error means the request no
					// longer carries the "passSave" action.
					formBean.clearCommandAction();

				} else if (password1.length() < 8) {
					// 8文字未満
					// エラー設定
					formBean.setErrorMsg("password1", "パスワードは8文字以上で入力をしてください。");
					// The length check runs only when both entries match. For example, "abc12"
					// typed twice is 5 characters and is rejected for being under 8.
					formBean.clearCommandAction();
				}
			}

			// キーワードを使用する
			if ("1".equals(useAdvanced2)) {
				// 2キーワード一致か？
				if (keyword1 == null || keyword2 == null || !keyword1.equals(keyword2)) {
					// エラー設定
					formBean.setErrorMsg("keyword1", "キーワードが不一致です。");
					// Keywords have no minimum length here, so two empty keywords pass validation,
					// and doExecute then skips storing an empty keyword.
					formBean.clearCommandAction();
				}

			}
		}

		XCWebLog.info("END");

		return forward;
	}

}
