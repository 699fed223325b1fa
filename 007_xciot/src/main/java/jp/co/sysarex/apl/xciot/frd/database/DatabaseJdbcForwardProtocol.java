/*
 * Forwards records read from temporary files into a relational table over one JDBC connection,
 * choosing per record between INSERT and UPDATE by first looking up the key columns. reload must
 * run before connect, because connect and the timing getters read the stored ForwardConfig.
 * forward lists the pending files and turns each into ForwardProcessData, using
 * ExFrowardProcessDataUpdate to convert values. It hands non-empty data to dbProcess and deletes
 * the file afterwards. dbProcess reads the table's columns through getRecordColumns, builds one
 * ForwardQueryStatmentBean per record, and runs deletes, key lookups and writes in one transaction
 * on the shared connection field.
 */
package jp.co.sysarex.apl.xciot.frd.database;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.apl.xciot.frd.database.DatabaseJdbcForwardTableInfoBean.DataBaseColumn;
import jp.co.sysarex.common.util.DateUtil;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.database.dao.StatementParameters;
import jp.co.sysarex.database.dao.StatementParser;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;
import jp.co.sysarex.protocol.http.HttpClientFatalException;
import jp.co.sysarex.xc.webfw.util.SerialUtil;

/**
 * Holds one connection per instance; the statement methods all use the connection field, so they
 * require connect to have succeeded first.
 */
public class DatabaseJdbcForwardProtocol extends AbstractForwardProtocol {

	/**
	 * Set only by reload; connect, getConnectRetryTm, getCycleTm and dbProcess read it without a
	 * null check, so reload has to come first.
	 */
	private ForwardConfig forwardConfig = null;

	/**
	 * Opened by connect and set back to null by close or by a failed connect; every SQL method
	 * here shares it, and dbProcess switches its auto-commit off for the length of one file.
	 */
	private Connection connection = null;

	/**
	 * Reads jdbcConnectUrl from the config it is given rather than from the stored one, so it
	 * works before reload.
	 */
	@Override
	public String getUrl(ForwardConfig serverConfig) {
		String jdbcConnectUrl = (String)serverConfig.getConfig("jdbcConnectUrl");		//接続URL取得

		return jdbcConnectUrl;
	}


	/**
	 * The title of a data setting is its destination table name, the same setting dbProcess writes
	 * to.
	 */
	@Override
	public String getForwardDataTitle(ForwardDataConfig dataConfig) {
		String deviceType = (String)dataConfig.getStrConfig("forwardTableName");		//転送先テーブル名取得

		return deviceType;
	}

	/**
	 * Returns the configured wait with a floor of 3000: an absent value or 1500 both give 3000,
	 * while 5000 is kept.
	 */
	@Override
	public int getConnectRetryTm() {
		//接続リトライを行う時のウエイト時間
		Integer connectWaitTimeout = forwardConfig.getIntConfig("connectWaitTimeout");
		if (connectWaitTimeout == null || connectWaitTimeout < 3000) {
			connectWaitTimeout = 3000;
		}
		return connectWaitTimeout;
	}

	/**
	 * Polls at half the shortest cycle time among the data settings, capped at 1000 and floored at
	 * 20: cycle times 500 and 3000 give min(1000, 250, 1500) = 250; a single 30 gives 15, raised
	 * to 20; no settings leave 1000.
	 */
	@Override
	public int getCycleTm() {

		int cycleTm = 1000;

		for (String key : forwardConfig.getForwardDataMap().keySet()) {
			ForwardDataConfig dataConfig = forwardConfig.getForwardDataConfig(key);

			//サイクルタイム取得
			int tm = dataConfig.getCycleTime();

			// Integer division, so a cycle time of 45 contributes 22.
			cycleTm = Math.min(cycleTm, (tm / 2)); //リクエスト周期の小さい値をセットする。
		}

		if (cycleTm <= 20) { //最低20ms
			cycleTm = 20;
		}

		return cycleTm;
	}

	/**
	 * Only swaps the stored config; an open connection is left as it is, so URL or credential
	 * changes take effect on the next connect.
	 */
	@Override
	public void reload(ForwardConfig forwardConfig) throws ForwardProtocolException {
		this.forwardConfig = forwardConfig;

	}

	/**
	 * Loads the driver class by name before asking DriverManager for a connection; a null or empty
	 * jdbcUserCd selects the URL-only overload, otherwise user and password are passed separately.
	 */
	@Override
	public void connect() throws ForwardProtocolException {

		String jdbcDriver = forwardConfig.getStrConfig("jdbcDriver");
		String jdbcConnectUrl = forwardConfig.getStrConfig("jdbcConnectUrl");
		String jdbcUserCd = forwardConfig.getStrConfig("jdbcUserCd");
		String jdbcPssword = forwardConfig.getStrConfig("jdbcPssword");

		try {
			//ドライバの取り込み
			Class.forName(jdbcDriver);

			if (jdbcUserCd == null || jdbcUserCd.length() == 0) {
				//JDBCの接続
				this.connection = DriverManager.getConnection(jdbcConnectUrl);
			}else{
				//JDBCの接続
				this.connection = DriverManager.getConnection(jdbcConnectUrl, jdbcUserCd , jdbcPssword);
			}

		} catch (SQLException ex) {

			// Clearing the field keeps isConnect false after a failed attempt; SQL errors report
			// EJDBC-001 with the SQLState and URL.
			this.connection = null;

			throw new ForwardProtocolFatalException("EJDBC-001", "接続できません。["+ ex.getSQLState() +"](" + jdbcConnectUrl + "):" +  ex.getMessage());

		} catch (Exception ex) {

			// Any other failure, such as Class.forName not finding the driver class, is reported
			// as EJDBC-002 naming that class.
			this.connection = null;

			throw new ForwardProtocolFatalException("EJDBC-002", "JDBCドライバ異常。(" + jdbcDriver + "):" +  ex.getMessage());

		}
	}

	/**
	 * Close errors are swallowed and the field is cleared regardless, so close can be called
	 * repeatedly or after a failed connect.
	 */
	@Override
	public void close() throws ForwardProtocolException {

		if (connection != null) {
			try {
				connection.close();
			} catch (Throwable ex) {
			}
		}
		this.connection = null;
	}



	/**
	 * Connected means a non-null connection that reports not closed; an SQLException from isClosed
	 * is reported as connected rather than propagated.
	 */
	@Override
	public boolean isConnect() throws ForwardProtocolException {

		if (this.connection == null) {
			return false;
		}
		try {
			if (!connection.isClosed()) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			return true;
		}
	}

	/**
	 * Processes every pending file for one data setting and returns a map with success true and
	 * the per-file ForwardProcessData list under records. Test mode applies only when params carry
	 * test equal to "1"; then jsonText is parsed into paramsMap.
	 */
	@Override
	public Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams params) throws ForwardProtocolException {

		Object result = null; //結果

		try {
			//データマネージャの取得
			@SuppressWarnings("unused")
			DeviceProcessManager manager = DeviceProcessManager.getInstance();
			boolean isTestForward = false;
			Map<String,Object> paramsMap = null;
			if (params != null && "1".equals(params.get("test"))) {
				isTestForward = true;
				String jsonText = (String)params.get("jsonText");
				paramsMap = JsonUtils.toMap(jsonText);
			}else{
				paramsMap = new HashMap<String,Object>();
			}

			ArrayList<ForwardProcessData> resultArray = new ArrayList<ForwardProcessData>();

			//転送設定名を取得する。
			@SuppressWarnings("unused")
			String deviceConfigUCd = (String)dataConfig.getConfig("deviceConfigUCd");
			//転送設定値名を取得する。
			@SuppressWarnings("unused")
			String deviceValueUCd = (String)dataConfig.getConfig("deviceValueUCd");

			//テンポラリ格納先配下からファイルを取得
			File[] files = getTrxFile(forwardConfig, dataConfig);

			// A file is deleted only after its data has been written; any exception jumps to the
			// catch below, leaving that file and all later files for a later call.
			for (File file : files) {

				//取得ファイルよりFwdDataBean群を作成。
				ForwardProcessData processData = getForwardProcessData(file, dataConfig, new ExFrowardProcessDataUpdate());

				// Empty files skip the database but are still listed in the result and deleted.
				if (processData.size() != 0) {

					//DB処理を行う。
					dbProcess(dataConfig, processData);
				}

				resultArray.add(processData);

				//処理が正常に終わった場合は、該当ファイルの削除
				XCFileUtils.delete(null, file);

			}

					// A LinkedHashMap keeps the key order success, then records.
					LinkedHashMap<String,Object> jsonMap = new LinkedHashMap<String,Object>();
					jsonMap.put("success", true);
					jsonMap.put("records", resultArray);

					//結果を設定する。
					result = jsonMap;

		} catch (Exception ex) {
			ex.printStackTrace();

			// Failures are sorted into codes: ExecutionException, HTTP client fatal errors and any
			// ForwardProtocolException, including those from dbProcess, are rethrown as fatal
			// (JDB-200, JDB-220, JDB-230); anything else becomes the warning JDB-201.
			if (ex instanceof ExecutionException) { //転送エラー
				throw new ForwardProtocolFatalException("JDB-200", "データが取得できません。(" + dataConfig.getDataName() + "):" +  ex.getMessage());
			}else
			if ((Object)ex instanceof HttpClientFatalException) { //通信エラー
				throw new ForwardProtocolFatalException("JDB-220", "データが取得できません。通信でエラーが発生しました。(" + dataConfig.getDataName() + "):" +  ex.getMessage());
			}else
			if (ex instanceof ForwardProtocolException) { //登録エラー
				throw new ForwardProtocolFatalException("JDB-230", "データが登録できません。(" + dataConfig.getDataName() + "):" +  ex.getMessage());
			}

			throw new ForwardProtocolWarnException("JDB-201", "データが取得できません。(" + dataConfig.getDataName() + "):" +  ex.getMessage());
		}

		return result;
	}


	/**
	 * Writes all records of one file to the destination table in a single transaction. The steps
	 * run in a fixed order: validate the table name, read column metadata, keep only usable
	 * columns, build the quoted table name and per-record statements, turn auto-commit off, delete
	 * according to connectType, then look up, insert or update each record and commit. Any step
	 * that fails after auto-commit is off rolls back and restores the previous auto-commit mode.
	 */
	public void dbProcess(ForwardDataConfig dataConfig , ForwardProcessData processData) throws ForwardProtocolException {

		try {

			String jdbcDriver = forwardConfig.getStrConfig("jdbcDriver");		//ドライバ
			ArrayList<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
			@SuppressWarnings("unused")
			Map<String,Object> propListMap = new HashMap<String,Object>();
			HashMap<String, DataBaseColumn> checkMap = new HashMap<String, DataBaseColumn>();
			//転送先テーブル名を設定する。
			String forwardTableName = dataConfig.getStrConfig("forwardTableName");
			String forwardTableSchema = dataConfig.getStrConfig("forwardTableSchema");

			String connectType = (String)dataConfig.getStrConfig("connectType");
			// Unboxing means an absent connectTimeout throws here, and the outer catch reports it
			// as EJDBC-999.
			int connectTimeout = (int)dataConfig.getIntConfig("connectTimeout");

			String schemaQuoteChar = (String)dataConfig.getStrConfig("schemaQuoteChar");
			String schemaQuoteCharText = (String)dataConfig.getStrConfig("schemaQuoteCharText");
			String schemaQuoteCharEscape = (String)dataConfig.getStrConfig("schemaQuoteCharEscape");

			try {

				// Only the empty string is rejected here.
				if ("".equals(forwardTableName)) {
					throw new ForwardProtocolException("EJDBC-001", "転送先テーブル名の設定が確認できなかった為、登録を中断しました。");
				}


				//テーブル名より、フィールドリストの取得。
				DataBaseColumn[] records = null;
				DatabaseJdbcForwardTableInfoBean info = getRecordColumns(forwardTableSchema, forwardTableName);
				records = info.getColumns();

				//取得したフィールドをMAPエントリーに格納。
				for (int i = 0; i < records.length; i++) {
					DataBaseColumn record = records[i];
					// checkMap indexes destination columns by exact name, so a configured cn that
					// differs only in letter case will not match.
					checkMap.put(record.fieldName,record);
				}

				//転送先に存在するフィールドか判断。
				for (String columnName : processData.columnMapKeys()) {

					// A configured column is used only if its typ maps to a known
					// EnumForwardDataType, its src is non-empty and its cn exists in the table;
					// others are dropped without error, for example any typ outside num, str,
					// date, time and timestamp.
					Map<String, Object> column = processData.getColumnMap(columnName);
					String forwardFieldName = (String)column.get("cn");
					String forwardFieldType = (String)column.get("typ");
					String dataFieldName = (String)column.get("src");
					if (dataFieldName == null) dataFieldName = "";

					//必須のパラメータチェック
					if (EnumForwardDataType.TYPE_NONE == EnumForwardDataType.getEnum(forwardFieldType)) {
						//フィールドタイプが対応外の為、スキップ
						continue;
					}
					if ("".equals(dataFieldName)) {
						//データ項目名が未設定の為、スキップ
						continue;
					}
					if (!checkMap.containsKey(forwardFieldName)) {
						//転送先に存在しないフィールド
						continue;
					}

					columnList.add(column);

				}

			} catch (Exception e) {
				e.printStackTrace();
				throw new ForwardProtocolException("EJDBC-002", "転送する項目の情報取得中にエラーが発生した為、登録を中断しました。：" + e.getMessage());
			}


			// Having nothing usable to write is an error rather than a no-op, so forward sees
			// EJDBC-099 and does not delete the file.
			if (columnList.size() == 0) {
				//有効な設定が存在しない為、スキップ
				throw new ForwardProtocolException("EJDBC-099", "転送に有効な項目設定が存在しない為、登録を中断しました。");
			}


			try {

				String tableName = "";

				String quoteChar = "";
				// schemaQuoteChar picks the identifier quote for schema parts: absent or 98
				// follows the driver class name (backtick when it contains mysql, double quote
				// otherwise), 0 gives a double quote, 1 a single quote, 2 a backtick, 99 the
				// custom text, and -1 or anything else no quote.
				if (schemaQuoteChar == null || "98".equals(schemaQuoteChar)) { //ドライバの種類で利用する文字を変える。
					if (jdbcDriver.toLowerCase().indexOf("mysql") != -1) {
						quoteChar = "`";
					}else{
						quoteChar = "\"";
					}
				}else
				if ("0".equals(schemaQuoteChar)) {
					quoteChar = "\"";
				}else
				if ("1".equals(schemaQuoteChar)) {
					quoteChar = "'";
				}else
				if ("2".equals(schemaQuoteChar)) {
					quoteChar = "`";
				}else
				if ("99".equals(schemaQuoteChar)) {
					// For the custom quote, an absent escape becomes empty, which turns escaping
					// off in the loop below.
					quoteChar = schemaQuoteCharText;
					if (schemaQuoteCharEscape == null) {
						schemaQuoteCharEscape = "";
					}
				}else
				if ("-1".equals(schemaQuoteChar)) {
					quoteChar = "";
				}else{
					quoteChar = "";
				}

				//スキーマ名をピリオド　毎に分解、「""」にて囲う。
				 String[] sptTableName = forwardTableName.split("\\.");

				 // Only the parts before the last dot are quoted; the table part is appended as it
				 // is. Example with a double quote: sales.daily becomes "sales".daily, and a name
				 // without a dot stays unquoted.
				 StringBuffer sb = new StringBuffer();
				 for (int i = 0; i < sptTableName.length; i++) { // 分割した文字をループする

					String s = sptTableName[i];

					if ("99".equals(schemaQuoteChar)) {
						if (!"".equals(schemaQuoteCharEscape)) {
							// replaceAll treats schemaQuoteCharText as a regular expression; each
							// match is prefixed with the escape text.
							s = s.replaceAll(schemaQuoteCharText, schemaQuoteCharEscape + schemaQuoteCharText);
						}
					}

					if (i < sptTableName.length - 1) {
						sb.append(quoteChar);
						sb.append(s);
						sb.append(quoteChar);
						sb.append(".");
					}else{
						sb.append(s);
					}
				}

				tableName = sb.toString();

				//各パラメータ列、インサート列、アップデート列の設定。
				ForwardQueryStatmentBean[] forwardList = new ForwardQueryStatmentBean[processData.size()];

				// Builds one statement bean per record, in record order; the bean constructor
				// computes the SQL fragments and binds values, so conversion errors such as
				// EJDBC-011 and EJDBC-012 pass through unchanged, and other failures become
				// EJDBC-101.
				try {
					for (int i = 0; i < forwardList.length; i++) {
						ForwardProcessRecord record = processData.getRecord(i);
						ArrayList<HashMap<String,Object>> destArray = new ArrayList<HashMap<String,Object>>();
						for (Map<String,Object> column : columnList) {
							// Copied so that the value entry added here does not leak into the
							// shared column map used by the next record.
							HashMap<String,Object> destColumn = new HashMap<String, Object>(column);
							// srcTyp 1 marks a fixed value, so src itself is written; otherwise
							// the value is read from the record under the destination name cn,
							// which is where ExFrowardProcessDataUpdate stores converted values.
							if (destColumn.get("srcTyp") != null && "1".equals(destColumn.get("srcTyp"))) {
								destColumn.put("value", destColumn.get("src"));
							}else{
								destColumn.put("value", record.get(destColumn.get("cn")));
							}
							destArray.add(destColumn);
						}
						forwardList[i] = new ForwardQueryStatmentBean(jdbcDriver, connection, dataConfig, checkMap, destArray);
					}
				} catch (ForwardProtocolException e) {
					throw e;
				} catch (Exception e) {
					throw new ForwardProtocolException("EJDBC-101", "転送データの設定中にエラーが発生した為、登録を中断しました。：" + e.getMessage());
				}


				//自動コミット設定の停止
				boolean isAutoCommit = false;
				// The previous mode is saved first so that every exit path below can restore it;
				// with auto-commit off, the deletes and writes commit or roll back together.
				try {
					isAutoCommit = connection.getAutoCommit();
					connection.setAutoCommit(false);
				} catch (Exception e) {
					throw new ForwardProtocolException("EJDBC-102", "転送先のデータベースの自動コミット停止中にエラーが発生した為、登録を中断しました。：" + e.getMessage());
				}


				PreparedStatement preStmtDel = null;	//削除用ステートメント
				// connectType all empties the whole table before writing; diff deletes per record
				// using its delete-key columns; any other value deletes nothing.
				try {

					//削除処理
					if ("all".equals(connectType)) {
						//テーブルを全削除した後、インサート
						//DELETE FROM TABLE名;
						String deleteSql = "DELETE FROM " + tableName;

						preStmtDel = connection.prepareStatement(deleteSql);
						preStmtDel.execute();


					}else
					if ("diff".equals(connectType)) {
						//インサート前にキー値のデータを削除
						//DELETE FROM TABLE名 WHERE ....;
						for (ForwardQueryStatmentBean forward : forwardList) {
							// Records without delete-key columns are not deleted one by one.
							if (forward.columnDelKeySb.length() != 0) {

								ArrayList<StatementParameters> stmtDelArray = new ArrayList<StatementParameters>();
								stmtDelArray.add(forward.stmtParams);
								execDeleteSql( tableName, forward.columnDelKeySb, forward.stmtDelArray);
							}
						}

					}

				} catch (Exception e) {

					rollbackQuietly(isAutoCommit);
					throw new ForwardProtocolException("EJDBC-103", "転送データの削除処理の実行中にエラーが発生した為、登録を中断しました。：" + e.getMessage());

				}finally{
					if (preStmtDel != null) {
						preStmtDel.close();
					}
				}




				boolean isSelectQuery = false;
				try {

					for (ForwardQueryStatmentBean forward:forwardList) {

						// Beans with a null update-key value are skipped entirely, neither
						// inserted nor updated.
						if (!forward.isSkip) {
							//転送先にデータが存在しなければインサート。
							//転送先にデータが存在すれば、キー項目以外のアップデートを実施。

							//転送先のデータを検索　キー項目のみ
							//SELECT キー列 FROM テーブル WHERE キー列;
							int rowCnt = 0;
							// isSelectQuery tells the catch which message to use and is true only
							// while the key lookup runs. Without update-key columns no lookup
							// happens and rowCnt stays 0, so such records are always inserted.
							isSelectQuery = true;
							//インサート単位で取得チェンジの設定あり（キー項目なしはUPDATEできない）
							if (forward.columnKeySb.length() != 0) {

								// The same WHERE fragment later drives the UPDATE, so the lookup
								// and the update target the same rows.
								String selectSql = "SELECT " + forward.columnKeySb.toString() + " FROM " + tableName + " WHERE " + forward.whereSb.toString();

								//SQLとバインドパラメータを解析
								StatementParser parser = new StatementParser(selectSql, forward.stmtParamsSelect);
								String parseSql = parser.getSql();

								//プリペアードステートメントの取得とバインドパラメータのセット
								PreparedStatement preStmtSelect = connection.prepareStatement(parseSql);
								parser.setParameters(preStmtSelect, forward.stmtParamsSelect);

								//実行
								ResultSet rs = preStmtSelect.executeQuery();

								// Only the row count matters: two matching rows give 2 and lead to
								// one UPDATE that changes both.
								while(rs.next()) {
									rowCnt++;
								}
								preStmtSelect.close();
							}
							isSelectQuery = false;



							// Zero matching rows means insert; one or more means update by the
							// same key values.
							if (rowCnt == 0) {

								// Each call prepares and runs a one-entry batch for this record.
								execInsertSql( tableName, forward.columnSb, forward.insDataSb, forward.stmtArray, connectTimeout);

							}else{

								execUpdateSql( tableName, forward.upDataSb, forward.whereSb, forward.stmtArray, connectTimeout);

							}
						}


					}

				} catch (Exception e) {
					rollbackQuietly(isAutoCommit);
					if (isSelectQuery) {
						throw new ForwardProtocolException("EJDBC-104", "転送データのキー項目のデータを取得中にエラーが発生した為、登録を中断しました：" + e.getMessage());
					}else{
						throw new ForwardProtocolException("EJDBC-104", "転送データの登録時にエラーが発生した為、登録に失敗しました。：" + e.getMessage());
					}

				}


				//コミット処理
				try {
					//コミット
					connection.commit();
				} catch (Exception e) {
					// A commit failure also rolls back, undoing every delete and write of this
					// file.
					rollbackQuietly(isAutoCommit);
					throw new ForwardProtocolException("EJDBC-105", "転送データのコミット時にエラーが発生した為、登録に失敗しました。：" + e.getMessage());
				}


				//自動コミット設定を戻す
				try {
					// Errors while restoring auto-commit are ignored because the data is already
					// committed.
					connection.setAutoCommit(isAutoCommit);
				} catch (Exception e) {
				}

			} catch (ForwardProtocolException e) {

				// Codes already chosen above pass through unchanged; only unexpected exceptions
				// are wrapped, as EJDBC-200.
				throw e;

			} catch (Exception e) {
				e.printStackTrace();

				throw new ForwardProtocolException("EJDBC-200", "登録中に予期せぬエラーが発生しました。：" + e.getMessage());

			}



		} catch (ForwardProtocolException ex) {
			throw ex;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolException("EJDBC-999", "転送処理の実行中に予期せぬエラーが発生しました。:" + ex.getMessage());
		}
	}

	/**
	 * インサートステートメントにより設定項目を設定したバインド変数を設定処理
	 * @param record
	 * @param stmtParams
	 * @throws ForwardProtocolException
	 */
	public StatementParameters setValueParam(DataBaseColumn record, String stmtName, Object result, StatementParameters stmtParams) throws ForwardProtocolException {

		// Converts one value to the type of the destination column and binds it under stmtName in
		// the given StatementParameters, returning that same object. A column of TYPE_NONE fails
		// with EJDBC-011; other unexpected errors become EJDBC-012.
		try {

				EnumForwardDataType dataType = EnumForwardDataType.getEnum(record.fieldDataType);

				if (dataType == EnumForwardDataType.TYPE_NONE) {
					//フィールドタイプが対応外の為、スキップ
					throw new ForwardProtocolException("EJDBC-011", "転送項目[" + record.fieldName + "]の転送先のデータ型は対応していません。");
				}

				//ValueをファイルのPOJOより設定する。
				switch (dataType) {
					case TYPE_NUMBER: {	//数値の場合 BigDecimalで設定


								// Numbers default to zero: null, the empty string or an
								// unparseable string such as 12a all bind 0, and the parse error
								// is only printed. A String like 3.50 binds 3.50; other Number
								// types go through their toString.
								BigDecimal value = BigDecimal.ZERO;
								try {
									if (result != null && !"".equals(result)) {
										Number num = null;
										if (result instanceof String) {
											num = new BigDecimal((String)result);
										}else{
											num = (Number)result;
										}

										value = new BigDecimal(num.toString());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							stmtParams.setBigDecimal(stmtName, value);
							break;
						}

					// Strings are cast, so a non-String value such as a BigDecimal throws
					// ClassCastException and ends as EJDBC-012; null binds null.
					case TYPE_STRING:{	//文字の場合
							String value = null;

							if (result != null) {
								value = (String)result;
							}

							stmtParams.setString(stmtName, value);
							break;
						}

					// Dates accept a Date directly, or a serial number in any form whose toString
					// parses as BigDecimal, converted with SerialUtil.serialToDate; the empty
					// string or a conversion error binds null.
					case TYPE_DATE:{	//日付の場合

								Date value = null;
								if (result == null) {			//値自体がフォワードに存在しない。

									stmtParams.setDate(stmtName, null);

								}else{

									try {

										if (result instanceof Date) {
											value = (Date)result;
										}else
										if (!"".equals(result)) {

											//数値から日付へ変換
											BigDecimal b = new BigDecimal(result.toString());
											value = SerialUtil.serialToDate(b);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
								stmtParams.setDate(stmtName, value);
								break;
						}

					case TYPE_TIME:{	//時刻の場合

								Time value = null;
								if (result == null) {			//値自体がフォワードに存在しない。

									stmtParams.setTime(stmtName, null);

								}else{

									try {

										// Time is tested before Date because java.sql.Time extends
										// java.util.Date; any other Date is wrapped as a Time with
										// the same epoch milliseconds.
										if (result instanceof Time) {
											value = (Time)result;
										}else
										if (result instanceof Date) {
											Date dt = (Date)result;
											value = new Time(dt.getTime());
										}else
										if (!"".equals(result)) {

											//数値から時刻へ変換
											BigDecimal b = new BigDecimal(result.toString());
											value = SerialUtil.serialToTime(b);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
								stmtParams.setTime(stmtName, value);
								break;
						}

					// Same pattern for timestamps, with serial numbers converted through
					// serialToDateTime and then wrapped as a Timestamp.
					case TYPE_TIMESTAMP:{	//タイムスタンプの場合


								Timestamp value = null;
								if (result == null) {			//値自体がフォワードに存在しない。

									stmtParams.setDate(stmtName, null);

								}else{

									try {

										// Timestamp is tested before Date for the same reason: it
										// extends java.util.Date.
										if (result instanceof Timestamp) {
											value = (Timestamp)result;
										}else
										if (result instanceof Date) {

											Date dt = (Date)result;
											value = new Timestamp(dt.getTime());

										}else
										if (!"".equals(result)) {

											//数値から日付へ変換
											BigDecimal b = new BigDecimal(result.toString());
											Date dt = SerialUtil.serialToDateTime(b);
											value = new Timestamp(dt.getTime());
										}

									} catch (Exception e) {
										e.printStackTrace();
									}

								}
								stmtParams.setTimestamp(stmtName, value);
								break;
						}
				}

			return stmtParams;

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolException("EJDBC-012", "転送項目[" + record.fieldName + "]のの設定中に予期せぬエラーが発生しました。：" +  ex.getMessage());
		}
	}


	/**
	 * インサート処理
	 * @param tableName
	 * @param columnSb
	 * @param insDataSb
	 * @param stmtParamArray
	 * @return
	 * @throws ForwardProtocolException
	 */
	public Integer execInsertSql(String tableName, StringBuilder columnSb, StringBuilder insDataSb , ArrayList<StatementParameters> stmtParamArray , int connectTimeout) throws ForwardProtocolException {

		// Builds INSERT INTO table(columns) VALUES (placeholders) from the bean fragments,
		// prepares the parsed SQL once and adds one batch entry per parameter set.
		int insertCount = 0;

		try {
			StringBuilder sqlSb = new StringBuilder();
			sqlSb.append("INSERT INTO " + tableName + "(\n");
			sqlSb.append(columnSb);
			sqlSb.append(") VALUES (\n");
			sqlSb.append(insDataSb);
			sqlSb.append(")");
			String sql = sqlSb.toString();

			String parseSql = null;
			PreparedStatement preStmt = null;

			// The parser is built without parameters; each StatementParameters in the list is
			// bound in the loop before its addBatch.
			StatementParser parser = new StatementParser(sql, null);

				parseSql = parser.getSql();
				preStmt = connection.prepareStatement(parseSql);
				// Under JDBC, setQueryTimeout takes seconds, so connectTimeout is applied as
				// seconds.
				preStmt.setQueryTimeout(connectTimeout);

				for (int i = 0; i < stmtParamArray.size(); i++) {
					StatementParameters parameters = stmtParamArray.get(i);

					//バインドパラメータのセット
					parser.setParameters(preStmt, parameters);

					//レコードごとに入れるバインド変数の値が異なる場合は、addBatch()を呼ぶことで対応できます
					preStmt.addBatch();
				}

				//一括実行（バッチ処理）
				int[] result = preStmt.executeBatch();

				//ステートメントを閉じる
				preStmt.close();

				//戻り値（配列）の長さが処理されたレコードの件数となります

				//配列の長さで確認も可能ですが、ここでは合計値を算出します。
				for(int cnt : result){
					// The result is the sum of the driver's per-entry counts; a driver reporting
					// Statement.SUCCESS_NO_INFO (-2) adds -2 to that sum.
					insertCount = insertCount + cnt;
		        }

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolException("EJDBC-201", "登録処理中に予期せぬエラーが発生しました。：" + ex.getMessage());
		}

		return insertCount;
	}


	/**
	 * 更新処理
	 * @param tableName
	 * @param upDataSb
	 * @param whereSb
	 * @param stmtParamArray
	 * @return
	 * @throws ForwardProtocolException
	 */
	public Integer execUpdateSql(String tableName, StringBuilder upDataSb, StringBuilder whereSb , ArrayList<StatementParameters> stmtParamArray , int connectTimeout) throws ForwardProtocolException {

		// Uses the same batch pattern as execInsertSql for UPDATE table SET fragments WHERE keys;
		// each fragment ends in a newline, so WHERE starts on its own line.
		int updateCount = 0;

		try {
			StringBuilder sqlSb = new StringBuilder();
			sqlSb.append("UPDATE " + tableName + " SET\n");
			sqlSb.append(upDataSb);
			sqlSb.append("WHERE\n");
			sqlSb.append(whereSb);
			String sql = sqlSb.toString();

			String parseSql = null;
			PreparedStatement preStmt = null;

			StatementParser parser = new StatementParser(sql, null);

				parseSql = parser.getSql();
				preStmt = connection.prepareStatement(parseSql);
				preStmt.setQueryTimeout(connectTimeout);

				for (int i = 0; i < stmtParamArray.size(); i++) {
					StatementParameters parameters = stmtParamArray.get(i);

					//バインドパラメータのセット
					parser.setParameters(preStmt, parameters);

					//レコードごとに入れるバインド変数の値が異なる場合は、addBatch()を呼ぶことで対応できます
					preStmt.addBatch();
				}

				//一括実行（バッチ処理）
				int[] result = preStmt.executeBatch();

				//ステートメントを閉じる
				preStmt.close();

				//戻り値（配列）の長さが処理されたレコードの件数となります

				//配列の長さで確認も可能ですが、ここでは合計値を算出します。
				for(int cnt : result){
					updateCount = updateCount + cnt;
		        }

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolException("EJDBC-202", "更新処理中に予期せぬエラーが発生しました。：" + ex.getMessage());
		}

		return updateCount;

	}


	/**
	 * 削除処理
	 * @param tableName
	 * @param whereSb
	 * @param stmtParamArray
	 * @return
	 * @throws ForwardProtocolException
	 */
	public Integer execDeleteSql(String tableName, StringBuilder whereSb , ArrayList<StatementParameters> stmtParamArray) throws ForwardProtocolException {

		// Runs a DELETE with the given WHERE fragment, batched like the insert and the update but
		// without a query timeout; the statement is closed in finally even when the batch fails.
		int deleteCount = 0;
		String parseSql = null;
		PreparedStatement preStmt = null;

		try {

			StringBuilder sqlSb = new StringBuilder();
			sqlSb.append("DELETE FROM " + tableName + "\n");
			sqlSb.append("WHERE\n");
			sqlSb.append(whereSb);
			String sql = sqlSb.toString();


			StatementParser parser = new StatementParser(sql, null);

				parseSql = parser.getSql();
				preStmt = connection.prepareStatement(parseSql);

				for (int i = 0; i < stmtParamArray.size(); i++) {
					StatementParameters parameters = stmtParamArray.get(i);

					//バインドパラメータのセット
					parser.setParameters(preStmt, parameters);

					//レコードごとに入れるバインド変数の値が異なる場合は、addBatch()を呼ぶことで対応できます
					preStmt.addBatch();
				}

				//一括実行（バッチ処理）
				int[] result = preStmt.executeBatch();


				//戻り値（配列）の長さが処理されたレコードの件数となります

				//配列の長さで確認も可能ですが、ここでは合計値を算出します。
				for(int cnt : result){
					deleteCount = deleteCount + cnt;
		        }


		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolException("EJDBC-203", "削除処理中に予期せぬエラーが発生しました。：" + ex.getMessage());
		}finally {
			if (preStmt != null) {
				//クローズ
				try {
					preStmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}


		return deleteCount;

	}


	/**
	 * Only the test command does work: its parameter value is the data setting to forward once,
	 * and the forward result becomes the command result; any other command gets a null result.
	 */
	@Override
	public void executeCommand(ForwardProtocolCommand command) throws Exception {

		//リターン値の初期化
		Object result = null;

		if ("test".equals(command.getCommand())) {

			ForwardDataConfig dataConfig = (ForwardDataConfig)command.getParamValue();

			result = forward(dataConfig , command.getParams());
		}

		command.setResult(result);
	}


	/**
	 * Lists schema names from the driver metadata in the order the driver returns them; the
	 * ResultSet is closed even on error.
	 */
	public String[] getShcemList() throws SQLException, Exception {

		ArrayList<String> list = new ArrayList<String>();

		DatabaseMetaData dmd = connection.getMetaData();
		ResultSet rs = null;
		try {
		    rs = dmd.getSchemas();
		    while (rs.next()) {
		    	list.add(rs.getString("TABLE_SCHEM"));
		    }
		} finally {
		    if (rs != null) {
		        try {
		            rs.close();
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
		    }
		}


		return list.toArray(new String[0]);
	}

	/**
	 * Resolves the schema and bare table name and reads the column list, with primary-key flags,
	 * from JDBC metadata. Without a live connection it returns the bean with only the given schema
	 * and name set.
	 */
	public DatabaseJdbcForwardTableInfoBean getRecordColumns(String forwardTableSchem, String forwardTableName) throws ForwardProtocolException {

		DatabaseJdbcForwardTableInfoBean info = new DatabaseJdbcForwardTableInfoBean();
		info.setSchema(forwardTableSchem);
		info.setTableName(forwardTableName);

		if (!isConnect()) {
			return info;
		}

		ArrayList<DataBaseColumn> array = new ArrayList<DataBaseColumn>();

		 String[] sptTableName = forwardTableName.split("\\.");

		 String schemaName = "";
		 String tableName = "";

		 Statement stmt = null;
		try {

			 // Exactly one dot means schema.table, and the pair is checked with getTables; any
			 // other name, including one with two dots, is used whole as the table name.
			 if (sptTableName.length == 2) {

				 schemaName = sptTableName[0];
				 tableName = sptTableName[1];

				//存在チェック
				DatabaseMetaData dmd = connection.getMetaData();
			    ResultSet rs = dmd.getTables(null, schemaName, tableName, null);

				boolean found = rs.next();
				closeQuietly(rs);
				if (!found) {
					//存在しない。
					throw new Exception("table result zero");
				}

			 }else{


				 tableName = forwardTableName;

				 // Otherwise the configured schema wins; only when it is empty is the table
				 // queried to learn its schema.
				 if (forwardTableSchem != null && !"".equals(forwardTableSchem)) {
					 schemaName = forwardTableSchem;

				 }else{

				  // SELECT * runs only for its result metadata and its rows are not read; closing
				  // stmt in finally also closes this ResultSet, per JDBC.
				  stmt = connection.createStatement();
				  String query = "SELECT * FROM " + tableName;
				  ResultSet rs = stmt.executeQuery(query);

				  /*****************************************************
				   * スキーマを取得する。
				   *****************************************************/
				  ResultSetMetaData meta = rs.getMetaData();
				  // The schema of column 1 stands for the table; when the driver leaves it empty,
				  // the connection's current schema is used instead.
				  schemaName = meta.getSchemaName(1);

				  if (schemaName == null || "".equals(schemaName)) {

					  try {
						schemaName = connection.getSchema();

						//存在チェック
						DatabaseMetaData dmd = connection.getMetaData();
						ResultSet rs2 = dmd.getTables(null, schemaName, tableName, null);

						boolean found = rs2.next();
						closeQuietly(rs2);
						if (!found) {
							//存在しない。
							throw new Exception("table result zero");
						}

					  } catch (Exception ex) {
						// A failed existence check in this fallback is printed and ignored; the
						// column lookup below then decides success.
						ex.printStackTrace();
					  }

				  }
				 }

			 }

		} catch (Exception e) {
			e.printStackTrace();
			throw new ForwardProtocolException("EJDBC-301", "テーブル「" + forwardTableName + "」が取得できませんでした。");
		}finally {

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}


		ResultSet rs = null;
		ResultSet rsKey = null;
		try {
			DatabaseMetaData dmd = connection.getMetaData();
		    // The % pattern matches every column; schema and table are passed to getColumns and
		    // getPrimaryKeys as they are, without quoting.
		    rs = dmd.getColumns(null, schemaName, tableName, "%");

		    //-- プライマリーキーの取得
		    rsKey = dmd.getPrimaryKeys(null, schemaName, tableName);
		    // Primary keys are gathered into a set first so that each column row can be flagged in
		    // one pass.
		    HashSet<String> keyColumns = new HashSet<String>();
		    while (rsKey.next()) {
		    	keyColumns.add(rsKey.getString("COLUMN_NAME"));
		    }

		    while (rs.next()) {
			      String columnName = rs.getString("COLUMN_NAME");
			      String typeName = rs.getString("TYPE_NAME");
			      int dataType = rs.getInt("DATA_TYPE");

			      DataBaseColumn record = new DataBaseColumn();

			      	record.fieldName = columnName;
			      	record.fieldType = typeName;
			      	// fieldDataType holds the EnumForwardDataType value string, the same
			      	// vocabulary as a column's typ setting and getEnum.
			      	record.fieldDataType = getDataType( dataType, typeName).getValue();
			      	record.fieldDeviceDataType = getDataType( dataType, typeName).getDeviceType();
			      	record.enumForwadDataType = getDataType( dataType, typeName);

			      	// fieldPkey is set to key only for primary-key columns and left unset
			      	// otherwise.
			      	if (keyColumns.contains(record.fieldName)) {
			      		record.fieldPkey = "key";
			      	}

			      array.add(record);
		    }
		    // A table with no readable columns, for instance a name the driver cannot resolve,
		    // fails as EJDBC-302.
		    if (array.size() == 0) {
				//存在しない。
				throw new Exception("column result zero");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new ForwardProtocolException("EJDBC-302", "「" + forwardTableName + "」の項目情報が取得できませんでした。");
		} finally {
			closeQuietly(rs);
			closeQuietly(rsKey);
		}

		// The bean reports the resolved schema and bare table name, not the configured ones.
		info.setSchema(schemaName);
		info.setTableName(tableName);
		info.setColumns(array.toArray(new DataBaseColumn[0]));

		return info;
	}

	/**
	 * Close errors are printed and otherwise ignored.
	 */
	private void closeQuietly(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rolls back, then restores the given auto-commit mode; a failure in either step is printed
	 * only, so the caller's own exception is the one thrown.
	 */
	private void rollbackQuietly(boolean isAutoCommit) {
		try {
			connection.rollback();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			connection.setAutoCommit(isAutoCommit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a JDBC type code to a forward data type; codes JDBCType does not know, and kinds such
	 * as BOOLEAN, BIT, BLOB or CLOB, give TYPE_NONE, which setValueParam rejects with EJDBC-011.
	 */
	public static EnumForwardDataType getDataType(int dataType , String typeName) {

		EnumForwardDataType type = EnumForwardDataType.TYPE_NONE;

		// PostgreSQL jsonb (Types.OTHER) is bound as text and written through jsonb(...)
		if ("jsonb".equals(typeName)) {
			return EnumForwardDataType.TYPE_STRING;
		}

		JDBCType gettype = null;
		try {
			// JDBCType.valueOf(int) throws IllegalArgumentException for vendor codes outside the
			// standard set.
			gettype = JDBCType.valueOf(dataType);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			return type;
		}

		switch(gettype){
		    case TINYINT:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case SMALLINT:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case INTEGER:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case BIGINT:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case FLOAT:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case REAL:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case DOUBLE:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case NUMERIC:
		    	return EnumForwardDataType.TYPE_NUMBER;
		    case DECIMAL:
		    	return EnumForwardDataType.TYPE_NUMBER;


		    case CHAR:
		    	return EnumForwardDataType.TYPE_STRING;
		    case VARCHAR:
		    	return EnumForwardDataType.TYPE_STRING;

		    case DATE:
		    	return EnumForwardDataType.TYPE_DATE;
		    case TIME:
		    	return EnumForwardDataType.TYPE_TIME;
		    case TIMESTAMP:
		    	return EnumForwardDataType.TYPE_TIMESTAMP;
		    case NCHAR:
		    	return EnumForwardDataType.TYPE_STRING;

		    // NVARCHAR and LONGNVARCHAR fall through to the LONGVARCHAR case and map to
		    // TYPE_STRING.
		    case NVARCHAR:

		    case LONGNVARCHAR:

		    case LONGVARCHAR:
		    	return EnumForwardDataType.TYPE_STRING;

		    // Time with time zone is bound as a timestamp rather than a time.
		    case TIME_WITH_TIMEZONE:
		    	return EnumForwardDataType.TYPE_TIMESTAMP;
		    case TIMESTAMP_WITH_TIMEZONE:
		    	return EnumForwardDataType.TYPE_TIMESTAMP;

		}

		return type;
	}




	/**
	 * 転送用ステートメントパラメータークラス
	 * @param jdbcDriver
	 * @param connection
	 * @param dataConfig
	 * @param checkMap
	 * @param distArray
	 */
	private class ForwardQueryStatmentBean {

		/**
		 * stmtParams binds every used column and serves both the insert and the update;
		 * stmtParamsSelect binds only update-key columns, for the lookup.
		 */
		StatementParameters stmtParams = new StatementParameters();
		StatementParameters stmtParamsSelect = new StatementParameters();
		/**
		 * Collects the values of delete-key columns.
		 */
		StatementParameters stmtParamsDelete = new StatementParameters();

		StringBuilder columnSb = new StringBuilder();		//インサートSQLに記述される、フィールド名を格納
		StringBuilder insDataSb = new StringBuilder();		//インサートSQLに記述される、バインド変数名を格納
		StringBuilder upDataSb = new StringBuilder();		//アップデートSQLに記述される、SETの内容
		StringBuilder whereSb = new StringBuilder();		//アップデートSQLに記述される、WHEREの内容
		StringBuilder columnKeySb = new StringBuilder();	//キー項目の検索SQLに記述される、SELECTの内容
		StringBuilder columnDelKeySb = new StringBuilder();	//キー項目の削除SQLに記述される、WHEREの内容
		ArrayList<StatementParameters> stmtDelArray = new ArrayList<StatementParameters>();
		ArrayList<StatementParameters> stmtArray = new ArrayList<StatementParameters>();

		/**
		 * Set when any update-key value is null; an empty string does not set it.
		 */
		boolean isSkip = false;	//更新or登録のSKIPフラグ（キーのデータが空の場合）

		 /**
		  * Walks the record's columns once, appending each to the insert and update fragments and,
		  * when flagged, to the key and delete fragments, and binds its value in the matching
		  * parameter sets. Example for columns id (priKey key) and temp on a non-MySQL driver:
		  * columnSb is "id","temp", insDataSb is {:ID},{:TEMP}, upDataSb is
		  * "id"={:ID},"temp"={:TEMP}, and whereSb is "id"={:ID}.
		  */
		 ForwardQueryStatmentBean(String jdbcDriver, Connection connection, ForwardDataConfig dataConfig, HashMap<String, DataBaseColumn> checkMap, ArrayList<HashMap<String, Object>> distArray) throws ForwardProtocolException {

			 for (int y = 0; y < distArray.size(); y++) {
				HashMap<String, Object> distMap = distArray.get(y);

		        String forwardFieldName = (String)distMap.get("cn");
		        String forwardFieldType = (String)distMap.get("typ");
		        String updateKey = (String)distMap.get("priKey");
		        String deleteKey = (String)distMap.get("delKey");

		        Object forwardValue = (Object)distMap.get("value");

				// Placeholder names are the upper-cased column name inside {:...}, and the same
				// name is used in every fragment and parameter set; this is how the WHERE
				// placeholders of the update find their values in stmtParams.
				String stmtName = forwardFieldName.toUpperCase();

				// The column is present in checkMap because dbProcess kept only names found there.
				DataBaseColumn record = checkMap.get(forwardFieldName);
				String columnName = "";
				// Column names are double-quoted unless the driver class name contains mysql,
				// independent of schemaQuoteChar.
				if (jdbcDriver != null && jdbcDriver.toLowerCase().indexOf("mysql") != -1) {
					columnName = ""+record.fieldName;
				}else{
					columnName = "\""+record.fieldName+"\"";
				}
				String typeName = record.fieldType;

				String sqlColumnName = "{:" + stmtName + "}";

				/***** インサート時の記述設定				 **********************************************************/
				//インサートインサート時の記述設定（フィールド部分）
				if (columnSb.length() != 0) {
					// Separators go before every fragment except the first.
					columnSb.append(",");
				}
				if (insDataSb.length() != 0) {
					insDataSb.append(",");
				}
				if (upDataSb.length() != 0) {
					upDataSb.append(",");
				}

				columnSb.append(columnName + "\n");

				// jsonb columns are bound as text and cast with jsonb(...) in both the VALUES list
				// and the SET clause.
				if ("jsonb".equals(typeName)) {
					insDataSb.append("jsonb(" + sqlColumnName + ")"+"\n");
				}else{
					insDataSb.append(sqlColumnName + "\n");
				}

				/***** アップデート時の記述設定				 **********************************************************/
				//インサートアップデート時の記述設定（フィールド部分）
				if ("jsonb".equals(typeName)) {
					upDataSb.append(columnName + "=jsonb(" +  sqlColumnName + ")"+"\n");
				}else{
					upDataSb.append(columnName + "=" +  sqlColumnName + "\n");
				}


				/***** パラメータの設定(登録・更新時)		 **********************************************************/
				//バインド変数のセット
				stmtParams = setValueParam(record, stmtName, forwardValue, stmtParams);




				/***** 登録時のキー項目のセット					 **********************************************************/
				//キー項目をWHEREへ記述
				if ("key".equals(updateKey)) {

					// A null update-key value makes the whole record skip.
					if (forwardValue == null) {
						isSkip = true;
					}


					if (whereSb.length() != 0) {
						whereSb.append(" and ");
					}

					// Key columns also appear in the SET clause, so an update rewrites them with
					// their own values.
					whereSb.append(columnName +  "=" + sqlColumnName + "\n");


					/***** パラメータの設定(検索時)		 **********************************************************/
					//バインド変数のセット
					stmtParamsSelect = setValueParam(record, stmtName, forwardValue, stmtParamsSelect);


					//キー項目のデータを取得する。
					if (columnKeySb.length() != 0) {
						columnKeySb.append(",");
					}

					columnKeySb.append(columnName  + "\n");

				}

				/***** 削除時のキー項目のセット					 **********************************************************/
				//削除キー項目をWHEREへ記述
				if ("key".equals(deleteKey)) {

					if (columnDelKeySb.length() != 0) {
						columnDelKeySb.append(" and ");
					}

					columnDelKeySb.append(columnName  + "=" + sqlColumnName +  "\n");

					//バインド変数のセット
					stmtParamsDelete = setValueParam(record, stmtName, forwardValue, stmtParamsDelete);

				}
			 }

			 // Each list ends up holding exactly one parameter set, giving one batch entry per
			 // record.
			 stmtArray.add(stmtParams);

			 stmtDelArray.add(stmtParams);
		 }

	}


	/**
	 * Value converter passed to getForwardProcessData; it stores each converted value in the
	 * record under the destination name cn.
	 */
	@SuppressWarnings("serial")
	public class ExFrowardProcessDataUpdate extends AbstractForwardProtocol.FrowardProcessDataUpdate {

		/**
		 * Converts according to the column's typ: boolean, date, time and timestamp values are
		 * replaced by converted objects, and any other typ leaves the record untouched here.
		 */
		@Override
		public void updateData(ForwardDataConfig dataConfig, ForwardProcessRecord dataRecord ,Map<String, Object> column, Object value) throws Exception {

			String columnName = (String)column.get("cn");			//フォワードのフィールド名を取得
			String columnType = (String)column.get("typ");			//フォワードのフィールド型を取得
			String srcColumnName = (String)column.get("src");		//データのソースフィールド名を取得
			String srcType = (String)column.get("srcTyp");			//ソースタイプを取得（0=データ項目 , 1=固定値）

			if ("boolean".equals(columnType)) {

				Boolean bool = null;
				if (value != null) {

					//BigDecimal
					if (value instanceof BigDecimal) {
						// A BigDecimal is true only when its text is exactly 1, so 1.0 or 2 give
						// false; other values go through Boolean.valueOf, which is true only for
						// the text true in any letter case.
						if ("1".equals(value.toString())) {
							bool = true;
						}else{
							bool = false;
						}
					}else{
						bool = Boolean.valueOf(value.toString());
					}

				}

				// A null value stores null, replacing whatever the record held.
				dataRecord.put(columnName, bool);

			}else
			if ("date".equals(columnType)) {

				Date date = null;

				// A BigDecimal is read as a serial number; a String is tried as a serial first
				// and, on failure, parsed with DateUtil.parseStrDate; any other type, including a
				// Date, stores null.
				if (value != null) {
					//シリアル[BigDecimal]
					if (value instanceof BigDecimal) {
						date = SerialUtil.serialToDate(new BigDecimal(value.toString()));
					}else
					if (value instanceof String) {
						try {
							date = SerialUtil.serialToDate(new BigDecimal(value.toString()));
						} catch (Exception e) {
							date = DateUtil.parseStrDate(value.toString());
						}

					}
				}

				dataRecord.put(columnName, date);

			}else
			if ("time".equals(columnType)) {

				Date date = null;

				// Same pattern for times, using serialToTime and then parseStrTime.
				if (value != null) {
					//シリアル[BigDecimal]
					if (value instanceof BigDecimal) {
						date = SerialUtil.serialToTime(new BigDecimal(value.toString()));
					}else
					if (value instanceof String) {
						try {
							date = SerialUtil.serialToTime(new BigDecimal(value.toString()));
						} catch (Exception e) {
							date = DateUtil.parseStrTime(value.toString());
						}

					}
				}

				dataRecord.put(columnName, date);

			}else
			if ("timestamp".equals(columnType)) {

				Date date = null;

				// Same pattern for timestamps, using serialToDateTime and then parseStrDateTime.
				if (value != null) {
					//シリアル[BigDecimal]
					if (value instanceof BigDecimal) {
						date = SerialUtil.serialToDateTime(new BigDecimal(value.toString()));
					}else
					if (value instanceof String) {
						try {
							date = SerialUtil.serialToDateTime(new BigDecimal(value.toString()));
						} catch (Exception e) {
							date = DateUtil.parseStrDateTime(value.toString());
						}

					}
				}

				dataRecord.put(columnName, date);
			}

		}

	}


	/**
	 * value is the key used in typ settings and in DataBaseColumn.fieldDataType; text is a label;
	 * deviceType is empty only for TYPE_NONE.
	 */
	public enum EnumForwardDataType{

		TYPE_NUMBER("num","数字","num"),
		TYPE_STRING("str","文字列","str"),
		TYPE_DATE("date","日付","date"),
		TYPE_TIME("time","時刻","time"),
		TYPE_TIMESTAMP("timestamp","タイムスタンプ","timestamp"),
		TYPE_NONE("none","判別不可",""),
		;

	    private String value = null;
	    private String text = null;
	    private String deviceType = null;

	    EnumForwardDataType(String value, String text, String deviceType) {
	        this.value = value;
	        this.text = text;
	        this.deviceType = deviceType;
	    }

	    public String getValue(){
	        return value;
	    }

	    public String getText(){
	        return text;
	    }

	    public String getDeviceType() {
	        return deviceType;
	    }

	    /**
	     * Lists the types with TYPE_STRING first and TYPE_NONE last, an order that differs from
	     * the declaration order.
	     */
	    public static EnumForwardDataType[] getList() {
	        ArrayList<EnumForwardDataType> list = new ArrayList<EnumForwardDataType>();
	        list.add(EnumForwardDataType.TYPE_STRING);
	        list.add(EnumForwardDataType.TYPE_NUMBER);
	        list.add(EnumForwardDataType.TYPE_DATE);
	        list.add(EnumForwardDataType.TYPE_TIME);
	        list.add(EnumForwardDataType.TYPE_TIMESTAMP);
	        list.add(EnumForwardDataType.TYPE_NONE);
	        return list.toArray(new EnumForwardDataType[0]);
	    }


	    /**
	     * Matches key against each value exactly; null, a different letter case such as NUM, or
	     * any other text returns TYPE_NONE.
	     */
	    public static EnumForwardDataType getEnum(String key){
	        if(EnumForwardDataType.TYPE_STRING.value.equals(key)){
	            return EnumForwardDataType.TYPE_STRING;
	        }
	        if(EnumForwardDataType.TYPE_NUMBER.value.equals(key)){
	            return EnumForwardDataType.TYPE_NUMBER;
	        }
	        if(EnumForwardDataType.TYPE_DATE.value.equals(key)){
	            return EnumForwardDataType.TYPE_DATE;
	        }
	        if(EnumForwardDataType.TYPE_TIME.value.equals(key)){
	            return EnumForwardDataType.TYPE_TIME;
	        }
	        if(EnumForwardDataType.TYPE_TIMESTAMP.value.equals(key)){
	            return EnumForwardDataType.TYPE_TIMESTAMP;
	        }
	        return EnumForwardDataType.TYPE_NONE;
	    }
	}



}
