/*
 * Backs a screen that edits a data-linkage configuration carried as JSON strings in an
 * Xcd2020Bean, and dispatches on the bean's command action. The back, save and temp_save actions
 * write the column, where and join settings plus derived conversion and device lists into the
 * calling screen's DeviceValueConfigBean, or into temp fields, and redirect. The selectColumn-type
 * actions, expr and dataConfig push unsaved edits into the data config and redirect to a column
 * picker, a formula editor or a per-database editor, each given this bean's session key so it can
 * return. The set_formula, dataConfigDelete and selectedColumn actions edit the bean in place and
 * fall through. Any action that does not redirect reaches a final step that parses the "databases"
 * map into sorted DataConfigRecord rows for the xcd2020 JSP; doValidate performs no checks.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.sysarex.apl.cmd.formula.Fml1000Bean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceManager;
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

/**
 * データ連携設定画面の表示用コントローラです。
 *
 */
public class Xcd2020View extends ActionCommand {
	/** ログ用クラス名 */
	private static String CLASSNAME = Xcd2020View.class.getName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext,
			ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		 
		// The name is set for logging context; the START/END pair below is written through
		// XCWebLog.
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");
		//ローカル変数の初期化
		//入力Bean
		Xcd2020Bean inBean = (Xcd2020Bean)formBean;
		//出力Bean
		Xcd2020Bean outBean = inBean;
		
		//nullの場合
		if (outBean == null) {
			//出力用Beanのインスタンスを生成します
			outBean = new Xcd2020Bean();
		}
		
		//戻り値マップがない場合
		if (outBean.getReturnKey() == null)
			//入力Beanの戻り値マップを取得し、出力Beanに保存
			outBean.setReturnKey(inBean.getPrevSessionKey());
		
		//backの場合
		if (inBean.isCommandAction("back")) {
			//戻り値マップを取得
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			//nullでない場合
			if (sessionBean != null) {
				//入力Beanのアクションをクリア
				sessionBean.inBean.clearCommandAction();

				//一時保留のデータ設定情報
				String dataConfigJson = inBean.getTempDataConfigJson();
				//一時保留のデータ変換情報
				String dataConvertJson = inBean.getTempDataConvertJson();
				//一時保留の機器の値
				String deviceValueListJson = inBean.getTempDeviceValueListJson();

				//戻り値Beanを設定
				if (dataConfigJson != null && !"".equals(dataConfigJson)) {
					// Only a non-empty temp data config triggers the write-back; otherwise the
					// caller is redirected to unchanged. The caller's session bean is cast to
					// DeviceValueConfigBean, so a caller of another type raises ClassCastException
					// here.
					DeviceValueConfigBean returnBean =  (DeviceValueConfigBean)sessionBean.inBean;

					// The caller's valueJson is parsed to a map so that only the three keys below
					// are replaced and every other key it holds survives the round trip.
					String strValueJson = returnBean.getValueJson();
					Map<String,Object> valueJson = JsonUtils.toMap(strValueJson);

					// These temp values were stored by an earlier temp_save, so back hands the
					// caller the same three keys, in the same shape, that a full save would.
					valueJson.put("dataConfigJson", dataConfigJson);
					valueJson.put("dataConvertJson", dataConvertJson);
					valueJson.put("selectDeviceValueListJson", deviceValueListJson);

					// The merged map is serialized back into the caller's bean, which is the form
					// the redirect below carries.
					returnBean.setValueJson(JsonUtils.toJson(valueJson));
				}

				//出力用フォームと遷移先パスを指定してリダイレクト用フォワードメッセージを取得します
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path,sessionBean.inBean);
				//フォワードを出力し、正常終了します
				XCWebLog.info("END");
				// When no session bean is found for the return key, back does not return and falls
				// through to the other action checks and the final JSP render.
				return forward;
			}
		}
		
		//saveの場合
		if (inBean.isCommandAction("save") || inBean.isCommandAction("temp_save")) {
			// Both save and temp_save build the same three JSON strings. temp_save keeps the user
			// on this screen by storing them in temp fields and redirecting to "./" with action
			// read, while save merges them into the caller and redirects there.
			boolean isContinue = false;
			//temp_saveの場合
			if ( inBean.isCommandAction("temp_save") ) {
				//継続の実行
				isContinue = true;
			}
			
			//カラム設定のjsonを取得
			String columnConfigJson = inBean.getColumnConfigJson();
			//where条件設定のjsonを取得
			String whereConfigJson = inBean.getWhereConfigJson();
			//join条件設定のjsonを取得
			String joinConfigJson = inBean.getJoinConfigJson();
	
			//エラーメッセージがない場合
			if (!outBean.hasErrorMsg()) {
				//処理を実行し、エラーを補足します
				try{
					
					//マップを作成
					LinkedHashMap<String,Object> jsonMap = new LinkedHashMap<>();
					//version1を追加
					jsonMap.put("v", 1);
					
					//データ設定のjsonを取得
					String dataConfigJson = inBean.getDataConfigJson();
					// A missing or empty data config is treated as an empty object, so toMap
					// yields an empty map and a new config sub-map is created below.
					if ( dataConfigJson == null || "".equals(dataConfigJson) ) {
						//空オブジェクトを設定
						dataConfigJson = "{}";
					}
					//Mapに変換
					Map<String,Object> dataConfig = JsonUtils.toMap(dataConfigJson);
					
					//dataConfig.config
					Map<String,Object> config = (Map<String,Object>)dataConfig.get("config");
					// Any existing config keys are kept; only the version and the three settings
					// below are overwritten.
					if (config == null) {
						config = new HashMap<>();
					}
					// The config sub-map is stamped with version 1 on every save.
					config.put("v", 1);
					// The three settings are stored as raw JSON strings nested inside the config,
					// not as parsed arrays; the final render step reads them back as strings when
					// the bean's own fields are empty.
					config.put("columnConfigJson", columnConfigJson);
					config.put("whereConfigJson", whereConfigJson);
					config.put("joinConfigJson", joinConfigJson);

					//dataConfigを追加
					dataConfig.put("config", config);
					//データ設定のjsonを作成
					dataConfigJson = JsonUtils.toJsonCustomEscape(dataConfig);
					
					//カラム設定からデータ変換を作成
					//カラム設定arrayに変換
					List<Object> columnConfigArr = JsonUtils.toArray(columnConfigJson);

					// Stays null when the column config array is empty, and that null is what
					// reaches the caller's dataConvertJson or the temp field.
					String dataConvertJson = null;

					// Example: columns [{"name":"a","priKey":"1"},{"name":"b"}] produce columns
					// [{"name":"a","priKey":true},{"name":"b","priKey":false}] and one record
					// {"a":{"fn":"a"},"b":{"fn":"b"}}, so every column maps to a field of the same
					// name.
					if ( !columnConfigArr.isEmpty() ) {
						//空のmapをrecordを作成
						Map<String,Object> dataConvertRecord = new HashMap<>();
						//recordsを作成
						List<Object> dataConvertRecords = List.of(dataConvertRecord);

						//columns用リストを作成
						List<Object> dataConvertColumns = new ArrayList<>();

						//繰り返し	
						for (Object columnObj : columnConfigArr) {
							//カラムの設定を取得します(カラム名=name,主キー=priKey)
							Map<String,Object> column = ( Map<String,Object> )columnObj;

							//カラム名を取得
							String name = (String)column.get("name");
							//主キーを取得
							String priKey = (String)column.get("priKey");
							
							//マップ作成
							Map<String,Object> dcv = new LinkedHashMap<>();
							// LinkedHashMap keeps name before priKey in the output. priKey becomes
							// true only for the string "1", while a missing or other value gives
							// false. A duplicate name adds a second columns entry but overwrites
							// the single record entry.
							dcv.put("name", name);
							//priKeyが1の場合
							dcv.put("priKey", "1".equals(priKey));

							//columnsに追加
							dataConvertColumns.add(dcv);

							//recordに追加
							dataConvertRecord.put(name, Map.of("fn", name) );
						}
						
						//dataConvert用のマップ作成
						Map<String,Object> dataConvertMap = new HashMap<>();
						//columnsを追加
						dataConvertMap.put("columns", dataConvertColumns);
						//recordsを追加
						dataConvertMap.put("records", dataConvertRecords);
						//json作成
						dataConvertJson = JsonUtils.toJsonCustomEscapeOrExceptNull(dataConvertMap);
					}

					//ステータス用の機器の値設定
                    Map<String, Object> databases = (Map<String, Object>)dataConfig.get("databases");

					// One entry per database, in the map's iteration order, holding only the
					// device UCd and value UCd. Missing keys yield null values in the entry.
					List<Object> selectDeviceValueList = new ArrayList<>();
					// Each value in "databases" is itself a JSON string, so it is cast to String
					// and parsed before the two UCds are read.
					databases.values().stream().map(String.class::cast).map(JsonUtils::toMap).forEach(entry -> {
						//マップ作成
						Map<String,Object> map = new HashMap<>();
						//機器のUCdを追加
						map.put("selectDeviceUCd",entry.get("selectDeviceUCd"));
						//計測種別のUCdを追加
						map.put("selectValueUCd",entry.get("selectValueUCd"));
						//selectDeviceValueListに追加
						selectDeviceValueList.add(map);
					});
					//jsonに変換
					String deviceValueListJson = JsonUtils.toJsonCustomEscapeOrExceptNull(selectDeviceValueList);

					//保存成功に実行
					outBean.setSuccessSave(true);
					
					//継続的に実行の場合
					if (isContinue) {
						//入力Beanのアクションをクリア
						outBean.clearCommandAction();
						//出力Beanのアクションにreadを追加
						outBean.setCommandAction("read");

						//一時的にデータ設定情報
						outBean.setTempDataConfigJson(dataConfigJson);
						//一時的にデータ変換情報
						outBean.setTempDataConvertJson(dataConvertJson);
						//一時的に機器の値
						outBean.setTempDeviceValueListJson(deviceValueListJson);

						//出力用フォームと遷移先パスを指定してリダイレクト用フォワードメッセージを取得します
						ForwardMessage forward = forwardManager.getRedirectForwardMessage("./",outBean);
						//フォワードを出力し、正常終了します
						XCWebLog.info("END");
						// temp_save returns here, before the caller's session bean is looked up,
						// so the caller is not modified until a later back or save.
						return forward;
					}

					//戻り値マップを取得
					SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
					//nullでない場合
					if (sessionBean != null) {
						//入力Beanのアクションをクリア
						sessionBean.inBean.clearCommandAction();

						//戻り値Beanを設定
						DeviceValueConfigBean returnBean =  (DeviceValueConfigBean)sessionBean.inBean;

						// Same merge as the back path, but with freshly built values rather than
						// temp fields, so keys other than the three written below are preserved.
						String strValueJson = returnBean.getValueJson();
						Map<String,Object> valueJson = JsonUtils.toMap(strValueJson);

						// These three keys are the ones the back path writes from temp fields,
						// which keeps both exits producing the same caller-side shape.
						valueJson.put("dataConfigJson", dataConfigJson);
						valueJson.put("dataConvertJson", dataConvertJson);
						valueJson.put("selectDeviceValueListJson", deviceValueListJson);

						returnBean.setValueJson(JsonUtils.toJson(valueJson));

						//出力用フォームと遷移先パスを指定してリダイレクト用フォワードメッセージを取得します
						ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path,returnBean);
						//フォワードを出力し、正常終了します
						XCWebLog.info("END");
						// With no session bean the try block ends without a redirect, the action
						// is set to read, and the screen is re-rendered.
						return forward;
					}
				}catch(Exception ex) {
					//例外処理の場合
					ex.printStackTrace();
					// Any exception in the save block, such as a parse failure or a failed cast,
					// is printed and becomes a "save" error message. The screen then re-renders
					// with action read instead of redirecting.
					outBean.setErrorMsg("save", "設定の保存に失敗しました。");
				}
			}

			//入力フォームの設定を使用
			outBean.setCommandAction("read");
		}
		//selectColumnが指定されている場合
		//selectWhereColumnが指定されている場合
		//selectSplitColumnが指定されている場合
		//selectLeftFieldJoinColumnが指定されている場合
		//selectRightFieldJoinColumnが指定されている場合
		if (inBean.isCommandAction("selectColumn")
			|| inBean.isCommandAction("selectWhereColumn")
			|| inBean.isCommandAction("selectSplitColumn")
			|| inBean.isCommandAction("selectLeftFieldJoinColumn")
			|| inBean.isCommandAction("selectRightFieldJoinColumn")) {
			
			//出力Beanを生成
			Xcd2060Bean bean = new Xcd2060Bean();
			//戻りキーを生成
			bean.setPrevSessionKey(inBean.getSessionKey());
			
			//データ設定のjsonを取得
			String json = inBean.getDataConfigJson();
			//nullでも "" でもない場合
			if ( json != null && !"".equals(json) ) {
				//Mapに変換
				Map<String,Object> map = JsonUtils.toMap(json);
				
				//データ設定情報の更新フラグ
				boolean updateStore = false;
				
				//dataConfig.config
				Map<String,Object> confmap = (Map<String,Object>)map.get("config");

				//カラム設定のjsonを取得
				if (inBean.getColumnConfigJson() != null && !"".equals(inBean.getColumnConfigJson())) {
					// The non-empty current edits are pushed into the config so the column picker
					// sees unsaved changes. When none of the three is set, the original string is
					// passed unchanged. Plain selectColumn leaves the selection type unset, while
					// the where, split, left-join and right-join variants set it to "1" through
					// "4".
					confmap.put("columnConfigJson", inBean.getColumnConfigJson());
					//データ設定情報の更新フラグをtrue
					updateStore = true;
				}
				//where条件設定のjsonを取得
				if (inBean.getWhereConfigJson() != null && !"".equals(inBean.getWhereConfigJson())) {
					// As with columns, only a non-empty value overrides the stored one, so an
					// empty field never clears stored where conditions.
					confmap.put("whereConfigJson", inBean.getWhereConfigJson());
					//データ設定情報の更新フラグをtrue
					updateStore = true;
				}
				//join条件設定のjsonを取得
				if (inBean.getJoinConfigJson() != null && !"".equals(inBean.getJoinConfigJson())) {
					// Setting any one of the three flags causes the whole map to be reserialized
					// rather than passing the input string through.
					confmap.put("joinConfigJson", inBean.getJoinConfigJson());
					//データ設定情報の更新フラグをtrue
					updateStore = true;
				}
				//データ設定情報の更新フラグがtrue
				if (updateStore) {
					//データ設定のJSON文字列を生成
					bean.setDataConfigJson(JsonUtils.toJson(map));
				}else {
					//データ設定のJSON文字列を設定
					bean.setDataConfigJson(inBean.getDataConfigJson());
				}
			}else {
				//データ設定のJSON文字列を設定
				bean.setDataConfigJson(inBean.getDataConfigJson());
			}

			//where条件の場合
			if (inBean.isCommandAction("selectWhereColumn")) {
				//カラムの選択種別をwhere条件に設定
				bean.setSelectColumnType("1");
			}
			//分割の場合
			if (inBean.isCommandAction("selectSplitColumn")) {
				//カラムの選択種別を分割に設定
				bean.setSelectColumnType("2");
			}
			//Left側の結合カラムの場合
			if (inBean.isCommandAction("selectLeftFieldJoinColumn")) {
				//カラムの選択種別をleftに設定
				bean.setSelectColumnType("3");
			}
			//Right側の結合カラムの場合
			if (inBean.isCommandAction("selectRightFieldJoinColumn")) {
				//カラムの選択種別をrightに設定
				bean.setSelectColumnType("4");
			}
			

			//対象IDを設定
			bean.setTargetId(inBean.getTargetId());
			
			//入力Beanのアクションをクリア
			inBean.clearCommandAction();

			//出力用フォームと遷移先パスを指定してリダイレクト用フォワードメッセージを取得します
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../select_dbcol/", bean);
			//フォワードを出力し、正常終了します
			return forward;
		}

		//set_formulaが指定されている場合
		if (inBean.isCommandAction("set_formula")) {
			//入力Beanのアクションをクリア
			inBean.clearCommandAction();
			
			{//WHERE条件文の数式設定処理を実行
				//where条件設定のjsonを取得
				String whereJson = inBean.getWhereConfigJson();
				//where条件設定Listを生成
				ArrayList<Object> whereList = JsonUtils.toArray(whereJson);
				
				//繰り返し
				for (int i = 0; i < whereList.size(); i++) {
					//where条件設定情報を取得
					Map<String,Object> columnMap = (Map<String,Object>)whereList.get(i);
					//IDを取得
					String id = (String)columnMap.get("id");
					//nullでない かつ 計算式テキストのIDと対象のIDが一致する場合
					if (id != null && id.equals(inBean.getTargetId())) {
						//where条件文に範囲指定をセット
						columnMap.put("test", inBean.getExprValue());
						//範囲指定の処理がおわった後にnullに戻す
						inBean.setFmlReturnValue(null);
						//対象IDをnullにする
						inBean.setTargetId(null);
						//where条件設定データのjsonを生成
						inBean.setWhereConfigJson(JsonUtils.toJsonCustomEscapeOrExceptNull(whereList));
						// targetId is nulled on a match, so the column loop below can no longer
						// match it. An ID found among the where conditions is therefore applied
						// only there, and only to the first match.
						break;
					}//if (id != null)
				}//for (int i = 0; i < whereList.size(); i++)
			}
			{//対象IDと一致する位置に対して値を設定する
				//カラム設定のjsonを取得
				String columnJson = inBean.getColumnConfigJson();
				//カラム設定Listを生成
				ArrayList<Object> columnList = JsonUtils.toArray(columnJson);
				
				//繰り返し
				for (int i = 0; i < columnList.size(); i++) {
					//カラム設定情報を取得
					Map<String,Object> columnMap = (Map<String,Object>)columnList.get(i);
					//IDを取得
					String id = (String)columnMap.get("id");
					//nullでない かつ 計算式テキストのIDと対象のIDが一致する場合
					if (id != null && id.equals(inBean.getTargetId())) {
						//カラム名に範囲指定をセット
						columnMap.put("cn", inBean.getExprValue());
						//カラム名を計算式に設定
						columnMap.put("ctp","formula");
						//設定の処理がおわった後にnullに戻す
						inBean.setFmlReturnValue(null);
						//対象IDをnullにする
						inBean.setTargetId(null);
						//カラム設定データのjsonを生成
						inBean.setColumnConfigJson(JsonUtils.toJsonCustomEscapeOrExceptNull(columnList));
						// This point is reached only when no where entry matched, because the
						// where block clears targetId. The expression replaces "cn" and "ctp"
						// marks the column as a formula.
						break;
					}//if (id != null)
				}//for (int i = 0; i < columnList.size(); i++)
			}
		}//if set_formula

		//exprが指定されている場合
		if (inBean.isCommandAction("expr")) {
			//入力Beanのアクションをクリア
			inBean.clearCommandAction();

			//where条件設定のjsonを取得
			String whereJson = inBean.getWhereConfigJson();

			//カラム設定のjsonを取得
			String columnJson = inBean.getColumnConfigJson();
			//データ設定情報
			String dataConfigJson = inBean.getDataConfigJson();


			//出力Beanを生成
			Fml1000Bean bean = new Fml1000Bean();
			//戻りキーを生成
			bean.setReturnKey(formBean.getSessionKey());

			//対象のIDを設定
			bean.setColumnId(inBean.getTargetId());
			
			//サンプルデータ生成
			Map<String,Object> fmlColumnMap = new LinkedHashMap<>();
			//値の設定
			Map<String,Object> recordMap = new LinkedHashMap<>();

			{
				//データ設定のjsonを取得
				String json = inBean.getDataConfigJson(); 
				//nullでも "" でもない場合
				if (json != null && !"".equals(json)) {
					//jsonからmapに変換
					Map<String,Object> map = JsonUtils.toMap(json);

					//データベースマップを取得
					Map<String,Object> dbsmap = (Map<String,Object>)map.get("databases");
					//keySetを取得
					List<String> keys = new ArrayList<>();

					//繰り返し
					for (String key : dbsmap.keySet()) {
						//データベースのjsonを取得
						String dbmapJson = (String)dbsmap.get(key);
						//データベースマップを取得
						Map<String,Object> dbmap = JsonUtils.toMap(dbmapJson);

						//データベースの設定名を取得
						String dataConfigName = (String)dbmap.get("dataConfigName"); 
						//サンプルデータを取得
						Map<String,Object> result = (Map<String,Object>)dbmap.get("resultSampleData");
						
						//nullの場合
						if (result == null)
							//処理の続行
							continue;
						
						//result:結果データ
						List<Map<String,Object>> resultList = (List<Map<String,Object>>)result.get("result");
						//columns:カラム情報
						List<String> columns = (List<String>)result.get("columns");
						//columnMapを取得
						Map<String,Map<String,Object>> columnMap = (Map<String,Map<String,Object>>)result.get("columnMap");

						//resultListが空の場合
						if (resultList.isEmpty())
							//処理の続行
							continue;
						
						//先頭の結果データを取得
						Map<String,Object> resultMap = resultList.get(0);
						//繰り返し カラムの集合を扱う
						for(String cn : resultMap.keySet()) {
							//取得した操作対象のカラム名を使用し、値を取得
							Object value = resultMap.get(cn);
							// Keys are prefixed with the database's config name, so config
							// "orders" with column "qty" gives "orders.qty". Only the first sample
							// row is used. Strings map to str, Booleans to bool, and anything
							// else, including null, to num. A later database with the same
							// prefixed key overwrites the earlier one.
							String workCn = dataConfigName+"." + cn;
							//データを格納
							recordMap.put(workCn,value);

							//型を設定
							Map<String,Object> tm = new HashMap<>();
							//値のタイプを設定
							tm.put("fieldType",(value instanceof String ? "str" : (value instanceof Boolean ? "bool" : "num") ));

							//fmlColumnMapに追加
							fmlColumnMap.put(workCn, tm);
						}
					}
				}
			}
			
			//繰り越しが使用されている場合
			if ( "1".equals(inBean.getUseCarryOver())) {
				// Carry-over arguments are added only when useCarryOver is "1". Failures are
				// logged and skipped, so the formula editor still opens with the sample-data
				// fields alone.
				try {
					//カラム設定
					String columnConfigJson = inBean.getColumnConfigJson();
					//カラム設定配列のnullチェックや空チェックを行う
					if(columnConfigJson != null && !"".equals(columnConfigJson)) {
						//カラム設定配列
						List<Object> columnConfig = JsonUtils.toArray(columnConfigJson);
						//前回値
						String prevResultJson = inBean.getPrevResultJson();

						// The inner catch keeps a failure in building carry-over arguments from
						// reaching the outer handler, and both only log.
						try {
							//繰り越し可能な値で返す
							XccDataProtocol.CarryOverArguments carryOverArguments = XccDataProtocol.createCarryOverArguments(columnConfig, prevResultJson, true);

							// Carry-over keys are added unprefixed and overwrite any sample entry
							// with the same key. Unlike the sample loop, a null value gets a null
							// fieldType rather than num.
							for(String cn : carryOverArguments.keySet()) {
								//取得した操作対象のカラム名を使用し、値を取得
								Object value = carryOverArguments.get(cn);
								//データを格納
								recordMap.put(cn,value);

								//型を設定
								Map<String,Object> map = new HashMap<>();
								//値のタイプを設定
								map.put("fieldType",(value == null ? null : (value instanceof String ? "str" : (value instanceof Boolean ? "bool" : "num") )));

								//fmlColumnMapに追加
								fmlColumnMap.put(cn, map);
							}
						}catch(Exception e) {
							// Entries added before the exception remain in recordMap and
							// fmlColumnMap.
							DBGLog.error(e);
						}
						
					}
				}catch(Exception e) {
					//前回値の配列化でエラーが発生した場合、DBGLog共通処理で継続する。
					DBGLog.error(e);
				}
			}

			//結果マップを生成
			Map<String,Object> result = new HashMap<>();
			{
				// The records list holds exactly one record that merges sample and carry-over
				// values, and the list is unmodifiable.
				List<Map<String,Object>> records = Stream.<Map<String,Object>>builder().add(recordMap).build().collect(Collectors.toUnmodifiableList());
				//recordsを設定
				result.put("records", records);
			}
			//columnsを設定
			result.put("columns", fmlColumnMap);
			//サンプルデータの値設定
			bean.setResultValue(result);
			//サンプルデータの値json
			bean.setResultJson( (result != null ? JsonUtils.toJsonCustomEscapeOrExceptNull(result) : null) );
			
			//条件設定 WHERE条件
			{
				//where条件Listを生成
				ArrayList<Object> whereList = JsonUtils.toArray(whereJson);
				//繰り返し
				for (int i = 0; i < whereList.size(); i++){
					//条件設定情報を取得
					Map<String,Object> columnMap = (Map<String,Object>)whereList.get(i);
					//IDを取得
					String id = (String)columnMap.get("id");
					// The where condition's "test" text becomes the expression to edit. targetId
					// is not cleared here, so a column entry with the same ID found below replaces
					// it.
					String src = (String)columnMap.get("test");
					//IDと対象のIDが一致する場合
					if (id != null && id.equals(inBean.getTargetId())){
						//処理対象のテキストを設定
						bean.setExecExpr(src);
						//繰り返し処理を抜ける
						break;
					}//if (id != null)
				}//for (int i = 0; i < whereList.size(); i++)
			}
			
			//条件設定 カラム設定
			{
				//カラム設定Listを生成
				ArrayList<Object> columnList = JsonUtils.toArray(columnJson);
				//繰り返し
				for (int i = 0; i < columnList.size(); i++) {
					//カラム設定情報を取得
					Map<String,Object> columnMap = (Map<String,Object>)columnList.get(i);
					//IDを取得
					String id = (String)columnMap.get("id");
					// The column's "cn" text is the expression for a formula column. Because this
					// loop runs after the where loop, a column match wins over a where match.
					String src = (String)columnMap.get("cn");
					//IDと対象のIDが一致する場合
					if (id != null && id.equals(inBean.getTargetId())){
						//処理対象のテキストを設定
						bean.setExecExpr(src);
						//繰り返し処理を抜ける
						break;
					}//if (id != null)
				}//for (int i = 0; i < columnList.size(); i++)
			}

			// These fixed display values are passed so the shared formula editor shows this
			// screen's context.
			bean.setLocationType("device");//デバイス機器種別

			bean.setTitleText("数式設定");//タイトルのラベル名を設定
			bean.setPathText("TOP > 機器設定の一覧 > 機器設定の詳細 > 取得情報の設定 > データ連携設定 > 数式設定");//パンくずリストのテキストを設定

			//出力用フォームと遷移先パスを指定してリダイレクト用フォワードメッセージを取得します
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../../formula/edit/", bean);
			//フォワードを出力し、正常終了します
			return forward;
		}//if expr

		//dataConfigDeleteが指定されている場合
		if (inBean.isCommandAction("dataConfigDelete")) {
			//選択されたデータ設定UCdを取得
			String selectDatabaseConfigUCd = inBean.getSelectDataConfigUCd();
			//nullでない の場合
			if (selectDatabaseConfigUCd != null && !"".equals(selectDatabaseConfigUCd)) {
				//データ設定のjsonを取得
				String json = inBean.getDataConfigJson();
				//jsonからmapに変換
				Map<String,Object> map = JsonUtils.toMap(json);
				//データベースマップを取得
				Map<String,Object> dbsmap = (Map<String,Object>)map.get("databases");
				//データベースマップを取得
				String dbmapJson = (String)dbsmap.get(selectDatabaseConfigUCd);
				//nullでない場合
				if (dbmapJson != null) {
					//データ設定を削除
					dbsmap.remove(selectDatabaseConfigUCd);
					
					//データベースマップが1つ以下の場合
					if (dbsmap.size() <= 1){
						//dataConfig.config
						Map<String,Object> confmap = (Map<String,Object>)map.get("config");
						//join条件をクリア
						confmap.put("joinConfigJson", "[]");
						//クリア情報を画面に反映
						inBean.setJoinConfigJson("[]");
						
						//左画面が結合設定の場合
						if ("4".equals(inBean.getLeftTabViewCtrl())) {
							//左画面のタブを1に戻す
							inBean.setLeftTabViewCtrl("1");
						}
					}
					
					//jsonを生成
					String resJson = JsonUtils.toJsonCustomEscapeOrExceptNull(map);
					//nullでない場合
					if (resJson != null) {
						//データ設定情報を更新
						inBean.setDataConfigJson(resJson);
					}
				}
			}
		}//if dataConfigDelete
		
		//dataConfigが指定されている場合
		if (inBean.isCommandAction("dataConfig")) {
			
			//出力Beanを生成
			try {
				// The whole block is wrapped in a try. On a JSON, IO or class-loading error the
				// exception is logged, no redirect happens, and the action is not cleared because
				// clearCommandAction comes later.
				Xcd2030Bean bean = new Xcd2030Bean();
				
				//戻りキーを生成
				bean.setPrevSessionKey(inBean.getSessionKey());

				//データ設定のjsonを取得
				String json = inBean.getDataConfigJson();
				//nullでも "" でもない場合
				if (json != null && !"".equals(json)) {
					//選択されたデータ設定UCdを取得
					String selectDataConfigUCd = inBean.getSelectDataConfigUCd();
					//jsonからmapに変換
					Map<String,Object> map = JsonUtils.toMap(json);
					//nullでも "" でもない場合
					if (selectDataConfigUCd != null && !"".equals(selectDataConfigUCd)) {
						//データベースマップを取得
						Map<String,Object> dbsmap = (Map<String,Object>)map.get("databases");
						//データベースマップを取得
						String dbmapJson = (String)dbsmap.get(selectDataConfigUCd);
						//jsonからmapに変換
						Map<String,Object> dbmap = JsonUtils.toMap(dbmapJson);

						//データ設定名を取得
						String configName = (String)dbmap.get("dataConfigName");
						//選択される値UCdを取得
						String selectValueUCd = (String)dbmap.get("selectValueUCd");
						//選択される機器UCdを取得
						String selectDeviceUCd = (String)dbmap.get("selectDeviceUCd");
						//カラム設定用Jsonを取得
						String columnConfigJson = (String)dbmap.get("columnConfigJson"); 
						//WHERE条件設定用Jsonを取得
						String whereConfigJson = (String)dbmap.get("whereConfigJson");
						//分割設定用Jsonを取得
						String splitConfigJson = (String)dbmap.get("splitConfigJson"); 
						//サンプルデータ用Jsonを取得
						String sampleDataJson = (String)dbmap.get("sampleDataJson");
						//サンプルデータを取得
						String sampleData = (String)dbmap.get("sampleData");
						//生成日時を取得
						Long createTime = (Long)dbmap.get("createTime");
						
						//カラム設定用Jsonを取得
						bean.setColumnConfigJson(columnConfigJson);
						//WHERE条件設定用Jsonを取得
						bean.setWhereConfigJson(whereConfigJson);
						//分割設定用Jsonを取得
						bean.setSplitConfigJson(splitConfigJson);
						//データ設定のJSON文字列を設定
						bean.setDataConfigJson(inBean.getDataConfigJson());
						//選択される機器UCdを設定
						bean.setSelectConfigUCd(selectDeviceUCd);
						//選択される値UCdを設定
						bean.setSelectValueUCd(selectValueUCd);
						//サンプルデータJsonを取得
						bean.setSampleDataJson(sampleDataJson);
						//サンプルデータを取得
						bean.setSampleData(sampleData);
						
						//生成日時を設定
						if(createTime != null){
							// createTime is stored as a Long in the database map and passed as its
							// decimal string. When it is absent, the bean's createTime is left as
							// constructed.
							bean.setCreateTime(String.valueOf(createTime));
						}
	
						// The stored sampleData string is turned back into an object by
						// ObjectUtil, written as JSON by Jackson, and escaped for script use. The
						// result overwrites the sampleDataJson set from the database map a few
						// lines above.
						ObjectMapper fileMapper = new ObjectMapper();
						//サンプルデータマップを生成
						bean.setSampleDataJson(StringUtil.toScriptString((fileMapper.writeValueAsString(ObjectUtil.toObject(sampleData)))));
						
						//データ設定名を設定
						bean.setDataConfigName(configName);
						//データ設定UCdを設定
						bean.setDataConfigUCd(selectDataConfigUCd);
					}else {
						//データ設定名を設定
						bean.setDataConfigName(null);
						//データ設定UCdを設定
						bean.setDataConfigUCd(null);
						//データ設定のJSON文字列を設定
						bean.setDataConfigJson(inBean.getDataConfigJson());
					}
	
					//データ設定情報の更新フラグ
					boolean updateStore = false;
					
					//dataConfig.config
					Map<String,Object> confmap = (Map<String,Object>)map.get("config");
					//カラム設定のjsonがnullでも "" でもない場合
					if (inBean.getColumnConfigJson() != null && !"".equals(inBean.getColumnConfigJson())){
						//カラム設定のjsonを取得
						confmap.put("columnConfigJson", inBean.getColumnConfigJson());
						//データ設定情報の更新フラグをtrue
						updateStore = true;	
					}
					//where条件設定のjsonがnullでも "" でもない場合
					if (inBean.getWhereConfigJson() != null && !"".equals(inBean.getWhereConfigJson())){
						//where条件設定のjsonを取得
						confmap.put("whereConfigJson", inBean.getWhereConfigJson());
						//データ設定情報の更新フラグをtrue
						updateStore = true;
					}
					//join条件設定のjsonがnullでも "" でもない場合
					if (inBean.getJoinConfigJson() != null && !"".equals(inBean.getJoinConfigJson())){
						//join条件設定のjsonを取得
						confmap.put("joinConfigJson", inBean.getJoinConfigJson());
						//データ設定情報の更新フラグをtrue
						updateStore = true;
					}
	
					//データ設定情報の更新フラグがtrue
					if (updateStore){
						//データ設定のJSON文字列を生成
						bean.setDataConfigJson(JsonUtils.toJson(map));
					}
				}else {
					//データ設定名を設定
					bean.setDataConfigName(null);
					//データ設定UCdを設定
					bean.setDataConfigUCd(null);
					//データ設定のJSON文字列を設定
					bean.setDataConfigJson(inBean.getDataConfigJson());
				}
				
				//データ設定のJSON文字列がnullまたは "" の場合
				if (inBean.getDataConfigJson() == null || "".equals(inBean.getDataConfigJson())) {
					//データ設定のJSON文字列を設定
					bean.setDataConfigJson("{\"config\":{}}");
				}
				
				//コンフィグUCd
				bean.setConfigUCd(inBean.getConfigUCd());
				//バリューUCd
				bean.setValueUCd(inBean.getValueUCd());

				//基準モードかに応じてフラグを設定
				bean.setBaseMode(inBean.getBaseMode());
				//繰り越しを使用するかに応じてフラグを設定
				bean.setUseCarryOver(inBean.getUseCarryOver());
				//前回値を設定
				bean.setPrevResultJson(inBean.getPrevResultJson());

				//ルートテーブル選択時のカラム設定
				bean.setRootColumnConfigJson(inBean.getColumnConfigJson());

				//入力Beanのアクションをクリア
				inBean.clearCommandAction();

				//出力用フォームと遷移先パスを指定してリダイレクト用フォワードメッセージを取得します
				ForwardMessage forward = forwardManager.getRedirectForwardMessage("../data_cnf/", bean);
				//フォワードを出力し、正常終了します
				return forward;
			} catch (JsonProcessingException e) {
				// Each of the three checked exceptions is only logged, and the request continues
				// to the JSP render with the current bean.
				DBGLog.error(e);
			} catch (ClassNotFoundException e) {
				DBGLog.error(e);
			} catch (IOException e) {
				DBGLog.error(e);
			} 
		}//if dataConfig
		
		//selectedColumnが指定されている場合
		if (inBean.isCommandAction("selectedColumn")) {
            // Any failure in decoding or casting the sample data is swallowed, leaving the
            // previous sampleDataJson. The edit-mode and column-selected flags below are set
            // either way.
            try {
        		ObjectMapper fileMapper = new ObjectMapper();
            	//サンプルデータを取得
				Object value = ObjectUtil.toObject(inBean.getSampleData());

				// The decoded sample is assumed to be a list of ordered maps, one per row; any
				// other shape throws ClassCastException, which the empty catch absorbs.
				@SuppressWarnings("unchecked")
				ArrayList<LinkedHashMap<String,Object>> sampleArray = (ArrayList<LinkedHashMap<String,Object>>)value;
			
				//mapに変換する Map -> JSON
				outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));

			} catch (Exception e) {
				//エラーの場合は無視する
			}
			
			//編集モードフラグを設定
			outBean.setEditMode(true);
			
            //カラム選択が完了状態に変更
            outBean.setSelectedColumn(true);
		}//if selectedColumn

		//データの表示UIを設定するフラグを最小枠に設定
		inBean.setSelectConfig(false);
		
		//dataConfigJsonを取得
		String json = inBean.getDataConfigJson();
		//データ設定Listを生成
		List<Xcd2020Bean.DataConfigRecord> list = new ArrayList<>();
		//nullでも "" でもない場合
		if (json != null && !"".equals(json)) {
			//jsonからMapに変換
			Map<String,Object> map = JsonUtils.toMap(json);
			//Databasesを取得
			Map<String,Object> dbsmap = (Map<String,Object>)map.get("databases");
			//nullでない場合
			if ( dbsmap != null ) {
				//デバイスマネージャを取得
				DeviceManager manager = DeviceManager.getInstance();
				//繰り返し
				for (String key : dbsmap.keySet()) {
					//データベースのマップを取得
					String dbmapJson = (String)dbsmap.get(key);
					//jsonからmapに変換
					Map<String,Object> dbmap = JsonUtils.toMap(dbmapJson);
					//データ設定レコードを生成
					Xcd2020Bean.DataConfigRecord record = new Xcd2020Bean.DataConfigRecord();
					//データ設定UCdを設定
					record.dataConfigUCd = (String)dbmap.get("dataConfigUCd");
					//データ設定名を設定
					record.dataConfigName = (String)dbmap.get("dataConfigName");
					//データ（取込）の取得上限（制限）種別
					record.dataLimitType = (String)dbmap.get("selectDataLimitType");
					//生成日時を設定
					record.createTime = (Long)dbmap.get("createTime");
					//設定タイトルのラベル名を設定
					record.configName = (String)dbmap.get("configName");
					//実績分類のラベル名を設定
					record.valueName = (String)dbmap.get("valueName");
					//カラム設定のjsonを取得
					String columnConfigJson = (String)dbmap.get("columnConfigJson");
					//分割設定のjsonを取得
					String splitConfigJson = (String)dbmap.get("splitConfigJson");
					//where条件設定のjsonを取得
					String whereConfigJson = (String)dbmap.get("whereConfigJson");
					//選択される機器UCdを取得
					String selectDeviceUCd = (String)dbmap.get("selectDeviceUCd");
					//選択される値UCdを取得
					String selectValueUCd = (String)dbmap.get("selectValueUCd");
					
					//カラム設定及び分割設定の表示種別
					if (!inBean.isSelectConfig()) {
						//splitConfigJsonArr
						ArrayList<Object> splitConfigJsonArr = JsonUtils.toArray(splitConfigJson);
						
						//columnConfigJsonArr
						ArrayList<Object> columnConfigJsonArr = JsonUtils.toArray(columnConfigJson);

						//columnConfigJsonArr or splitConfigJsonArr
						if ((columnConfigJsonArr != null && columnConfigJsonArr.size() >= 1)
							|| (splitConfigJsonArr != null && splitConfigJsonArr.size() >= 1)) {
							//表示タイプを最大枠に設定
							inBean.setViewConfig(true);
						}
					}
					
					//基準モードの場合
					if (Boolean.TRUE.equals(dbmap.get("isBaseMode"))) {
						//基準モードを追加
						inBean.setSelectConfig(true);
						//基準モードフラグを設定
						record.isBaseMode = true;
						//データ設定リストに追加
						list.add(record);
					} else {
						//データ設定リストに追加
						list.add(record);
					}
				}
				
				
				//データ設定リストのソート
				Collections.sort(list, (o1,o2)-> {
					//生成日時を取得
					Long time1 = o1.createTime;
					//生成日時を取得
					Long time2 = o2.createTime;

					//基準モード同士の場合
					if (o1.isBaseMode && o2.isBaseMode) {
						//同順位
						return 0;
					}
					
					//o1の場合基準モードの場合
					if (o1.isBaseMode) {
						//o1を上位優先
						return -1;
					}

					//o2の場合基準モードの場合
					if (o2.isBaseMode) {
						//o2を上位優先
						return 1;
					}

					//時間の比較
					if (time1 != null && time2 == null) {
						//生成日時がない方を上位優先
						return 1 ;
					}else if ( time1 == null && time2 != null ) {
						//生成日時がない方を上位優先
						return -1;
					}else if ( time1 == null && time2 == null ) {
						//同順位
						return 0;
					}else{
						//o1の方が古い場合
						if (time1 < time2) {
							//o1を上位に設定
							return -1;
						}else if( time1.equals(time2 )) {
							//同順位
							return 0;
						}
						
						//o2を上位に設定
						return 1;
					}
				});
			}
			
			//dataConfig.config
			Map<String,Object> confmap = (Map<String,Object>)map.get("config");
			//カラム設定のjsonがnullまたは "" の場合
			if (inBean.getColumnConfigJson() == null || "".equals(inBean.getColumnConfigJson())){
				//カラム設定のjsonを取得
				inBean.setColumnConfigJson((String)confmap.get("columnConfigJson"));
			}
			//where条件設定のjsonがnullまたは "" の場合
			if (inBean.getWhereConfigJson() == null || "".equals(inBean.getWhereConfigJson())){
				//where条件設定のjsonを取得
				inBean.setWhereConfigJson((String)confmap.get("whereConfigJson"));
			}
			//join条件設定のjsonがnullまたは "" の場合
			if (inBean.getJoinConfigJson() == null || "".equals(inBean.getJoinConfigJson())){
				//join条件設定のjsonを取得
				inBean.setJoinConfigJson((String)confmap.get("joinConfigJson"));
			}
		}

		//データ設定の件数を取得
		int dataConfigCount = (int)list.size();

		//設定件数を設定
		inBean.setDataConfigCount(dataConfigCount);
		
		//追加ボタン用のデータ設定レコードを追加
		Xcd2020Bean.DataConfigRecord buttonRecord = new Xcd2020Bean.DataConfigRecord();
		//追加ボタンを設定
		buttonRecord.isDeviceAppendButton = true;

		//データ設定件数が存在しない場合
		if (list.isEmpty()) {
			//基準モードを設定
			buttonRecord.isBaseMode = true;
		}

		//追加ボタン
		list.add(buttonRecord);
		
		//データ設定リストを配列に変換しセット
		inBean.setDataList(list.toArray(Xcd2020Bean.DataConfigRecord[]::new));
		
		//環境変数 前回値
		inBean.setPreviousObjectEnvName(XccDataProtocol.EnvVar.PREVIOUS_VALUE.getName());
		//環境変数 前回実行日時
		inBean.setPreviousExecuteTimeEnvName(XccDataProtocol.EnvVar.PREVIOUS_EXECUTE_TIME.getName());
		
		//出力用フォームと遷移先パスを指定してフォワード用フォワードメッセージを取得します
		ForwardMessage forward = forwardManager.getJspForwardMessage("xcd2020",outBean);
		//フォワードを出力し、正常終了します
		XCWebLog.info("END");
		// Reached by every action that did not redirect. The list holds base-mode records first,
		// then records without createTime, then records in ascending createTime, and finally the
		// add-button record, which is marked base mode when no records exist.
		return forward;
	}
	/* *(非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doValidate(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.ErrorMap, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext,
			ResponseContext responseContext, FormBean formBean, ErrorMap errorMap,
			ForwardMessageManager forwardManager) throws ValidateException {
		 
		// Validation always passes: returning null lets processing continue to doExecute without
		// redirecting to an error page.
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");
		//入力チェックを行わないため、nullを返します。
		ForwardMessage forward = null;
		
		XCWebLog.info("END");
		return forward;
	}

}
