/*
 * Drives the database forward data-setting screen, where the user picks a destination table and
 * maps its columns. doValidate requires a table name for table check, column edit and save; for
 * save it also requires a column mapping and a numeric SQL timeout, and it clears the action on
 * any error. doExecute loads the saved forward configuration, connects to the destination
 * database, reads the chosen table's columns and writes the confirmed schema back into the data
 * JSON, closing the connection in every case. For column edit it builds the editor options JSON,
 * then runs the init, back and save dispatch before showing the dbf1010 JSP.
 */
package jp.co.sysarex.apl.xciot.frd.database;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.forward.Frd5000Bean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * 【Database Foward】データ設定ビュー.
 */
public class Dbf1010View extends ForwardDataConfigView
{
	/** クラス名. */
	private static String CLASSNAME = Dbf1010View.class.getName();

	/**
	 * {@inheritDoc}
	 *
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException
	{
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Dbf1010Bean inBean = (Dbf1010Bean)formBean;
		Dbf1010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Dbf1010Bean();
		}

		// フォワード先テーブル情報
		DatabaseJdbcForwardTableInfoBean jdbcTableInfo = null;

		// Missing or empty data JSON leaves an empty map. The table name and schema below then
		// come out null, and no table lookup is made.
		HashMap<String, Object> dataJsonMap = new HashMap<>();
		if ((inBean.getDataJson() != null) && (!"".equals(inBean.getDataJson()))) {
			dataJsonMap = (HashMap<String, Object>)JsonUtils.toMap(inBean.getDataJson());
		}

		// 設定UCD取得
		String configUCd = inBean.getConfigUCd();
		String forwardTableName = (String)dataJsonMap.get("forwardTableName");
		String forwardTableSchem = (String)dataJsonMap.get("forwardTableSchema");
		DatabaseJdbcForwardProtocol jdbcForwardProtocol = new DatabaseJdbcForwardProtocol();

		try {

			// フォワードプロトコル情報を読み込む
			ForwardManager frdMng = ForwardManager.getInstance();
			// Connection settings come from the forward configuration stored under the bean's
			// config code, not from this form's data JSON.
			ForwardConfig config = frdMng.readForwardConfig(configUCd);
			jdbcForwardProtocol.reload(config);

			// フォワード先DB接続
			jdbcForwardProtocol.connect();

			if ((forwardTableName != null) && (!"".equals(forwardTableName))) {

				try {

					// フォワード先テーブル情報を取得する
					jdbcTableInfo = jdbcForwardProtocol.getRecordColumns(forwardTableSchem, forwardTableName);

					// フォワード先テーブルに項目がない場合
					DatabaseJdbcForwardTableInfoBean.DataBaseColumn[] records = jdbcTableInfo.getColumns();
					// A table that returns no columns produces an error and clears the chosen
					// table only when the action is tableCheck or columnEdit. On other actions the
					// names are kept as entered, and otherwise the schema is replaced by the one
					// the lookup found.
					if ((records == null) || (records.length == 0)) {
						if (inBean.isCommandAction("tableCheck")||
								inBean.isCommandAction("columnEdit") ) {
							outBean.setErrorMsg("forwardTableName", "「" + forwardTableName + "」は項目情報の確認ができませんでした。");
							dataJsonMap.put("forwardTableName", "");
							dataJsonMap.put("forwardTableSchema", "");
						}

					} else {
						// スキーマだけ設定しなおす.
						dataJsonMap.put("forwardTableSchema", jdbcTableInfo.getSchema());
					}
				} catch (ForwardProtocolException e) {
					// A lookup failure shows the protocol's message and blanks the table name and
					// schema, so the user must choose again.
					e.printStackTrace();
					outBean.setErrorMsg("forwardTableName", e.getMessage());
					dataJsonMap.put("forwardTableName", "");
					dataJsonMap.put("forwardTableSchema", "");
				}
				// The data JSON is rewritten whenever a table name was given, carrying either the
				// confirmed schema or the cleared fields. The test result is set only when column
				// info was obtained.
				inBean.setDataJson(JsonUtils.toJson(dataJsonMap));
				if (jdbcTableInfo != null) {
					inBean.setTestResultJson(jdbcTableInfo.getResultJson());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Failures in reading the configuration or connecting end up here. The message is
			// shown, but the method still goes on to the column editor and the action dispatch.
			outBean.setErrorMsg("forwardTableName", "フォワード先テーブルの確認ができませんでした。" + e.getMessage());

		} finally {
			try {
				// Runs whether or not connect succeeded. A close failure is only printed.
				jdbcForwardProtocol.close();
			} catch (ForwardProtocolException e) {
				e.printStackTrace();
			}
		}

		// 項目編集
		try {
			if (inBean.isCommandAction("columnEdit")) {

				// The editor options add update-key and delete-key select columns whose choices
				// are empty ("---") or "key". They also add date, time, timestamp and boolean
				// forward types, and a note that a row with a null update-key value is skipped.
				Frd5000Bean.Frd5000Options options = new Frd5000Bean.Frd5000Options();
				options.setFixedColumn(true);
				options.addEditColumn(new Frd5000Bean.Frd5000EditColumn("更新キー", 90, "priKey", "select", new String[][]{{"", "---"},{"key", "✔"}}, true));
				options.addEditColumn(new Frd5000Bean.Frd5000EditColumn("削除キー", 90, "delKey", "select", new String[][]{{"", "---"},{"key", "✔"}}, true));
				options.addCustomForwardDataType(new Frd5000Bean.Frd5000CustomDataType("date", "日付"));
				options.addCustomForwardDataType(new Frd5000Bean.Frd5000CustomDataType("time", "時刻"));
				options.addCustomForwardDataType(new Frd5000Bean.Frd5000CustomDataType("timestamp", "タイムスタンプ"));
				options.addCustomForwardDataType(new Frd5000Bean.Frd5000CustomDataType("boolean", "真偽"));
				
				options.addCustomForwardMessage(new Frd5000Bean.Frd5000CustomMessage("・更新キーに指定したの項目の値が1つでも「null」の場合はその行（レコード）は転送されずスキップされます。",
						"#FF0000"));

				// 現在のデータJson
				Map<String, Object> columnEditDataMap = new LinkedHashMap<>();
				if ((inBean.getDataJson() != null) && (inBean.getDataJson().length() != 0)) {
					columnEditDataMap = JsonUtils.toMap(inBean.getDataJson());
				}

				// マッピングJsonが存在するか
				String columnMappingJson = (String)columnEditDataMap.get("columnMappingJson");
				ArrayList<Object> array = new ArrayList<>();
				// An existing mapping is reused as it is. Only when none has been saved are rows
				// built from the table's columns, each with a fresh random id, the column name,
				// its device data type, an empty source and the column's key flag as its update
				// key. When no column info was read, the array stays empty.
				if (columnMappingJson != null && !"".equals(columnMappingJson)) {
					array = JsonUtils.toArray(columnMappingJson);
				}else {
					// JSONが存在しない場合
					// 項目情報分作成
					if ((jdbcTableInfo != null) && (jdbcTableInfo.getColumns() != null)) {
						for (DatabaseJdbcForwardTableInfoBean.DataBaseColumn record : jdbcTableInfo.getColumns()) {
							LinkedHashMap<String, Object> column = new LinkedHashMap<>();
							column.put("id", UUID.randomUUID().toString());
							column.put("cn", record.fieldName);
							column.put("typ", record.fieldDeviceDataType);
							
							column.put("srcType", "0");
							column.put("src", "");
							column.put("srcFldTyp", "");
							column.put("priKey", record.fieldPkey);
							column.put("delKey", "");
							
							// A column whose forward type is TYPE_NONE is marked "1" so that its
							// type cell is locked. Any other type gives "0".
							column.put("typ_disabled", 
									DatabaseJdbcForwardProtocol.EnumForwardDataType.TYPE_NONE == record.enumForwadDataType ? "1" : "0");
							
							array.add(column);
						}
					}
				}
				// オプション向け項目追加
				for (Object data : array) {
					LinkedHashMap<String, Object> column = (LinkedHashMap<String, Object>)data;
					String name = (String)column.get("cn");
					String typ = (String)column.get("typ");

					String srcType = (String)column.get("srcType");
					String src = (String)column.get("src");
					String srcFldTyp = (String)column.get("srcFldTyp");

					String priKey = (String)column.get("priKey");
					String delKey = (String)column.get("delKey");
					String typ_disabled = (String)column.get("typ_disabled");
					
					options.addDefaultValues(Frd5000Bean.Frd5000DefaultValue.create(name, typ, srcType, src, srcFldTyp)
							.setValue("priKey", priKey)
							.setValue("delKey", delKey)
							.setValue("typ_disabled", typ_disabled)
							.setDisabled("1".equals(typ_disabled))
							);

				}

				// The options are serialized with Jackson and stored on the bean for the page.
				ObjectMapper mapper = new ObjectMapper();
				inBean.setOptionsJson(mapper.writeValueAsString(options));
			}

			// 初期処理
			ForwardMessage forward = this.processInit(requestContext, responseContext, inBean, forwardManager);
			if (forward != null) {
				return forward;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 戻る
		if (inBean.isCommandAction("back")) {
			return this.processBack(requestContext, responseContext, inBean, forwardManager);
		}
		// 保存
		if (inBean.isCommandAction("save")) {
			try {
				return this.processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed save is shown with its message, and the form is redrawn.
				outBean.setErrorMsg("forwardTableName", "設定の保存に失敗しました。" + e.getMessage());
			}
		}

		ForwardMessage forward = forwardManager.getJspForwardMessage("dbf1010", outBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException
	{
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		// バリデーションの場合はメッセージをクリア
		formBean.clearErrorMsg();

		Dbf1010Bean inBean = (Dbf1010Bean)formBean;
		Dbf1010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Dbf1010Bean();
		}

		// A table name is required for table check, column edit and save alike.
		if (formBean.isCommandAction("tableCheck") ||
				formBean.isCommandAction("columnEdit")	||
				inBean.isCommandAction("save")){

			Map<String, Object> dataJsonMap = new LinkedHashMap<>();
			if ((inBean.getDataJson() != null) && (inBean.getDataJson().length() != 0)) {
				dataJsonMap = JsonUtils.toMap(inBean.getDataJson());
			}

			// テーブル名
			String forwardTableName = (String)dataJsonMap.get("forwardTableName");
			if (forwardTableName == null || "".equals(forwardTableName)) {
				formBean.setErrorMsg("forwardTableName", "テーブル名は必須です。");
			}
		}

		// 保存
		if (inBean.isCommandAction("save")) {

			// Save additionally requires a non-empty column mapping and a timeout.
			Map<String, Object> dataJsonMap = JsonUtils.toMap(inBean.getDataJson());

			// マッピングJson確認
			String columnMappingJson = (String)dataJsonMap.get("columnMappingJson");
			if ((columnMappingJson == null) || (columnMappingJson.length() == 0)) {
				outBean.setErrorMsg("columnMappingJson", "項目の選択は必須です。");
			}
			// SQLタイムアウト(秒)は転送処理で必須(数値)
			Object connectTimeout = dataJsonMap.get("connectTimeout");
			// The timeout must be digits only: "30" or the number 30 passes, while "", "-5" and
			// "2.5" fail.
			if ((connectTimeout == null) || !String.valueOf(connectTimeout).matches("[0-9]+")) {
				outBean.setErrorMsg("connectTimeout", "SQLタイムアウトは必須です。");
			}
			// The shared validation runs only for save, and its forward is what this method
			// returns.
			forward = this.validate(requestContext, responseContext, formBean, errorMap, forwardManager);

		}

		// エラーの場合はアクションはクリア
		if (formBean.hasErrorMsg()) {
			formBean.clearCommandAction();
		}

		XCWebLog.info("END");
		return forward;
	}
}
