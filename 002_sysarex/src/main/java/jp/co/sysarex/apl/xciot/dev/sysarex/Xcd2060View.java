/*
 * Serves the data-selection screen. Back and select requests return to the calling screen through
 * its stored session, and select also copies the chosen column and value-field details into the
 * caller's Xcd2020Bean. On a plain display, the bean's dataConfigJson is parsed into one
 * DataConfigSampleRecord per data collection setting. Each record's fields come from its column or
 * split configuration and take their values from the first sample result row. The records are
 * stored as sampleList and also flattened into id, name and fieldMap entries that become
 * sampleDataJson for the xcd2060 JSP.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2060Bean.DataConfigSampleRecord;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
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
import jp.co.sysarex.xc.webfw.util.StringUtil;

public class Xcd2060View extends ActionCommand {

	/**
	 * 本クラスのクラス名です。
	 */
	private static String CLASSNAME = Xcd2060View.class.getName();


	/**
	 * 画面表示アクションを実行します。
	 *
	 * @param reqContext　アクションフォームより入力された情報を保持するリクエストオブジェクトコンテキスト
	 *  出力データを保持する場合は、このオブジェクトに設定します。。
	 * @param resContext　フレームワークが作るHttpResponseに設定する内容を保持するレスポンスオブジェクトコンテキスト
	 * @param bean　フレームワークがリクエストをバインドする、Formクラス
	 * @param manager　フォワード先などを保持するForwardManager
	 * @return 次の画面へのフォワード指定を保持するFowardMessageオブジェクト
	 * @throws CommandExecuteException
	 */
	public ForwardMessage doExecute(RequestContext reqContext, ResponseContext resContext, FormBean bean, ForwardMessageManager manager) throws CommandExecuteException {

		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// パラメータのチェック
		Xcd2060Bean inBean = (Xcd2060Bean) bean;
		Xcd2060Bean outBean = inBean;
		if( outBean == null ) outBean = new Xcd2060Bean();

		XCAppManager apl = XCAppManager.getInstance();

		// アプリケーション共通処理
		DeviceManager devmgr = DeviceManager.getInstance();
		DeviceProcessManager dps = DeviceProcessManager.getInstance();
		ModelManager mmgr = ModelManager.getInstance();

		// リターンキーをセット ＃必須項目
		if( outBean.getReturnKey() == null ) {
			// Set only while empty, so a return key the bean already carries is never replaced by
			// a later request's previous-session key.
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}

		/////////////////////////////////////////////////////////////////////////
		// 戻るボタンの処理 ＃必須項目
		/////////////////////////////////////////////////////////////////////////
		if( inBean.isCommandAction("back") ) {
			//　戻るボタンの処理
			SessionBean prevSession = this.getSessionBean(inBean.getReturnKey());
			if( prevSession != null ) {
				prevSession.inBean.clearCommandAction();
				// Back copies nothing; the caller only redraws with selectedColumn, so its earlier
				// selection is kept.
				prevSession.inBean.setCommandAction("selectedColumn");
				ForwardMessage ret = manager.getRedirectForwardMessage(prevSession.action.path, prevSession.inBean);
				XCWebLog.info("END");
				return ret;
			}
		}

		/////////////////////////////////////////////////////////////////////////
		// 選択ボタンの処理
		/////////////////////////////////////////////////////////////////////////
		if( inBean.isCommandAction("select") ) {
			// Cleared first, so if no caller session is found this screen is shown again without
			// select still set.
			inBean.clearCommandAction();

			SessionBean prevSession = this.getSessionBean(inBean.getReturnKey());
			if( prevSession != null ) {
				prevSession.inBean.clearCommandAction();

				// The caller's bean must be an Xcd2020Bean, or this cast throws
				// ClassCastException; the values are copied into that session-held bean, which the
				// redirect carries back.
				Xcd2020Bean newBean = (Xcd2020Bean) prevSession.inBean;

				// ユーザ選択フィールドの内容を出力
				newBean.setSelectColumnUCd(inBean.getColumnUCd());
				// ユーザ選択フィールドの内容を出力
				newBean.setSelectColumnName(inBean.getColumnName());

				// ユーザ設定カラム名
				newBean.setSelectColumnDispName(inBean.getSelectColumnDispName());
				// 選択フィールドの内容を出力
				newBean.setSelectValueFieldName(inBean.getValueFieldName());
				// 選択フィールドの項目タイプを出力
				newBean.setSelectValueFieldType(inBean.getValueFieldType());
				// 選択フィールドの値をJSON文字列にして出力
				newBean.setSelectValueFieldJson(inBean.getValueFieldJson());
				// 選択フィールドのカラムタイプを出力
				newBean.setSelectColumnType(inBean.getSelectColumnType());

				newBean.setCommandAction("selectedColumn");
				ForwardMessage ret = manager.getRedirectForwardMessage(prevSession.action.path, prevSession.inBean);
				XCWebLog.info("END");
				return ret;
			}
		}

		// データ収集設定からレコード作成
		String dataConfigJson = inBean.getDataConfigJson();
		// When the setting JSON is null or empty, this block is skipped, and sampleList and
		// sampleDataJson keep whatever values they already had.
		if (dataConfigJson != null && !"".equals(dataConfigJson)) {
			// データ収集設定からレコード作成
			{
				Map<String,Object> map = JsonUtils.toMap(dataConfigJson);
				// The setting JSON must contain a databases object; each of its values is itself a
				// JSON string, so every entry is parsed a second time below.
				Map<String, Object> dbsmap = (Map<String, Object>)map.get("databases");
				List<DataConfigSampleRecord> list = new ArrayList<DataConfigSampleRecord>();

				Iterator<String> keys = dbsmap.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					String dbmapJson = (String)dbsmap.get(key);

					Map<String,Object> dbmap = JsonUtils.toMap(dbmapJson);
					DataConfigSampleRecord record = new DataConfigSampleRecord();

					// データ収集設定UCD名
					record.dataConfigUCd = (String)dbmap.get("dataConfigUCd");

					// データ収集設定名
					record.dataConfigName = (String)dbmap.get("dataConfigName");

					// データ取得設定
					record.dataLimitType = (String)dbmap.get("selectDataLimitType");

					// データ設定のカラム
					String columnConfigJson = (String)dbmap.get("columnConfigJson");
					String splitConfigJson = (String)dbmap.get("splitConfigJson");

					// データ収集設定の結果サンプル
					Map<String,Object> result = (Map<String,Object>)dbmap.get("resultSampleData");
					boolean isSample = true;
					// There is no sample when resultSampleData is missing or its result list is
					// null or empty; every field value then stays null.
					if (result == null) isSample = false;
					List<Map<String,Object>> resultList = null;
					if (isSample) {
						resultList = (List<Map<String,Object>>)result.get("result");
						if (resultList == null || resultList.isEmpty()) isSample = false;
					}

					// fieldMapを作成
					Map<String,DataConfigSampleRecord.Field> fieldMap = new HashMap<String,DataConfigSampleRecord.Field>();
					List<DataConfigSampleRecord.Field> resultCnVa = new ArrayList<DataConfigSampleRecord.Field>();

					// "1" builds fields from the name entries of columnConfigJson; any other
					// value, null included, builds them from the sname entries of splitConfigJson.
					if ("1".equals(record.dataLimitType)) {
						// カラム設定から項目を作成
						ArrayList<Object> columnConfig = JsonUtils.toArray(columnConfigJson);
						Iterator<Object> itr = columnConfig.iterator();
						while (itr.hasNext()) {
							Map<String,Object> col = (Map<String,Object>)itr.next();
							String name = (String)col.get("name");
							DataConfigSampleRecord.Field f = new DataConfigSampleRecord.Field();
							f.key = name;
							f.value = null;
							resultCnVa.add(f);
							// With a duplicate name, fieldMap keeps only the last Field, so only
							// that one receives a sample value and the earlier one stays null;
							// resultCnVa still lists both.
							fieldMap.put(name, f);
						}
					} else {
						// 分割設定から項目を作成
						ArrayList<Object> splitConfig = JsonUtils.toArray(splitConfigJson);
						Iterator<Object> itr = splitConfig.iterator();
						while (itr.hasNext()) {
							Map<String,Object> col = (Map<String,Object>)itr.next();
							String name = (String)col.get("sname");
							DataConfigSampleRecord.Field f = new DataConfigSampleRecord.Field();
							f.key = name;
							f.value = null;
							resultCnVa.add(f);
							fieldMap.put(name, f);
						}
					}
					
					if (isSample) {
						// Only the first row is used. Example: fields temp and hum with the row
						// {temp: 21.5, ts: 100} give temp=21.5 and hum=null, and ts is dropped
						// because no field has that name.
						Map<String,Object> resultMap = resultList.get(0);

						Iterator<String> resultKey = resultMap.keySet().iterator();
						while(resultKey.hasNext()) {
							String cn = resultKey.next();
							Object value = resultMap.get(cn);
							DataConfigSampleRecord.Field f = fieldMap.get(cn);
							if(f == null) continue;
							f.value = value;
							
						}
					}
					// Kept as an array in configuration order, so fieldList preserves the order of
					// the configured fields.
					record.fieldList = resultCnVa.toArray(new DataConfigSampleRecord.Field[0]);
					list.add(record);
				}

				// Stored on the bean first, because the flattening below reads the records back
				// through getSampleList.
				inBean.setSampleList(list.toArray(i -> new DataConfigSampleRecord[i]));
				
				List<Map<String, Object>> sampleList =
					Arrays.stream(inBean.getSampleList()).map(e -> {
						Map<String, Object> m = new HashMap<>();
						m.put("id", e.dataConfigUCd);
						m.put("name", e.dataConfigName);
						// fieldMap is a HashMap, so field order is not kept. For a duplicate key,
						// the later field's value wins, and that is the field that received the
						// sample value.
						m.put("fieldMap", 
							Arrays.stream(e.fieldList)
							      .collect(
							    		  () -> new HashMap<String, Object>(), 	/*　Mapの初期化処理 */
							    		  (mp, elem) -> mp.put(elem.key, elem.value), /* 要素をMapに挿入する処理 */
							    		  (mp1, mp2) -> mp1.putAll(mp2) 			  /* 並列処理の結果をまとめる処理 */
							      )
						);
						return m;
					}).collect(Collectors.toList());

				// The list of id, name and fieldMap maps is serialised and then passed through
				// StringUtil.toScriptString, as in Xcd2050View.
				inBean.sampleDataJson = StringUtil.toScriptString(JsonUtils.toJsonCustomEscapeOrExceptNull(sampleList));
			}
		}

		/////////////////////////////////////////////////////////////////////////
		// 通常処理
		/////////////////////////////////////////////////////////////////////////

		ForwardMessage ret = manager.getJspForwardMessage("xcd2060",outBean);

		XCWebLog.info("END");
		return ret;
	}



	/**
	 * 入力チェックを実施します。
	 *
	 * @param reqContext　アクションフォームより入力された情報を保持するリクエストオブジェクトコンテキスト
	 * 出力データを保持する場合は、このオブジェクトに設定します。
	 * @param resContext　フレームワークが作るHttpResponseに設定する内容を保持するレスポンスオブジェクトコンテキスト
	 * @param bean　フレームワークがリクエストをバインドする、Formクラス
	 * @param errors　入力エラーなどを保持するErrorMap
	 * @param manager　フォワード先などを保持するForwardManager
	 * @return 次の画面へのフォワード指定を保持するFowardMessageオブジェクト
	 * @throws ValidateException
	 */
	public ForwardMessage doValidate(RequestContext reqContext, ResponseContext resContext, FormBean bean, ErrorMap errors, ForwardMessageManager manager) throws ValidateException {

		// 本メソッド名
		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// Always returns null and adds nothing to errors.
		ForwardMessage ret=null;

		XCWebLog.info("END");
		return ret;
	}
}
