/*
 * Backs the screens that create, edit and connection-test one forwarding configuration.
 * processInit builds the page's data by layering a stored ForwardConfig, protocol metadata and
 * client-sent JSON into one JSON string, and also handles the "selectData" and "test" commands.
 * processSave merges the form into a new or existing ForwardConfig inside a file lock, writes it,
 * then redirects to the calling screen or to the detail screen. processBack only redirects to the
 * caller, validate checks the name before a save, and checkConfigUCd limits ids to bare file names
 * because ids become config file paths.
 */
package jp.co.sysarex.apl.common.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.forward.Frd2000Bean;
import jp.co.sysarex.apl.cmd.forward.Frd3000Bean;
import jp.co.sysarex.apl.cmd.forward.Frd4000Bean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.config.forward.ForwardModelManager.ForwardProtocolData;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public abstract class ForwardConfigView extends ActionCommand {
	private static String CLASSNAME = ForwardConfigView.class.getName();

	/**
	 * Hook that processSave runs on the fully merged config inside the lock, just before the
	 * write, so any change it makes is persisted and overrides form values.
	 */
	public static abstract class ForwardServerConfigWriteEvent {
		public abstract void process(ForwardConfig forwardConfig);
	}

	/**
	 * Uses the session stored under the form's return key and clears that bean's pending command
	 * action before redirecting to its path. Returns null when no session exists for the key.
	 */
	protected ForwardMessage processBack(RequestContext req,
			ResponseContext res, ForwardConfigBean form,
			ForwardMessageManager fwdManager) {
		SessionBean session = getSessionBean(form.getReturnKey());
		if (session != null) {
			session.inBean.clearCommandAction();
			ForwardMessage msg = fwdManager.getRedirectForwardMessage(session.action.path,
					session.inBean);
			XCWebLog.info("END");
			return msg;
		}
		return null;
	}
	/**
	 * Same save with no write event.
	 */
	protected ForwardMessage processSave(RequestContext req,
			ResponseContext res,  ForwardConfigBean form,
			ForwardMessageManager fwdManager) throws Exception {

		return processSave(req,res,form,fwdManager,null);
	}
	protected ForwardMessage processSave(RequestContext req,
			ResponseContext res,  ForwardConfigBean form,
			ForwardMessageManager fwdManager,
			ForwardServerConfigWriteEvent event) throws Exception {

		final ForwardManager frdMng = ForwardManager.getInstance();
		// Parsed before the lock. Later every non-null entry is copied into the config with
		// setConfig, and null entries are skipped so they leave any stored value unchanged.
		Map<String, Object> valueJsonMap = JsonUtils.toMap(form.getValueJson());

		final String protocolCd = form.getProtocolCd();
		
		// configUCd
		String ucd = null;
		final boolean isCreateFile;
		// An empty or null id means a new config: a random UUID becomes the id and file name, and
		// nothing is read. An id sent by the client is validated first because it is used to build
		// a file path.
		if (form.getConfigUCd() == null || form.getConfigUCd().length() == 0) {
			ucd = UUID.randomUUID().toString();
			isCreateFile = true;
		} else {
			ucd = checkConfigUCd(form.getConfigUCd());
			isCreateFile = false;
		}
		final String configUCd = ucd;

		ForwardModelManager modelMng = ForwardModelManager.getInstance();
		final ForwardProtocolData protocolData = modelMng
				.getForwardProtocolData(protocolCd);

		final XCFileLockManager lockMng = XCFileLockManager.getInstance();
		// The config file's absolute path plus ".lock" names the lock, so the read-modify-write
		// below runs inside exclusiveLock for that one config.
		File configFile = frdMng.getForwardConfigFile(configUCd);

		// The lambda's return value comes back untyped and is cast; it is the config that was just
		// written.
		final ForwardConfig result = (ForwardConfig) lockMng.exclusiveLock(
				configFile.getAbsolutePath() + ".lock",
				true, 0, 
				() -> {
					ForwardConfig config = null;
					if ( isCreateFile ) {
						config = new ForwardConfig();
						config.setConfigUCd(configUCd);
					} else {
						// Re-reading inside the lock keeps stored keys that the form does not
						// send.
						config = frdMng.readForwardConfig(configUCd);
					}
					config.setConfigName(form.getConfigName());
					config.setDeviceConfigUCd(form.getDeviceConfigUCd());
					config.setDeviceValueUCd(form.getDeviceValueUCd());
					config.setProtocolCd(protocolCd);
					// Only the exact value "1" enables auto start; null or any other value gives
					// false.
					config.setAutoStart("1".equals(form.getServiceStartType()));

					for (String key : valueJsonMap.keySet()) {
						Object value = valueJsonMap.get(key);
						if (value == null) {
							continue;
						} else {
							config.setConfig(key, value);
						}
					}
					// For an unknown protocolCd, protocolData is null and category, name and URL
					// keep their previous values.
					if (protocolData != null) {
						config.setProtocolCategory(protocolData
								.getProtocolCategory());
						config.setProtocolCategoryTitle(protocolData
								.getProtocolCategoryTitle());
						config.setProtocolName(protocolData.getProtocolName());

						// The protocol class is loaded by name and built with its no-arg
						// constructor only to derive the URL from the merged config. Any failure
						// just prints a stack trace, and the save goes on without a new URL.
						try {
							// クラスコンストラクタ生成
							String className = protocolData.getProcessClass();
							Class<?> classObject = Class.forName(className);
							Object object = classObject
									.getDeclaredConstructor().newInstance();

							if (object instanceof AbstractForwardProtocol) {
								AbstractForwardProtocol proto = (AbstractForwardProtocol) object;
								config.setUrl(proto.getUrl(config));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (event != null) {
						event.process(config);
					}
					frdMng.writeForwardConfig(config);

					return config;
				});

		// ----------------------------------
		// 値設定画面

		Frd3000Bean frd3000Bean = new Frd3000Bean();
		// If the caller's bean is a Frd2000Bean, its return key is passed on to the detail screen.
		// Any other caller is sent back to its own screen. With no session, the detail screen
		// opens without a return key.
		SessionBean session = getSessionBean(form.getReturnKey());
		if (session != null) {
			if (session.inBean instanceof Frd2000Bean) {
				frd3000Bean.setReturnKey(((Frd2000Bean) session.inBean)
						.getReturnKey());
			} else {
				session.inBean.clearCommandAction();
				ForwardMessage msg = fwdManager.getRedirectForwardMessage(session.action.path,
						session.inBean);
				XCWebLog.info("END");
				return msg;
			}
		}

		// For a new config this is the generated UUID.
		frd3000Bean.setConfigUCd(result.getConfigUCd());
		ForwardMessage msg = fwdManager.getRedirectForwardMessage("/app/forward/detail/",
				frd3000Bean);
		XCWebLog.info("END");
		return msg;
	}

	@SuppressWarnings("unchecked")
	protected ForwardMessage processInit(RequestContext req,
			ResponseContext res, ForwardConfigBean form,
			ForwardMessageManager fwdManager) throws Exception {

		XCAppManager.getInstance();
		ForwardModelManager modelMng = ForwardModelManager.getInstance();
		ForwardManager frdMng = ForwardManager.getInstance();

		// 戻り先URLの設定
		if (form.getReturnKey() == null) {
			form.setReturnKey(form.getPrevSessionKey());
		}

		String protocolCd = form.getProtocolCd();
		String configUCd = form.getConfigUCd();

		try {
			HashMap<String, Object> jsonMap = new HashMap<String, Object>();

			// ----------------------------------
			// 既存データ参照

			if (configUCd != null && configUCd.length() != 0) {
				checkConfigUCd(configUCd);
				ForwardConfig config = frdMng.readForwardConfig(configUCd);

				ForwardProtocolData protocolData = modelMng
						.getForwardProtocolData(config.getProtocolCd());

				jsonMap.put("configName", config.getConfigName());
				jsonMap.put("deviceConfigUCd", config.getDeviceConfigUCd());
				jsonMap.put("deviceValueUCd", config.getDeviceValueUCd());
				jsonMap.put("serviceStartType", config.isAutoStart() ? "1" : "");

				for (String key : config.getConfigMap().keySet()) {
					jsonMap.put(key, config.getConfigMap().get(key));
				}
				form.setProtocolCd(config.getProtocolCd());
				form.setProtocolName(protocolData.getProtocolName());
				form.setProtocolCategory(protocolData.getProtocolCategory());
				form.setDeviceConfigUCd(config.getDeviceConfigUCd());
				form.setDeviceValueUCd(config.getDeviceValueUCd());
			} else {
				// New config: metadata for the requested protocolCd sets the form's protocol
				// fields, including replacing the code with the one from the metadata.
				ForwardProtocolData protocolData = modelMng
						.getForwardProtocolData(protocolCd);
				form.setProtocolCd(protocolData.getProtocolCd());
				form.setProtocolName(protocolData.getProtocolName());
				form.setProtocolCategory(protocolData.getProtocolCategory());
			}

			// Client JSON overrides stored values key by key. The two device ids are also copied
			// into the form so the lookup below uses the client's choice; a non-String value there
			// fails the cast and shows the error page.
			if (form.getValueJson() != null && form.getValueJson().length() != 0) {
				Map<String, Object> valueJsonMap = JsonUtils.toMap(form
						.getValueJson());
				for (String key : valueJsonMap.keySet()) {
					Object value = valueJsonMap.get(key);
					if (value == null) {
						continue;
					} else {
						jsonMap.put(key, value);
						if ("deviceConfigUCd".equals(key)) {
							form.setDeviceConfigUCd((String) value);
						}
						if ("deviceValueUCd".equals(key)) {
							form.setDeviceValueUCd((String) value);
						}
					}
				}
			}

			// Resolves display names for the selected device and value. Any failure clears both
			// selections and shows a message on the same page instead of the error page.
			try {
				String deviceConfigUCd = form.getDeviceConfigUCd();
				String deviceValueUCd = form.getDeviceValueUCd();
				if (deviceConfigUCd != null && deviceConfigUCd.length() != 0) {
					DeviceManager devMng = DeviceManager.getInstance();
					DeviceConfig deviceConfig = devMng
							.readDeviceConfig(deviceConfigUCd);
					form.deviceConfigName = deviceConfig.getConfigName();

					DeviceValueConfig vConfig = deviceConfig
							.getDeviceValueConfig(deviceValueUCd);
					// An unknown value id leaves deviceValueName unset while the device name is
					// still shown.
					if (vConfig != null) {
						form.deviceValueName = vConfig.getValueName();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();

				// 読み込みに失敗した場合は、単に未選択にして選び直し
				form.setDeviceConfigUCd(null);
				form.setDeviceValueUCd(null);
				form.setErrorMsg(
						"errorMessage",
						"選択した機器設定ファイルが見つかりません。削除された可能性があるので再度選択してください。");
			}

			// A name is supplied only for new configs. A name typed in the form wins, otherwise a
			// name already in the JSON is kept, otherwise one is generated.
			if (configUCd == null || configUCd.length() == 0) {
				// 設定名称が送られてきている場合は、クライアント側の値を優先させる
				if (form.getConfigName() == null
						|| form.getConfigName().length() == 0) {
					// それ以外の場合はJSONデータの設定情報を維持
					String configName = (String) jsonMap.get("configName");
					if (configName == null || configName.length() == 0) {
						HashMap<String, String> nameMap = new HashMap<String, String>();

						// Collects existing names that start with the prefix. A config whose name
						// cannot be read, such as a null name, is silently skipped.
						for (ForwardConfig config : frdMng.getForwardConfigList()) {
							try {
								String name = config.getConfigName();
								if (name.indexOf("転送設定") == 0) {
									nameMap.put(name, config.getConfigUCd());
								}
							} catch (Exception ex) {
							}
						}

						// Takes the first free number. Numbers below 10 get a leading zero, later
						// ones none: with "…01" and "…02" taken, i=3 yields "…03", and i=10 yields
						// "…10". If every candidate is taken, the last one tried is used anyway.
						for (long i = 1; i <= 999999; i++) {
							String idx = i < 10 ? "0" + i : String.valueOf(i);
							configName = "転送設定" + idx;
							if (nameMap.get(configName) == null)
								break;
						}
						jsonMap.put("configName", configName);
						form.setConfigName(configName);
					}
				} else {
					// jsonMap already has a name only if one came in the JSON, and then that name
					// stays in the page data while form.configName keeps the typed one.
					if( !jsonMap.containsKey("configName") ) {
						jsonMap.put("configName", form.getConfigName());
					}
				}
			} 

			String json = JsonUtils.toJsonCustomEscape(jsonMap);
			// Escaped for embedding in page script.
			form.configJson = StringUtil.toScriptString(json);

		} catch (Exception ex) {
			// 画面進行エラー
			ex.printStackTrace();

			// Any failure while preparing the page shows the common error page with the exception
			// attached.
			ConfigFormBean cf = form;
			cf.setViewException(ex);
			ForwardMessage msg = fwdManager.getJspForwardMessage("commonerror", cf);
			XCWebLog.info("END");
			return msg;
		}

		// Opens the value-selection screen with this form's session key as its return key, so that
		// screen can come back here. The path is relative to the current URL.
		if (form.isCommandAction("selectData")) {
			form.clearCommandAction();
			// 値の選択 （ 選択画面表示 ）
			Frd4000Bean frd4000Bean = new Frd4000Bean();
			frd4000Bean.setReturnKey(form.getSessionKey());

			frd4000Bean.setConfigUCd(form.getConfigUCd());

			ForwardMessage msg = fwdManager.getRedirectForwardMessage("../../selectvalue/",
					frd4000Bean);
			XCWebLog.info("END");
			return msg;
		}
		// Builds a config in memory with the same merge rules as save, but never writes it. For a
		// new config a throwaway UUID is used.
		if (form.isCommandAction("test")) {
			try {
				Map<String, Object> valueJsonMap = JsonUtils.toMap(form
						.getValueJson());

				// 接続テスト
				ForwardConfig config = new ForwardConfig();
				if( configUCd != null && configUCd.length() != 0) {
					config = frdMng.readForwardConfig(configUCd);
				} else {
					config = new ForwardConfig();
					config.setConfigUCd(UUID.randomUUID().toString());
				}

				config.setConfigName(form.getConfigName());
				config.setProtocolCd(protocolCd);
				config.setAutoStart("1".equals(form.getServiceStartType()));

				for (String key : valueJsonMap.keySet()) {
					Object value = valueJsonMap.get(key);
					if (value == null) {
						continue;
					} else {
						config.setConfig(key, value);
					}
				}

				// 処理中フラグ
				config.setConfig("connectTestMode", "1");

				ForwardProtocolData protocolData = modelMng
						.getForwardProtocolData(protocolCd);

				// -------------------------------
				// 接続テスト
				boolean isSuccess = false;
				String errorCd = null;
				String errorMsg = null;
				// Success needs isConnect() to be true after connect(), and close() runs in
				// finally even when connect throws. If the class is not an
				// AbstractForwardProtocol, the result is a failure with no message.
				try {
					// クラスコンストラクタ生成
					String className = protocolData.getProcessClass();
					Class<?> classObject = Class.forName(className);
					Object object = classObject.getDeclaredConstructor()
							.newInstance();

					if (object instanceof AbstractForwardProtocol) {
						AbstractForwardProtocol proto = (AbstractForwardProtocol) object;

						proto.reload(config);
						try {
							// 接続
							proto.connect();
							if (proto.isConnect()) {
								isSuccess = true;
							}
						} catch (Exception ex) {
							throw ex;
						} finally {
							// 切断
							proto.close();
						}
					}
				} catch (ForwardProtocolException ex) {
					errorCd = ex.getErrorCode();
					errorMsg = ex.getMessage();
				} catch (Exception ex) {
					errorCd = "";
					errorMsg = null;
				}

				// JSONフォーマット
				HashMap<String, Object> jsonMap = new HashMap<String, Object>();
				// Produces {"isSuccess":true} or {"isError":true,"errorMessage":…}, and mirrors
				// the result into the form's test fields.
				if (isSuccess) {
					// 成功
					jsonMap.put("isSuccess", true);
					form.setTestResultMessage(null);
				} else {
					// 失敗
					jsonMap.put("isError", true);
					jsonMap.put("errorMessage", errorMsg);
					form.setTestResultMessage(errorMsg);
					form.setTestResultErrorCode( errorCd );
					form.setTestError(true);

				}
				// JSON文字列化
				ObjectMapper mapper = new ObjectMapper();
				String json = mapper.writeValueAsString(jsonMap);

				form.setTestResultJson(StringUtil.toScriptString(json));
				form.setTestMode(true);

				return null;
			} catch (Exception ex) {
				// If building the test fails, only the stack trace is printed, and the method
				// returns null without test mode being set.
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Accepts only a bare file name. For example "a/b" fails because getName() returns "b", and
	 * "." and ".." are rejected explicitly because getName() returns them unchanged. A null id
	 * throws NullPointerException.
	 */
	private static String checkConfigUCd(String configUCd) {
		if (!configUCd.equals(new File(configUCd).getName())
				|| ".".equals(configUCd) || "..".equals(configUCd)) {
			throw new IllegalArgumentException("Invalid configUCd: " + configUCd);
		}
		return configUCd;
	}

	/**
	 * Runs only for a "save" on a ForwardConfigBean. ForwardManager checks the name against this
	 * id and records any errors on the bean. When errors exist, the command action is cleared so
	 * the bean no longer reports "save". Always returns null.
	 */
	public ForwardMessage validate(final RequestContext req,
			final ResponseContext res, final FormBean bean,
			final ErrorMap error, final ForwardMessageManager forwardManager)
			throws ValidateException {

		if (bean instanceof ForwardConfigBean) {
			// backの場合はチェック不要
			if (bean.isCommandAction("save")) {

				ForwardConfigBean form = (ForwardConfigBean) bean;

				String configUCd = form.getConfigUCd();
				String configName = form.getConfigName();
				{
					ForwardManager frdMng = ForwardManager.getInstance();
					frdMng.checkConfigName(configUCd, configName, bean);
				}
				if (bean.hasErrorMsg()) {
					bean.clearCommandAction();
				}
			}
		}
		return null;
	}
}
