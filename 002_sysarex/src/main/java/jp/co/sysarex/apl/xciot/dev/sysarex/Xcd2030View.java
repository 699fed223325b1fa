/*
 * Handles one request for the data configuration edit screen: the action key on the form bean
 * picks a branch that either redirects to another screen (back, data source, column selection,
 * formula editor) or updates the bean and then forwards to the xcd2030 page. Saving turns the form
 * fields into one record JSON, runs it once against device data to attach a one-row result sample,
 * checks its name against the other records under "databases" in the root config JSON, and hands
 * the updated root config back to the calling screen or to this one. Sample rows come from an SQL
 * query over xcc(config, value), run through executeSql and capped in memory by
 * getSampleDataArray. The selected device is re-read on every request that reaches that step, so
 * later branches see its current names and limit type.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import com.carrotsearch.sizeof.RamUsageEstimator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.sysarex.apl.cmd.formula.Fml1000Bean;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.expr.element.XCGFunctionCacheParam;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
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
import jp.co.sysarex.xc.webfw.util.DBGLog;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;
import jp.co.sysarex.xc.webfw.util.StringUtil;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/**
 * Action command for the xcd2030 screen; it keeps no per-request fields, so all state travels in
 * the form bean and in the session beans of the screens it links to.
 */
public class Xcd2030View extends ActionCommand {
	private static String CLASSNAME = Xcd2030View.class.getName();

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doExecute(jp.co.sysarex.
	 * xc.webfw.ctrl.context.RequestContext,
	 * jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext,
	 * jp.co.sysarex.xc.webfw.ctrl.FormBean,
	 * jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {

		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Xcd2030Bean inBean = (Xcd2030Bean) formBean;
		// outBean is the same object as inBean unless no form bean came in, so a setter called on
		// one is seen through the other for the rest of the request.
		Xcd2030Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcd2030Bean();
		}

		@SuppressWarnings("unused")
		XCAppManager appMng = XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		TagManager tagMng = TagManager.getInstance();
		DeviceProcessManager devProMng = DeviceProcessManager.getInstance();
		ModelManager modelMng = ModelManager.getInstance();

		// The return key falls back to the previous session key, which is how the back and save
		// branches later find the caller's session bean.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}

		// Back returns to the caller, whose session bean is cast to Xcd2020Bean; if no session
		// bean is found, processing falls through to the rest of the method.
		if (inBean.isCommandAction("back")) {
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();

				// tempDataConfigJson is filled by an earlier temp_save, so passing it back lets
				// the caller see what was saved while the user stayed on this screen.
				String dataConfigJson = inBean.getTempDataConfigJson();
				if (dataConfigJson != null && !"".equals(dataConfigJson)) {
					Xcd2020Bean returnBean = (Xcd2020Bean) sessionBean.inBean;
					returnBean.setDataConfigJson(dataConfigJson);
				}

				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path,
						sessionBean.inBean);

				XCWebLog.info("END");
				return forward;
			}
		}

		if (inBean.isCommandAction("save") || inBean.isCommandAction("temp_save")) {

			boolean isContinue = false;
			// temp_save differs from save only at the end: it reloads this screen in read mode
			// instead of returning to the caller.
			if (inBean.isCommandAction("temp_save")) {
				isContinue = true;
			}

			String columnConfigJson = inBean.getColumnConfigJson();
			String whereConfigJson = inBean.getWhereConfigJson();
			String splitConfigJson = inBean.getSplitConfigJson();
			String editJson = inBean.getEditJson();
			String sampleData = inBean.getSampleData();
			String selectDeviceUCd = inBean.getSelectConfigUCd();
			String selectValueUCd = inBean.getSelectValueUCd();
			String selectDataLimitType = inBean.getSelectDataLimitType();
			String configName = inBean.getConfigName();
			String valueName = inBean.getValueName();
			String limitSampleData = inBean.getLimitSampleData();
			boolean isEditMode = false;
			boolean isBaseMode = "1".equals(inBean.getBaseMode());

			// Errors are collected on outBean instead of returning at once, so every message is
			// shown together and hasErrorMsg gates the write below.
			if (selectDeviceUCd == null || selectDeviceUCd.length() == 0) {
				outBean.setErrorMsg("save", "保存する前に機器を選択してください。");
			}
			if (selectValueUCd == null || selectValueUCd.length() == 0) {
				outBean.setErrorMsg("save", "保存する前に機器を選択してください。");
			}

			String dataConfigName = inBean.getDataConfigName();
			// The name is required and may not contain any of the ASCII symbols listed; the
			// message shows the same set.
			if (dataConfigName == null || dataConfigName.length() == 0) {
				outBean.setErrorMsg("dataConfigName", "保存名は必須です。");
			} else if (dataConfigName.contains("!") ||
					dataConfigName.contains("\\") ||
					dataConfigName.contains("\"") ||
					dataConfigName.contains("#") ||
					dataConfigName.contains("$") ||
					dataConfigName.contains("%") ||
					dataConfigName.contains("&") ||
					dataConfigName.contains("'") ||
					dataConfigName.contains("(") ||
					dataConfigName.contains(")") ||
					dataConfigName.contains("*") ||
					dataConfigName.contains("+") ||
					dataConfigName.contains(",") ||
					dataConfigName.contains("-") ||
					dataConfigName.contains(".") ||
					dataConfigName.contains("/") ||
					dataConfigName.contains(":") ||
					dataConfigName.contains(";") ||
					dataConfigName.contains("<") ||
					dataConfigName.contains("=") ||
					dataConfigName.contains(">") ||
					dataConfigName.contains("?") ||
					dataConfigName.contains("@") ||
					dataConfigName.contains("[") ||
					dataConfigName.contains("\\") ||
					dataConfigName.contains("]") ||
					dataConfigName.contains("^") ||
					dataConfigName.contains("`") ||
					dataConfigName.contains("{") ||
					dataConfigName.contains("|") ||
					dataConfigName.contains("}") ||
					dataConfigName.contains("~")) {
				outBean.setErrorMsg("dataConfigName", "名称に記号は使えません。例：!\"#$%&\'()*+,-./:;<=>?@[\\]^`{|}~");
			}

			if (editJson != null && editJson.length() != 0) {
				// Only the "isEditMode" flag of the edit JSON is used here, as "1" meaning true;
				// the record stores it as a boolean.
				Map<String, Object> map = JsonUtils.toMap(editJson);
				String strIsEditMode = (String) map.get("isEditMode");
				String strIsSelectedColumn = (String) map.get("isSelectedColumn");

				if ("1".equals(strIsEditMode)) {
					isEditMode = true;
				}
			}

			// エラーなし
			if (!outBean.hasErrorMsg()) {
				// データコンフィグUCDを取得する。なければ初回なので新規作成する。
				String configUCd = inBean.getDataConfigUCd();

				// 編集か新規どちらで保存されたかを取得する。
				// 編集の場合、作成時刻は変更しない。
				// 新規の場合、作成時刻は現在の時刻になる。
				boolean isCreateMode = false;

				// An empty config UCd means a new record; a random UUID becomes its key under
				// "databases" and later the form's dataConfigUCd.
				if (configUCd == null || configUCd.length() == 0) {
					configUCd = UUID.randomUUID().toString();
					isCreateMode = true; // 新規モードで作成された。
				}

				// データベースのレコード1つ分の設定（LinkedHashMap）
				// このMAPがJSONになって、一つのレコードになる。
				LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();
				// "v" marks the layout version of the record JSON.
				jsonMap.put("v", 1); // データバージョン1を意味する。
				jsonMap.put("dataConfigUCd", configUCd);
				jsonMap.put("dataConfigName", dataConfigName);
				jsonMap.put("configName", configName);
				jsonMap.put("valueName", valueName);
				jsonMap.put("dataConfigName", dataConfigName);
				jsonMap.put("columnConfigJson", columnConfigJson);
				jsonMap.put("whereConfigJson", whereConfigJson);
				jsonMap.put("splitConfigJson", splitConfigJson);
				jsonMap.put("editJson", editJson);
				jsonMap.put("sampleData", sampleData);
				jsonMap.put("limitSampleData", limitSampleData);
				jsonMap.put("selectDeviceUCd", selectDeviceUCd);
				jsonMap.put("selectValueUCd", selectValueUCd);
				jsonMap.put("selectDataLimitType", selectDataLimitType);
				jsonMap.put("isBaseMode", isBaseMode);
				jsonMap.put("isEditMode", isEditMode);

				Long now = System.currentTimeMillis();
				// A new record gets now as its creation time; an edited one keeps the form's
				// createTime, and if that fails to parse the error is logged and the record is
				// written with no createTime while updateTime is still set.
				if (isCreateMode) {
					jsonMap.put("createTime", now); // 新規保存なので作成時刻は現在の時間になる。
				} else {
					Long createTime = null;
					try {
						createTime = Long.parseLong(inBean.getCreateTime());
						jsonMap.put("createTime", createTime); // 編集保存なので作成時刻はそのまま。
					} catch (Exception e) {
						DBGLog.error(e);
					}
				}
				jsonMap.put("updateTime", now); // 保存時刻は今なので現在の時間になる。

				// A failure while building the sample result is only logged, so the record is
				// still saved, just without "resultSampleData".
				try {
					String prevResultJson = inBean.getPrevResultJson();
					String rootColumnConfigJson = inBean.getRootColumnConfigJson();
					String useCarryOver = inBean.getUseCarryOver();

					Map<String, Object> prevRecord = null;
					if (prevResultJson != null && !"".equals(prevResultJson)) {
						prevRecord = JsonUtils.toMap(prevResultJson);
					}
					// Carry-over inputs are the root column config and the previous result; both
					// stay null when their JSON is empty, and the carry-over flag is true only for
					// "1".
					boolean isUseCarryOver = "1".equals(useCarryOver);
					List<Object> rootColumnConfig = null;
					if (rootColumnConfigJson != null && !"".equals(rootColumnConfigJson)) {
						rootColumnConfig = JsonUtils.toArray(rootColumnConfigJson);
					}

					Map<String, Object> result = getXCCDeviceStoreSampleData(jsonMap, rootColumnConfig, prevRecord,
							isUseCarryOver);
					jsonMap.put("resultSampleData", result);

				} catch (Exception e) {
					DBGLog.error(e);
				}

				try {
					/*
					 * 対象となる1つのレコードをJSON文字列に変換する。
					 */
					ObjectMapper mapper = new ObjectMapper();
					// The record is serialized here, after resultSampleData is added, so the
					// stored string includes the sample result.
					String json = mapper.writeValueAsString(jsonMap);

					/*
					 * データコンフィグ（View）を取り出す。その子要素にdatabasesというMAPが存在し、さらにその子供の
					 * パラメータの値部分にレコードJSONが存在する。
					 */
					Map<String, Object> rootConfig = JsonUtils.toMap(inBean.getDataConfigJson());
					// "databases" maps each config UCd to its record stored as a JSON string, not
					// a nested map; it is created when the root config has none.
					Map<String, Object> databases = (Map<String, Object>) rootConfig.get("databases");
					if (databases == null) {
						databases = new HashMap<String, Object>();
						rootConfig.put("databases", databases);
					}

					// Every other record is parsed and its name compared; the record's own key is
					// skipped so re-saving under an unchanged name passes. Example: records A
					// named "設定01" and B named "設定02"; saving B as "設定01" sets the error, saving B
					// as "設定02" does not.
					for (String key : databases.keySet()) {
						if (key.equals(configUCd)) {
							// 自分と同じIDなので比較しなくてOK
							continue;
						}

						String dbmapJson = (String) databases.get(key);
						Map<String, Object> dbmap = JsonUtils.toMap(dbmapJson);
						String alreadyName = (String) dbmap.get("dataConfigName");
						if (alreadyName.equals(dataConfigName)) {
							// 名前が重複した。
							outBean.setErrorMsg("save", "既に使用されている名前です。");
						}
					}
					// The record is written only when the duplicate check added no error; on error
					// the root config is left unchanged.
					if (!outBean.hasErrorMsg()) {
						// IDをKEYにデータ本体を保存する。
						databases.put(configUCd, json);

						// 本体をJSON文字列にする。
						String databaseConfigJson = JsonUtils.toJsonCustomEscape(rootConfig);
						outBean.setSuccessSave(true);

						// temp_save redirects to this screen with the "read" action, the saved UCd
						// and name, and the whole updated root config in tempDataConfigJson, which
						// the back branch later hands to the caller.
						if (isContinue) {
							outBean.clearCommandAction();
							outBean.setSaveConfigName(inBean.getDataConfigName());
							outBean.setDataConfigUCd(configUCd);
							outBean.setCommandAction("read");
							outBean.setTempDataConfigJson(databaseConfigJson);
							/* 保存結果を返す。 */
							ForwardMessage forward = forwardManager.getRedirectForwardMessage("./", outBean);
							XCWebLog.info("END");
							return forward;
						}

						// A plain save writes the updated root config into the caller's
						// Xcd2020Bean and redirects to the caller's path; without a session bean
						// it falls through to read mode.
						SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
						if (sessionBean != null) {
							sessionBean.inBean.clearCommandAction();
							Xcd2020Bean bean = (Xcd2020Bean) sessionBean.inBean;
							bean.setDataConfigJson(databaseConfigJson);
							ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path,
									bean);

							XCWebLog.info("END");
							return forward;
						}
					}
				} catch (Exception ex) {
					// Parse or serialization errors here are only printed; the request continues
					// to read mode below.
					ex.printStackTrace();
				}
			}
			// Every save that did not redirect, including one with errors, continues as a read so
			// the page is rebuilt with the messages shown.
			outBean.setCommandAction("read");
		}

		if (inBean.isCommandAction("selectDataSource")) {
			// The action is cleared before redirecting so the request does not repeat it when the
			// user comes back; this session key becomes the data select screen's return key.
			inBean.clearCommandAction();
			Xcd2040Bean bean = new Xcd2040Bean();
			bean.setPrevSessionKey(inBean.getSessionKey());
			bean.setConfigUCd(inBean.getConfigUCd());
			bean.setValueUCd(inBean.getValueUCd());
			bean.setBaseMode(inBean.getBaseMode());
			return forwardManager.getRedirectForwardMessage("../data_select/", bean);
		}

		// All three column selectors go to the same screen: select column type "1" is for where
		// columns, "2" for split columns, and output columns leave it unset.
		if (inBean.isCommandAction("selectColumn") || inBean.isCommandAction("selectWhereColumn")
				|| inBean.isCommandAction("selectSplitColumn")) {

			String selectDataLimitType = inBean.getSelectDataLimitType();
			Xcd2050Bean tag2020Bean = new Xcd2050Bean();
			tag2020Bean.setPrevSessionKey(inBean.getSessionKey());
			tag2020Bean.setSampleData(inBean.getSampleData());
			tag2020Bean.setBaseMode(inBean.getBaseMode());

			// Limit type "0" means a single latest record, so the selector is told to use "array".
			if ("0".equals(selectDataLimitType)) {
				tag2020Bean.setSelectType("array");
			}

			if (inBean.isCommandAction("selectWhereColumn")) {
				tag2020Bean.setSelectColumnType("1");
			}

			if (inBean.isCommandAction("selectSplitColumn")) {
				tag2020Bean.setSelectColumnType("2");
			}
			// 次に遷移するので処理を初期化
			inBean.clearCommandAction();
			return forwardManager.getRedirectForwardMessage("../select_column/", tag2020Bean);
		}

		// データソース選択済みの場合、機器の設定は最新のものを使う。
		String configUCd = inBean.getSelectConfigUCd();
		String valueUCd = inBean.getSelectValueUCd();
		try {
			if (configUCd != null && valueUCd != null && configUCd.length() != 0
					&& valueUCd.length() != 0) {
				DeviceConfig config = devMng.readDeviceConfig(configUCd);
				DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);

				outBean.setConfigName(config.getConfigName());
				outBean.setValueName(vConfig.getValueName());
				outBean.setSelectConfig(true);
				// Data conversion counts as configured when the value's "dataConvertJson" setting
				// is non-null and non-empty.
				boolean isDataConvert = vConfig.getStrConfig("dataConvertJson") != null
						&& !"".equals(vConfig.getStrConfig("dataConvertJson"));

				EnumDataType dataType = EnumDataType.TYPE_NONE;
				// The protocol's process class is loaded by name and built through its no-argument
				// constructor only to ask for the value's data type; any failure leaves TYPE_NONE.
				ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
				try {
					String className = protocolData.getProcessClass();
					Class<?> classObject = Class.forName(className);
					Object object = classObject.getDeclaredConstructor().newInstance();

					if (object instanceof AbstractProtocol) {
						AbstractProtocol proto = (AbstractProtocol) object;
						Map<String, Object> paramsMap = new HashMap<String, Object>();
						ProtocolReadParams protocolParams = new ProtocolReadParams(paramsMap);
						dataType = proto.getDataType(vConfig, protocolParams);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				String selectDatabaseType = vConfig.getStrConfig("databaseType");

				// プロトコルのデータタイプを参照して1,000行読み込むかを設定
				if (!isDataConvert && dataType != EnumDataType.TYPE_RECORD) {
					outBean.setSelectDataLimitType("0");
				} else {
					outBean.setSelectDataLimitType("1");
				}

				// データベース種別が2の場合は保存不可を設定
				if ("2".equals(selectDatabaseType)) {
					outBean.setNoSaveDataBase(true);
				} else {
					outBean.setNoSaveDataBase(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (inBean.isCommandAction("selectData")) {
			// Selecting new data drops the column, where and split configs, and fetches fresh
			// samples with the limit type set just above.
			inBean.clearCommandAction();

			inBean.setColumnConfigJson(null);
			inBean.setWhereConfigJson(null);
			inBean.setSplitConfigJson(null);

			try {
				ObjectMapper fileMapper = new ObjectMapper();

				ArrayList<LinkedHashMap<String, Object>> sampleArray = getSampleDataArray(outBean);
				// The sample is kept twice: as an ObjectUtil string that later requests turn back
				// into rows, and as script-escaped JSON for the page.
				outBean.setSampleData(ObjectUtil.toString(sampleArray));
				outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
				outBean.setEditMode(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// 数式で値を設定
		if (inBean.isCommandAction("expr")) {
			// Opens the formula editor for one where entry, identified by targetId, with a
			// one-record preview built from carry-over values.
			inBean.clearCommandAction();
			String whereJson = inBean.getWhereConfigJson();

			Fml1000Bean bean = new Fml1000Bean();
			bean.setReturnKey(formBean.getSessionKey());
			bean.setColumnId(inBean.getTargetId());
			Map<String, Object> fmlColumnMap = new LinkedHashMap<String, Object>();
			Map<String, Object> recordMap = new LinkedHashMap<String, Object>();

			// With carry-over on, each carry-over argument becomes both a preview field and a
			// column whose fieldType is "str" for strings, "bool" for booleans, "num" for anything
			// else and null for null values; for example 3.5 gives "num".
			if ("1".equals(inBean.getUseCarryOver())) {
				try {
					String columnConfigJson = inBean.getRootColumnConfigJson();
					if (columnConfigJson != null && !"".equals(columnConfigJson)) {
						List<Object> columnConfig = JsonUtils.toArray(columnConfigJson);
						String prevResultJson = inBean.getPrevResultJson();

						XccDataProtocol.CarryOverArguments carryOverArguments = XccDataProtocol.createCarryOverArguments(columnConfig,
								prevResultJson, true);
						for (String cn : carryOverArguments.keySet()) {
							Object value = carryOverArguments.get(cn);
							recordMap.put(cn, value);

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("fieldType",
									value == null ? null
											: value instanceof String ? "str" : value instanceof Boolean ? "bool" : "num");
							fmlColumnMap.put(cn, map);
						}
					}
				} catch (Exception e) {
					DBGLog.error(e);
				}
			}

			Map<String, Object> result = new HashMap<String, Object>();
			// "records" always holds exactly one map, which is empty when carry-over is off or
			// fails.
			result.put("records", Stream.builder().add(recordMap).build().collect(Collectors.toUnmodifiableList()));
			result.put("columns", fmlColumnMap);
			bean.setResultValue(result);
			bean.setResultJson(result != null ? JsonUtils.toJsonCustomEscapeOrExceptNull(result) : null);

			ArrayList<Object> whereList = JsonUtils.toArray(whereJson);
			// The loop stops at the first where entry whose "id" matches targetId and preloads its
			// "test" text as the expression; if none matches, the editor opens with no expression
			// set.
			for (int i = 0; i < whereList.size(); i++) {
				Map<String, Object> columnMap = (Map<String, Object>) whereList.get(i);
				String id = (String) columnMap.get("id");
				String src = (String) columnMap.get("test");

				if (id != null && id.equals(inBean.getTargetId())) {
					bean.setExecExpr(src);
					break;
				}
			}
			bean.setLocationType("device");

			bean.setTitleText("数式設定");
			bean.setPathText(
					"TOP > 機器設定の一覧 > 機器設定の詳細 > 取得情報の設定 > データ連携設定 > 基本データ設定 > 数式設定");

			return forwardManager.getRedirectForwardMessage("../../../formula/edit/", bean);
		}

		// Unlike selectData, refreshing the data source fetches new samples but keeps the existing
		// column, where and split configs.
		if (inBean.isCommandAction("updateDataSource")) {
			// サンプルデータを再取得
			try {
				ObjectMapper fileMapper = new ObjectMapper();

				ArrayList<LinkedHashMap<String, Object>> sampleArray = getSampleDataArray(outBean);
				outBean.setSampleData(ObjectUtil.toString(sampleArray));
				outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
				outBean.setEditMode(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// 保持しているサンプルデータを画面用のJSONにする
		if (inBean.isCommandAction("selectedColumn")) {
			try {
				ObjectMapper fileMapper = new ObjectMapper();
				Object value = ObjectUtil.toObject(inBean.getSampleData());
				ArrayList<LinkedHashMap<String, Object>> sampleArray = (ArrayList<LinkedHashMap<String, Object>>) value;
				outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
			} catch (Exception e) {
			}
			outBean.setEditMode(true);
			outBean.setSelectedColumn(true);
		}

		if (inBean.isCommandAction("selectedColumn")) {
			try {
				ObjectMapper fileMapper = new ObjectMapper();
				Object value = ObjectUtil.toObject(inBean.getSampleData());
				ArrayList<LinkedHashMap<String, Object>> sampleArray = (ArrayList<LinkedHashMap<String, Object>>) value;
				outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
			} catch (Exception e) {
			}
			outBean.setEditMode(true);
			outBean.setSelectedColumn(true);
		}

		// Writes the formula result into the "test" of the where entry matching targetId, then
		// clears fmlReturnValue and targetId so the result is applied only once.
		if (inBean.isCommandAction("set_formula")) {
			inBean.clearCommandAction();
			String whereJson = inBean.getWhereConfigJson();

			ArrayList<Object> whereList = JsonUtils.toArray(whereJson);
			for (int i = 0; i < whereList.size(); i++) {
				Map<String, Object> columnMap = (Map<String, Object>) whereList.get(i);
				String id = (String) columnMap.get("id");

				if (id != null && id.equals(inBean.getTargetId())) {
					// 見つかった対象カラムのテキストに直接結果を反映する。
					columnMap.put("test", inBean.getExprValue());

					// 数式の戻り値と対象IDを初期化しておく。
					inBean.setFmlReturnValue(null);
					inBean.setTargetId(null);

					// JSONを設定し直して中身を切り替える。
					inBean.setWhereConfigJson(JsonUtils.toJsonCustomEscapeOrExceptNull(whereList));
					// 変更終わったらさっさと抜ける
					break;
				}
			}
		}

		// Without a name, the first "設定NN" not used by any stored record is proposed. Example:
		// stored names 設定01 and 設定02 give 設定03; from 10 upward no zero is added, so the next after
		// 設定09 is 設定10.
		String configName = inBean.getDataConfigName();
		if (configName == null || configName.length() == 0) {
			String json = inBean.getDataConfigJson();
			configName = "設定00";
			HashSet<String> nameSet = new HashSet<String>();

			if (json != null && !"".equals(json)) {
				Map<String, Object> map = JsonUtils.toMap(json);
				Map<String, Object> dbsmap = (Map<String, Object>) map.get("databases");
				if (dbsmap != null) {
					for (String key : dbsmap.keySet()) {
						String dbmapJson = (String) dbsmap.get(key);
						Map<String, Object> dbmap = JsonUtils.toMap(dbmapJson);
						String name = (String) dbmap.get("dataConfigName");

						nameSet.add(name);
					}
				}
			}

			for (long i = 1; i <= 999999; i++) {
				// 01,02・・・という表示用
				String idx = (i < 10 ? "0" + i : "" + i);

				configName = "設定" + idx;
				if (!nameSet.contains(configName)) {
					// 名前が無ければそれを採用する。
					// そのまま画面に設定
					break;
				}
			}
			// 初期名前が設定されていなかった場合、生成した名前を使う。
			outBean.setDataConfigName(configName);
		}

		// 読み込み時は保持しているサンプルデータを画面用のJSONにする。
		if (inBean.isCommandAction("read")) {
			try {
				ObjectMapper fileMapper = new ObjectMapper();
				Object value = ObjectUtil.toObject(inBean.getSampleData());
				ArrayList<LinkedHashMap<String, Object>> sampleArray = (ArrayList<LinkedHashMap<String, Object>>) value;
				outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
			} catch (Exception e) {
			}
			outBean.setEditMode(true);
			outBean.setSelectedColumn(false);
			outBean.setReadConfig(true);
		}

		// デフォルトで入れておく。
		inBean.setPreviousObjectEnvName(XccDataProtocol.EnvVar.PREVIOUS_VALUE.getName());
		inBean.setPreviousExecuteTimeEnvName(XccDataProtocol.EnvVar.PREVIOUS_EXECUTE_TIME.getName());

		ForwardMessage forward = forwardManager.getJspForwardMessage("xcd2030", outBean);

		XCWebLog.info("END");
		return forward;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doValidate(jp.co.technotr
	 * ee.xc.webfw.ctrl.context.RequestContext,
	 * jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext,
	 * jp.co.sysarex.xc.webfw.ctrl.FormBean,
	 * jp.co.sysarex.xc.webfw.ctrl.ErrorMap,
	 * jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {

		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// No checks are made here and null is always returned; the save checks are all done in
		// doExecute.
		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * Runs the record configuration once through executeXCCDeviceStoreProcess with a fresh
	 * function cache; carry-over arguments are built only when carry-over is enabled. On success
	 * the map holds "success" "1", "columns" and the first record under "result"; any exception is
	 * logged and rethrown to the caller, which logs it again.
	 */
	private Map<String, Object> getXCCDeviceStoreSampleData(Map<String, Object> dbInfo,
			List<Object> rootColumnConfig, Map<String, Object> prevRecord, boolean isUseCarryOver) throws Exception {

		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		try {
			Map<String, Object> jsonMap = dbInfo;
			XccDataProtocol.CarryOverArguments coargs = null;

			if (isUseCarryOver) {
				coargs = XccDataProtocol.createCarryOverArguments(rootColumnConfig, prevRecord, isUseCarryOver);
			}
			Map<String, Object> recMap = XccDataProtocol.executeXCCDeviceStoreProcess(jsonMap, coargs,
					new XCGFunctionCacheParam(), true, true, true);

			// 読み込み時のレコードは1件分だけにする
			List<Object> records = (List<Object>) recMap.get("records");
			// Clearing the subList removes rows from recMap's own list in place, so "result" below
			// sees the trimmed list. Example: 5 records clear subList(1, 5), leaving 1.
			if (records.size() > 1) {
				// 1行目以外を全て削除
				records.subList(1, records.size()).clear();
			}
			// 成功時に返す
			HashMap<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("success", "1");
			resultMap.put("columns", recMap.get("columns"));
			resultMap.put("result", recMap.get("records"));

			XCWebLog.info("END");
			return resultMap;

		}

		catch (Exception ex) {
			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("error", "1");
			errorMap.put("message", ex.getMessage());

			DBGLog.error(ex);
			XCWebLog.info("END");
			throw ex;
		}
	}

	/**
	 * Parses one SQL statement with JSqlParser, lets the visitor build an executable statement
	 * element, and runs it; a non-null overwriteDataStore is registered under overwriteTableName
	 * in the execute params. Result rows are drained into a new store, and a result that is not a
	 * data store gives an empty one.
	 */
	private XCSqlDataStore executeSql(String sql, XCSqlDataStore overwriteDataStore, String overwriteTableName)
			throws Exception {

		try {
			ArrayList<XCSqlDataRecord> resultArray = new ArrayList<XCSqlDataRecord>();

			Statement statement;
			try (Reader reader = new StringReader(sql)) {
				CCJSqlParserManager parserManager = new CCJSqlParserManager();
				statement = parserManager.parse(reader);

				// SQLステートメントに対して処理を行うためのvisitor
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor statementVisitor = new XCSqlStatementVisitor(element);
				statement.accept(statementVisitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				if (overwriteDataStore != null) {
					params.put(overwriteTableName, overwriteDataStore);
				}

				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore = (XCSqlDataStore) result;
					while (dataStore.hasNext()) {
						XCSqlDataRecord record = dataStore.next();
						resultArray.add(record);
					}
				}
			}

			XCSqlDataStore store = new XCSqlDataStore();
			store.add(resultArray);
			return store;

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Resets the limit flag to "0", reads the newest rows ordered by t, one for limit type "0" and
	 * up to 1000 for "1", and copies each row into an ordered map.
	 */
	private ArrayList<LinkedHashMap<String, Object>> getSampleDataArray(Xcd2030Bean outBean) throws Exception {
		ArrayList<LinkedHashMap<String, Object>> sampleArray = new ArrayList<LinkedHashMap<String, Object>>();

		XCSqlDataStore samples = null;

		// サンプルデータを取得する。
		outBean.setLimitSampleData("0");

		if ("0".equals(outBean.getSelectDataLimitType())) {
			String sql = "select * " +
					"from xcc('" + outBean.getConfigName() + "','" + outBean.getValueName() + "') as tbl " +
					"order by t desc limit 1";
			samples = executeSql(sql, null, null);
		} else if ("1".equals(outBean.getSelectDataLimitType())) {
			String sql = "select * " +
					"from xcc('" + outBean.getConfigName() + "','" + outBean.getValueName() + "') as tbl " +
					"order by t desc limit 1000";
			samples = executeSql(sql, null, null);
		}

		while (samples.hasNext()) {
			LinkedHashMap<String, Object> recMap = new LinkedHashMap<String, Object>();
			XCSqlDataRecord record = samples.next();
			for (String c : record.keySet()) {
				recMap.put(c, record.get(c));
			}
			sampleArray.add(recMap);

			// 現在生成しているデータサイズを取得
			long memorySize = RamUsageEstimator.sizeOf(sampleArray);
			// 1048576バイト（1MB）を超えた場合
			if (memorySize > 1048576) {
				outBean.setLimitSampleData("1");
				return sampleArray;
			}
		}
		return sampleArray;
	}

}
