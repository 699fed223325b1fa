/*
 * Drives the forward column-mapping screen and its validation. The "back" and "save" actions
 * redirect to the caller stored in the session under the bean's return key; "save" also writes the
 * edited mapping and options into that caller's bean. Any other request reads the forward config
 * and fetches the current value of its device variable. That value comes from a one-off test
 * command when the device process is stopped, or from the running process otherwise. "expr" then
 * redirects to formula editing; every other case builds the list of source fields the JSP shows.
 * doValidate checks the mapped column names for symbols only on "save".
 */
package jp.co.sysarex.apl.cmd.forward;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import jp.co.sysarex.apl.cmd.formula.Fml1000Bean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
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

public class Frd5000View extends ActionCommand {

	private static String CLASSNAME = Frd5000View.class.getName();
	
	
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager)
											throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");
		
		Frd5000Bean inBean = (Frd5000Bean) formBean;
		Frd5000Bean outBean = inBean;
		// outBean is the same instance as inBean, so error messages and srcColumnListJson set on
		// outBean are what the frd5000 JSP receives.
		if (outBean == null) { outBean = new Frd5000Bean(); }
		
		// [back]アクションで遷移元に戻る
		if (inBean.isCommandAction("back")) {

			// If no session bean exists for the return key, the action falls through to the normal
			// screen build below instead of redirecting.
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward
					= forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
		// [save]アクションで遷移元に戻る
		if (inBean.hasErrorMsg() == false && inBean.isCommandAction("save")) {
			
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				if (sessionBean.inBean instanceof ForwardDataConfigBean) {
					ForwardDataConfigBean returnBean = (ForwardDataConfigBean) sessionBean.inBean;
					String strDataJson = returnBean.getDataJson();
					// The caller's existing data JSON is parsed and re-serialized, so its other
					// keys survive and only "columnMappingJson" is added or replaced.
					Map<String, Object> dataJson = JsonUtils.toMap(strDataJson);
					
					// 変換設定のデータをJSONに持たせて遷移元で使用可能にする
					dataJson.put("columnMappingJson", inBean.getColumnMapJson());
					
					// 項目表示関係のデータもJSONに持たせる
					returnBean.setDataJson(JsonUtils.toJson(dataJson));
					// Options are handed over unchanged as a JSON string, beside the data JSON
					// rather than inside it.
					returnBean.setOptionsJson(inBean.getOptionsJson());


					// 編集中のjsonをformBeanから取得してforwardDataに返す
					returnBean.setCommandAction("jsonReturn");
					
				}
				
				ForwardMessage forward
					= forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
		
		try {
	
			DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
			DeviceManager devMng = DeviceManager.getInstance();
			ForwardManager frdMng = ForwardManager.getInstance();
			// 転送設定の読み込み
			ForwardConfig config = frdMng.readForwardConfig(inBean.getConfigUCd());
			// The device and variable codes come from the stored forward config, not from the
			// request.
			String deviceConfigUCd = config.getDeviceConfigUCd();
			String deviceValueUCd = config.getDeviceValueUCd();
			
			//編集項目
			Map<String, Object> options = null;
			if (inBean.optionsJson != null && inBean.optionsJson.length() != 0) {
				options = JsonUtils.toMap(inBean.optionsJson);
			}


			// 機器情報取得
			Object result = null;
			HashMap<String, String> dataTypeLabelMap = new HashMap<>();
			EnumDataType resultDataType = EnumDataType.TYPE_NONE;

			// データ変換指定
			Function<DeviceValueConfig, Integer> dConvCheck = (d)->{

				// Yields 1 when the variable has a non-empty "dataConvertJson" and 0 otherwise,
				// matching the bean's 0/1 meaning for dataConvertType.
				String s = (String) d.getConfig("dataConvertJson");
				return !(s == null || "".equals(s)) ? 1 : 0;

			};

			
			// A stopped device is queried through a protocol instance built from its saved config,
			// which also supplies the data type labels. A running one is queried through its live
			// process, and dataTypeLabelMap stays empty, so no "ftLabel" is added later.
			if (!devProcMng.isStartup(deviceConfigUCd)) {
				// 機器が動作していない場合は、機器設定を読み込んで値を取得
				
				// 機器設定を読み込む
				DeviceConfig deviceConfig = devMng.readDeviceConfig(deviceConfigUCd);
				// 機器の変数設定
				DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(deviceValueUCd);

				// データ変換指定
				inBean.dataConvertType
					= dConvCheck.apply(vConfig);

				// プロトコル操作インスタンス生成
				AbstractProtocol protocol = devMng.createProtocolInstance(deviceConfig);
				// データ種別ラベル
				dataTypeLabelMap = protocol.getDataTypeMap();
				// データ種別
				resultDataType = protocol.getDataType(vConfig, null);

				// 値の取得
				ProtocolCommand cmd = new ProtocolCommand("test", vConfig);
				result = devProcMng.executeTestCommand(deviceConfig, vConfig, cmd);
				
				
			} else {
				// 機器が動いている場合は、機器から値を取得

				// プロセスステータスの取得
				DeviceProcessStatus status = devProcMng.getStatus(deviceConfigUCd);
				// 機器設定を読み込む
				DeviceConfig deviceConfig = status.getDeviceConfig();
				// 機器の変数設定
				DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(deviceValueUCd);

				// データ変換指定
				inBean.dataConvertType
					= dConvCheck.apply(vConfig);

				// 値の取得
				ProtocolCommand cmd = new ProtocolCommand("test", vConfig);
				resultDataType = devProcMng.getCurrentDataType(deviceConfigUCd, deviceValueUCd, null);
				result = devProcMng.executeCommand(deviceConfigUCd, cmd, 3000);
			}
			
			ObjectMapper mapper = new ObjectMapper();
			
			
			/* ============================================
			 * 遷移先の仕分け
			 * ============================================ */
			
			// [expr]アクションでROP編集に遷移
			if (inBean.isCommandAction("expr")) {
				
				formBean.clearCommandAction();
				SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
				// Only a caller bean of ForwardDataConfigBean type leads to formula editing;
				// otherwise control continues to the normal list build.
				if( sessionBean.inBean instanceof ForwardDataConfigBean ){

					// Without a device value, a result is built from the mapping JSON in the same
					// shape the record branch reads later. Example: the entry
					// {"src":"temp","typ":"TYPE_DOUBLE"} becomes
					// {"columns":{"temp":{"fieldType":"TYPE_DOUBLE"}}}.
					if (result == null && inBean.columnMapJson != null) {

						/*
						 * データ未取得の場合、変換元データ情報をダミーとして与える
						 */
						List<Object> localDataColumns = null;
						if (inBean.columnMapJson != null && inBean.columnMapJson.length() != 0) {
							localDataColumns = JsonUtils.toArray(inBean.columnMapJson);
						}
						
						// resultがnullの時、srcColumnList(変換元項目)をシミュレートしたデータでカラムロード
						if (localDataColumns != null) {
							
							LinkedHashMap<String, LinkedHashMap<String, Object>> columnMap = new LinkedHashMap<>();
							for (Object data : localDataColumns) {
								if (data instanceof Map) {
									Map<String, Object> dataMap = (Map<String, Object>) data;
									// A repeated "src" overwrites the earlier entry's field type
									// while keeping its first position.
									columnMap.put((String)dataMap.get("src"), new LinkedHashMap<String, Object>(){{
										put("fieldType", dataMap.get("typ"));
									}});
								}
							}
	
							// カラムリストを持ったMapデータをresultにセット
							result = new LinkedHashMap<String, Object>(){{
								put("columns", columnMap);
							}};
						}
					}
	
					
					// 遷移元情報
					ForwardDataConfigBean returnBean = (ForwardDataConfigBean) sessionBean.inBean;
					String strDataJson = returnBean.getDataJson();
					
					// 遷移先の画面情報（ROP編集画面）
					Fml1000Bean frd5010Bean = new Fml1000Bean();
					frd5010Bean.setReturnKey(formBean.getSessionKey());
					frd5010Bean.setColumnMapJson(inBean.getColumnMapJson());
					frd5010Bean.setDataJson(strDataJson);
					frd5010Bean.setColumnId(inBean.getColumnId());
					frd5010Bean.setResultValue(result);
					
					// 変換元と変換先対象のカラムを比較して、『変換元のカラムの式』を抜き出す
					String strColumnMapJson = inBean.getColumnMapJson();
					ArrayList<Object> columnList = JsonUtils.toArray(strColumnMapJson);
					// The first mapping entry whose "id" equals the edited row's columnId supplies
					// its "src" as the expression to edit; with no match, no expression is set.
					for (int i = 0; i < columnList.size(); i++) {
						Map<String, Object> columnMap = (Map<String, Object>) columnList.get(i);
						String id = (String)columnMap.get("id");
						String src = (String)columnMap.get("src");
						
						if (id != null && id.equals(inBean.getColumnId())) {
							frd5010Bean.setExecExpr(src);
							break;
						}
					}
					
					// A null result is passed on as a null JSON string rather than the text
					// "null".
					frd5010Bean.setResultJson(result != null ? mapper.writeValueAsString(result) : null);
					
					// タイトル情報
					frd5010Bean.setLocationType("forward");
					frd5010Bean.setTitleText("項目設定(関数)");
					frd5010Bean.setPathText("TOP > 転送設定の一覧 > 転送設定の詳細 > 転送情報の設定 > 項目設定(関数)");
	
					ForwardMessage forward
						= forwardManager.getRedirectForwardMessage("../../formula/edit/", frd5010Bean);
					XCWebLog.info("END");
					return forward;
				}
			}
			

			/* ========================================
			 * 画面表示の項目リストの作成処理
			 * ======================================== */

			// これは全てのアクションにおいて必ず追加
			
			/** [Table]変換定義の項目一覧（JSON文字列になったもの） */
			List<Object> localDataColumns = null;
			if (inBean.columnMapJson != null && inBean.columnMapJson.length() != 0) {
				localDataColumns = JsonUtils.toArray(inBean.columnMapJson);
			}
			
			/**
			 * 機器から取得したデータ種別リスト（カラム名、カラム型）
			 * key: フィールド名（値）
			 * value: フィールドデータ種別
			 */
			LinkedHashMap<String, String> columnTypeMap = new LinkedHashMap<>();;
			
			// columnTypeMap is filled either from the device's record columns or, on failure, from
			// the stored mapping, so the list below is built in both cases.
			if (result != null) {
				
				// 変換元の項目マッピング情報(一覧表示部分を表す)
				if (resultDataType == EnumDataType.TYPE_RECORD) {
					
					// The record result is expected to hold a "columns" map keyed by field name,
					// each value carrying a "fieldType".
					Map<String, Object> resultMap = (Map<String, Object>) result;
					Map<String, Object> recordMap = (Map<String, Object>) resultMap.get("columns");
					
					// リストのキーでマッピング対象のカラムを選別する
					for(String key : recordMap.keySet()) {
						
						// 機器情報の中にあるカラム一覧からデータをチェック
						Map<String, Object> columnMap = (Map<String, Object>) recordMap.get(key);
						String fieldType = (String) columnMap.get("fieldType");
						
						columnTypeMap.put(key,fieldType);
					}
				}
				
				if( localDataColumns != null ){
					
					// Only mapping entries with srcTyp "0" and a non-empty "src" are checked. If
					// any such src is missing from the device columns, an error is set. Example:
					// src "temp" against device columns {"pressure"} raises dataUnMatchError. A
					// mapping with no such entries never does, because allMatch on an empty stream
					// is true.
					boolean isUnMatchError =
						!localDataColumns.stream()
							.map(e->(Map<String, Object>)e)
							.filter(e->"0".equals(e.get("srcTyp")))
							.map(e->e.get("src"))
							.filter(s->(!(s == null || "".equals(s))))
							.allMatch(columnTypeMap::containsKey);
	
						
					if( isUnMatchError ){
						// 転送設定の項目設定と現在の機器データの一致、チェック
						outBean.setErrorMsg("dataUnMatchError", "設定されていた転送の項目設定と機器の項目が一致しませんでした。");
					}
				}
				
			}
			else {

				// After reporting the failed read, field types fall back to each mapping entry's
				// "srcFldTyp", keyed by its "src".
				outBean.setErrorMsg("dataGetError", "機器データの取得に失敗しました。");

				if( localDataColumns != null ){
					
					Predicate<Object> check = s->(!(s == null || "".equals(s)));
					
					localDataColumns.stream()
						.map(e->(Map<String, Object>)e)
						.filter(e->check.test(e.get("src")))
						.forEach(e->columnTypeMap.put(e.get("src").toString(), (String) e.get("srcFldTyp")));
						
						
				}
				
				
			}
			
			/*
			 * 変換指定元項目（フォーム値用）
			 */
			ArrayList<Object> array = new ArrayList<>();
			
			// Iteration follows LinkedHashMap insertion order, so the list keeps device column
			// order or mapping order.
			for (String key : columnTypeMap.keySet() ) {

				LinkedHashMap<String, String> colMap = new LinkedHashMap<>();
				
				String ft = columnTypeMap.get(key);
				
				colMap.put("fn", key);
				colMap.put("ft", ft);
				// Example: {"fn":"temp","ft":"TYPE_DOUBLE"} gains an "ftLabel" only when the
				// protocol's label map has the key "TYPE_DOUBLE".
				if (dataTypeLabelMap.containsKey(ft)) {
					colMap.put("ftLabel", dataTypeLabelMap.get(ft));
				}
				
				// 変換元検索用のリスト
				array.add(colMap);
			}
			
			String json = mapper.writeValueAsString(array);
			outBean.srcColumnListJson = json;

		}
		catch (Exception ex) {
			// Any failure in reading config, querying the device or serializing is only printed.
			// The screen is still shown with whatever outBean already holds.
			ex.printStackTrace();

		}
		
		ForwardMessage forward
			= forwardManager.getJspForwardMessage("frd5000", outBean);
		XCWebLog.info("END");
		return forward;
	}
	
	
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager)
													throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");
		
		ForwardMessage forward = null;
		Frd5000Bean inBean = (Frd5000Bean) formBean;
		Frd5000Bean outBean = inBean;
		if (outBean == null) { outBean = new Frd5000Bean(); }
		

		// 変換指定項目のバリデートチェック
		if (inBean.isCommandAction("save")) {

			// 同項目チェック
			Boolean isFieldNameCheckThrow = false;
			String optJson = inBean.getOptionsJson();
			if (optJson != null && optJson.length() != 0) {
				// Only a JSON boolean true enables the flag; a string "true" or a missing key
				// leaves it false.
				HashMap<String, Object> option = (HashMap<String, Object>) JsonUtils.toMap(optJson);
				isFieldNameCheckThrow = Boolean.TRUE.equals(option.get("fieldNameCheckThrow"));
			}

			// Column names are checked unless "fieldNameCheckThrow" is true.
			if (!isFieldNameCheckThrow) {

				String json = inBean.getColumnMapJson();
				
				if (json != null && json.length() != 0) {

					List<Object> columns = JsonUtils.toArray(json);

					// Each mapping entry is checked separately, so every offending entry adds its
					// own message under "columnMappingJson".
					for( int i = 0; (columns != null && i < columns.size()); i++ ){

						Map<String, Object> column = (Map<String, Object>) columns.get(i);
						try {
							String name = (String) column.get("cn");

							// Only the listed ASCII symbols are rejected; letters, digits, spaces,
							// underscore and non-ASCII characters pass. Example: "temp-1" is
							// rejected and "temp_1" is accepted.
							boolean isIncludeSymbol
								= (name.contains("!")
									|| name.contains("\\")
									|| name.contains("\"")
									|| name.contains("#")
									|| name.contains("$")
									|| name.contains("%")
									|| name.contains("&")
									|| name.contains("'")
									|| name.contains("(")
									|| name.contains(")")
									|| name.contains("*")
									|| name.contains("+")
									|| name.contains(",")
									|| name.contains("-")
									|| name.contains(".")
									|| name.contains("/")
									|| name.contains(":")
									|| name.contains(";")
									|| name.contains("<")
									|| name.contains("=")
									|| name.contains(">")
									|| name.contains("?")
									|| name.contains("@")
									|| name.contains("[")
									|| name.contains("\\")
									|| name.contains("]")
									|| name.contains("^")
									|| name.contains("`")
									|| name.contains("{")
									|| name.contains("|")
									|| name.contains("}")
									|| name.contains("~"));

							// アンダーのスコア "_" は記号としてOK
							if( isIncludeSymbol ){
	
								formBean.setErrorMsg("columnMappingJson",
									new StringBuilder("項目名[")
												.append(name)
												.append("]に記号は使えません。例：!\"#$%&'()*+,-./:;<=>?@[\\]^`{|}~").toString());
							}
						}
						catch (Exception ex) {
							// An entry without a usable "cn", such as a missing or non-string
							// value, throws inside the try and is reported with this generic
							// message instead of aborting validation.
							formBean.setErrorMsg("columnMappingJson",
									"項目データが異常です。再度登録を行ってください。");
						}
					}
				}
			}
		}
		
		
		XCWebLog.info("END");
		// Always returns null; errors reach the caller only through the bean's error messages.
		return forward;
	}
}
