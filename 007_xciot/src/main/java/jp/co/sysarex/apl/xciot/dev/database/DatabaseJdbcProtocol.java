/*
 * Reads rows from a database over JDBC for each configured item and turns them into records for
 * the store. reload keeps the device config, and connect, getConnectRetryTm, getCycleTm and
 * readComplete read it, so reload must come before them. connect opens one connection with
 * auto-commit off. read runs each item's SQL on that connection, checks column types against
 * typeMap, converts date and time values to serial numbers and enforces row and size limits, then
 * commits or rolls back. readComplete can save the last row as parameters for the next read, and
 * getBlockWriteObject and getWriteObject turn a result into delete and insert records.
 */
package jp.co.sysarex.apl.xciot.dev.database;

import com.carrotsearch.sizeof.RamUsageEstimator;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCStringUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.database.dao.SQLStringBuffer;
import jp.co.sysarex.database.dao.StatementParameters;
import jp.co.sysarex.database.dao.StatementParser;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueDeleteRecord;
import jp.co.sysarex.process.ValueDeleteStore;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.xc.webfw.util.SerialUtil;

/**
 * JDBC接続ドライバによりDabaseからデータを取得するプロトコル<br />
 *
 */
public class DatabaseJdbcProtocol extends AbstractProtocol
{
	/** 改行コード正規表現 **/
	private static final String LINE_SEPARATOR_PATTERN="\r\n|[\n\r\u2028\u2029\u0085]";

	/** 最大取得データ件数 **/
	private static int DATA_LIMIT_NUM = 10000;

	/**
	 * 項目設定の実行SQLを取得する。<br />
	 */
	public String getDevice(DeviceValueConfig vConfig)
	{
		// Returns the item's raw jdbcSql setting, the same text read later splits and parses.
		String jdbcSql = (String)vConfig.getConfig("jdbcSql");
		return jdbcSql;
	}
    /**
     * 機器設定の接続URLを取得する。<br />
     */
	public String getUrl(DeviceConfig deviceConfig)
    {
        // Returns the same jdbcConnectUrl setting that connect passes to DriverManager.
        String hostName = deviceConfig.getStrConfig("jdbcConnectUrl");
        return hostName;
    }

	/**
	 * この機器に対して、接続後にいったん切断してから再接続するまでの再試行時間を取得する。
	 * 接続に失敗した場合、機器には問題があり当面は接続ができない想定とし、いったん切断してから
	 * 再接続するための間隔を設ける。
	 * @return 接続失敗時の再試行時間[ms]
	 */
	public int getConnectRetryTm()
	{
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		// A missing or smaller value is raised to 10000 ms: a configured 3000 becomes 10000, while
		// 15000 is kept.
		if( connectRetryTime == null || connectRetryTime < 10000 ){
			connectRetryTime = 10000;
		}
		return connectRetryTime;
	}

	/**
	 * 各アイテム共通のデータ収集間隔待ち時間を取得する。<br />
	 * @return アイテム別のデータ収集間隔時間[ms]
	 */
	public int getCycleTm()
	{
        // Starts at 1000 ms and keeps the minimum of half of each item's cycle time. Items of 3000
        // and 600 ms give min(1000, 1500, 300) = 300; with no items the result stays 1000.
        int cycleTm = 1000;
        for( String key : deviceConfig.getDeviceValueMap().keySet() ) {
            DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig( key );
            int tm = vConfig.getCycleTime();
            cycleTm = Math.min( cycleTm, tm/2 );
        }
        // Floor of 200 ms: an item cycle of 100 gives 50, which is raised to 200.
        if( cycleTm <= 200 ) cycleTm = 200;
		return cycleTm;
	}


	/**
	 * Only reload sets this field; the methods that dereference it fail if reload has not run.
	 */
	private DeviceConfig deviceConfig = null;

	/**
	 * Null before connect, after close and after a failed connect; read uses it without checking
	 * for null.
	 */
	private Connection connection = null;

	/**
	 * デバイス設定を読み込む。<br />
	 */
	public void reload(DeviceConfig deviceConfig) throws ProtocolException
	{
		this.deviceConfig = deviceConfig;
	}

	/**
	 * JDBCドライバのConnectionインスタンスを作成する
	 */
	public void connect() throws ProtocolException
	{
		String jdbcDriver = deviceConfig.getStrConfig("jdbcDriver");
		String jdbcConnectUrl = deviceConfig.getStrConfig("jdbcConnectUrl");
		String jdbcUserCd = deviceConfig.getStrConfig("jdbcUserCd");
		String jdbcPssword = deviceConfig.getStrConfig("jdbcPssword");
		try {
			// Loads the driver class by name. A ClassNotFoundException falls to the generic catch
			// and becomes EJDBC-002, while SQL errors become EJDBC-001.
			Class.forName(jdbcDriver);
			// A missing or empty user code selects the URL-only overload, and the password is then
			// ignored.
			if( jdbcUserCd == null || jdbcUserCd.length() == 0 ){
				connection = DriverManager.getConnection(jdbcConnectUrl);
			}
			else{
				connection = DriverManager.getConnection(jdbcConnectUrl, jdbcUserCd, jdbcPssword);
			}
			// With auto-commit off, statements run inside a transaction that read ends by commit
			// on success and by rollback on failure.
			connection.setAutoCommit(false);
		} catch( SQLException ex ){
		    // Cleared so that isConnect reports false after a failed attempt.
		    connection = null;
			throw new ProtocolFatalException("EJDBC-001", "接続できません。[" + ex.getSQLState() + "](" + jdbcConnectUrl + "):" + ex.getMessage());
		} catch( Exception ex ){
		    connection = null;
			throw new ProtocolFatalException("EJDBC-002", "JDBCドライバ異常。(" + jdbcDriver + "):"+ ex.getMessage());
		}
	}

	/**
	 * 接続情報を破棄する。<br />
	 */
	public void close() throws ProtocolException
	{
		// Errors from closing are swallowed, and the field is nulled either way.
		if( connection != null ) try{
			connection.close();
		} catch( Throwable ex ) { }
		connection = null;
	}

	/**
	 * 接続状態を判定する
	 */
	public boolean isConnect() throws ProtocolException
	{
		if( connection == null ) return false;

		// Only a connection confirmed closed gives false; if isClosed itself throws, the
		// connection is still treated as connected.
		try {
			if( !connection.isClosed() ) return true;
		} catch (SQLException ex) {
			return true;
		}

		return false;
	}

	/**
	 * 機器よりデータを読み込んで結果を返す。<br />
	 * @param vConfig 読み込み対象項目の設定情報
	 * @return データを取得できた場合、読み込んだデータ<br />
	 *         null 取得できなかった場合
	 * @throws ProtocolException 読込に失敗した場合にスローする。
	 */
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException
	{
    	// このデバイスのこのプロトコルの値の読み込み実行
		Object result = null;

		PreparedStatement preStmt = null;
		ResultSet rs = null;

        try{
        	String useCarryOver = vConfig.getStrConfig("useCarryOver");
        	String jdbcSql = vConfig.getStrConfig("jdbcSql");

        	// タイムアウト時間指定を取得
        	Integer timeout = vConfig.getIntConfig("jdbcSqlTimeout");
        	// Milliseconds, defaulting to 1000; converted to whole seconds for setQueryTimeout
        	// below, so 2500 becomes 2.
        	if( timeout == null ) timeout = 1000;

        	// SQLの改行コードを普通の改行に変換
        	SQLStringBuffer sql = new SQLStringBuffer();
        	StatementParameters stmtParams = new StatementParameters();
        	// Splits on any line-break form and re-terminates every line with CRLF. Lines starting
        	// with an asterisk lose it and go through addIf; all others go through add.
        	String[] lines = jdbcSql.split( LINE_SEPARATOR_PATTERN );
			for( int i = 0; i < lines.length; ++ i ){
				String line = lines[i] + "\r\n";
				if( line.indexOf("*") == 0 ){
					line = line.substring(1);
					sql.addIf(line);
				}
				else{
					sql.add(line);
				}
			}

			// Built now so the no-parameter branch can inspect getStatementMaps; rebuilt after
			// parameters are filled in.
			StatementParser parser = new StatementParser(sql, stmtParams);

        	// 前回結果の引継ぎ、または画面からのパラメータ指定がある場合、SQLパラメータに設定
        	Map<String,Object> paramRecord = null;
        	// A carry-over setting of "1" takes priority over sqlParams from the caller;
        	// prevResultJson is the last row saved by readComplete.
        	if( "1".equals(useCarryOver) ){
        		Object prevResultJson = vConfig.getValue("prevResultJson");
        		if( prevResultJson != null && prevResultJson instanceof Map ){
        			paramRecord = (Map<String, Object>)prevResultJson;
        		}
        	}
        	else if( params != null ) {
    			Object sqlParams = params.get("sqlParams");
    			if( sqlParams != null && sqlParams instanceof Map ) {
    				paramRecord = (Map<String, Object>)sqlParams;
    			}
    		}
			if( paramRecord != null ) {
    			// Keys are upper-cased. Numbers pass through their toString into a BigDecimal,
    			// strings are set as is, and other value types such as null or Boolean are
    			// skipped.
    			for( String key : paramRecord.keySet() ) {
    				Object value = paramRecord.get(key);
    				if( value instanceof Number ) {
    					Number num = (Number) value;
						BigDecimal b = new BigDecimal(num.toString());
						stmtParams.setBigDecimal(key.toUpperCase(), b);
    				}
    				else if( value instanceof String ) {
    					String str = (String)value;
						stmtParams.setString(key.toUpperCase(), str);
    				}
    			}
    			parser = new StatementParser(sql, stmtParams);
        	}
        	else{
				// 値の指定がないパラメータをNULLに設定する。
				StatementParser.StatementMap[] stmtMaps = parser.getStatementMaps();
				if( stmtMaps != null && stmtMaps.length != 0 ){
					// Without a parameter record, every name returned by getParam is bound to NULL
					// so each placeholder receives a value.
					String[] names = sql.getParam(stmtParams);
					for(String name : names ){
						stmtParams.setNull(name);
					}
				}
        	}

        	String parseSql = parser.getSql();

			// SQLの実行準備
			preStmt = connection.prepareStatement(parseSql);
			preStmt.setQueryTimeout( timeout/1000 );
			parser.setParameters(preStmt, stmtParams);

			// SQLを実行して各項目の設定を記録
			rs = preStmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			ColumnsMap fields = new ColumnsMap();
			for( int i = 1; i <= rsmd.getColumnCount(); ++ i ){
				LinkedHashMap<String,Object> map = new LinkedHashMap<String, Object>();

				String fieldType = null;
				try{
					// 項目の型は想定型かチェック
					String cn = rsmd.getColumnLabel(i);
					int colType = rsmd.getColumnType(i);
					fieldType = typeMap.get(colType);
					// BIT columns whose database type name is "bool" are typed as boolean instead
					// of num.
					if( colType == Types.BIT
						&& "bool".equals(rsmd.getColumnTypeName(i))
					){
						fieldType = typeMap.get(Types.BOOLEAN);
					}

					// Column types mapped to "" (for example BLOB) or absent from typeMap raise
					// EJDBC-201 before any row is read.
					if( fieldType == null || fieldType.length() == 0 ){
						throw new ProtocolWarnException("EJDBC-201", "SQL結果の項目[" + cn + "]の形式がサポートされていません。文字型か数値型にキャストを行ってください。");
					}
				}
				catch( Exception ex ){
					throw ex;
				}

				fields.put(rsmd.getColumnLabel(i), fieldType);
			}

			// 保存条件チェック(テスト実行の場合でない場合)
			if( params == null || !(params.get("isTest") instanceof Boolean) || !(Boolean)params.get("isTest") ) {
				String databaseType = vConfig.getStrConfig("databaseType");
				String databaseKeyColumn = vConfig.getStrConfig("databaseKeyColumn");

				// With databaseType "1", every comma-separated key in databaseKeyColumn must be a
				// result column label, because getWriteObject builds record keys from these
				// columns.
				if( "1".equals(databaseType) && databaseKeyColumn != null ){
					String[] keyList = databaseKeyColumn.split(",");
					for( String key : keyList ){
						if( !fields.columnMap.containsKey(key) ){
							throw new ProtocolWarnException(
									"EJDBC-201",
									"データ保存のキー項目[" + key + "]が取得結果の項目に存在しません。実行内容が正しいか確認を行ってください。");
						}
					}
				}
			}

			ArrayList<Object> arrays = new ArrayList<Object>();
			while (rs.next()) {
				LinkedHashMap<String,Object> recordMap = new LinkedHashMap<String, Object>();
				for( int i = 1; i <= rsmd.getColumnCount(); ++ i ){
					String fieldName = rsmd.getColumnLabel(i);
					int colType = rsmd.getColumnType(i);

					// Values are fetched by label. Date becomes a long serial, Timestamp and Time
					// become double serials via SerialUtil, and strings pass through
					// convertString.
					Object value = rs.getObject(fieldName);
					if(value instanceof java.sql.Date) {
						BigDecimal big = SerialUtil.dateToSerial((java.sql.Date)value);
						value = big.longValue();
					}
					else if( value instanceof java.sql.Timestamp ){
						BigDecimal big = SerialUtil.dateTimeMillisToSerial((java.sql.Timestamp)value);
						value = big.doubleValue();
					}
					else if( value instanceof java.sql.Time ) {
						BigDecimal big = SerialUtil.timeMillisToSerial((java.sql.Time)value);
						value = big.doubleValue();
					}
					else if( value instanceof String ){
						value = XCStringUtils.convertString((String)value);
					}

					LinkedHashMap<String,Object> map = (LinkedHashMap<String, Object>)fields.columnMap.get(fieldName);
					// For num columns the value is parsed as a BigDecimal only as a check (Boolean
					// as "1" or "0"); the stored value stays as fetched. If parsing fails, the
					// column's string is read as a JDBC timestamp and stored as a double serial.
					// If that also fails, the outer catch reports EJDBC-201.
					if( "num".equals(map.get("fieldType")) ){
						// 数値型項目の場合に不正な入力形式の場合、日付時刻の文字列かチェック
						Object objval = value;
						try{
							BigDecimal num = null;
							if( objval != null ){
								if( objval instanceof Boolean ) {
									if( (Boolean)objval ) objval = "1";
									else objval = "0";
								}
								num = new BigDecimal(objval.toString());
							}
						}
						catch( Exception ex ){
							String strval = rs.getString(fieldName);
							BigDecimal big = SerialUtil.dateTimeMillisToSerial(Timestamp.valueOf(strval));
							value = big.doubleValue();
						}
					}

					recordMap.put(fieldName, value);
				}
				arrays.add(recordMap);

				// 取得データ件数が多い場合エラーとする
				if( arrays.size() > DATA_LIMIT_NUM ){
					throw new ProtocolWarnException( 
								"EJDBC-210",
								"取得可能なデータ件数の上限[1万件]を超えました。limit等でデータ件数に制限をかけてください。("
								+ vConfig.getValueName() + ")");
				}
			}

			// Combines the column type map and the row list into the single returned result.
			result = resultMap(fields, arrays);

			// 取得データ容量が多い場合エラーとする
			long memorySize = RamUsageEstimator.sizeOf(result);
			// 33554432 bytes = 32 × 1024 × 1024, as estimated by RamUsageEstimator for the whole
			// result.
			if( memorySize > 33554432L ){
				throw new ProtocolWarnException( 
							"EJDBC-210",
							"一度の実行で取得可能なデータ容量の上限[32MB]を超えました。limit等でデータ件数に制限をかけてください。("
							+ vConfig.getValueName() + ")");
			}
			// Commit only after every check has passed; each failure path rolls back instead.
			connection.commit();
		} catch( ProtocolException ex ){
			try {
				connection.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			result = null;
			throw ex;
		} catch( Exception ex ){
			try {
				connection.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			result = null;
			throw new ProtocolWarnException("EJDBC-201", "データが取得できません。("+ vConfig.getValueName() + "):"+ ex.getMessage());
		} finally {
			// Closes the result set and then the statement on every path, printing rather than
			// throwing any close error.
			if( rs != null ) try { rs.close(); } catch ( Exception ex ){ ex.printStackTrace(); }
			if( preStmt != null ) try { preStmt.close(); } catch ( Exception ex ){ ex.printStackTrace(); }
		}

		return result;
	}

	/**
	 * データ収集後のデータ項目種別（データの種類）を取得する。<br />
	 */
	public EnumDataType getDataType( DeviceValueConfig vConfig, ProtocolReadParams params ) throws Exception{
		// Results from this protocol are always record type, whatever the item.
		return EnumDataType.TYPE_RECORD;
	}
	/**
	 * 機器よりデータを読み込んで結果を返した後に実行する処理<br />
	 * @param vConfig 読み込み対象項目の設定情報
	 */
	public void readComplete(DeviceValueConfig vConfig, ProtocolReadParams params, Object result) throws ProtocolException {
		String useCarryOver = vConfig.getStrConfig("useCarryOver");

		// Runs only for items with carry-over "1" and a LinkedHashMap result. A missing or empty
		// records list leaves the saved parameters unchanged.
		if( "1".equals(useCarryOver) && result instanceof LinkedHashMap ) {
			LinkedHashMap<String,Object> map = (LinkedHashMap<String,Object>)result;
			List<Map<String,Object>> list = (List<Map<String,Object>>)map.get("records");

			if( list == null || list.size() == 0 ){
				// 何もしない
				return;
			}

			Object lastObject = list.get(list.size() - 1);
			if( lastObject instanceof Map ){
				@SuppressWarnings("unchecked")
				Map<String,Object> record = (Map<String,Object>)lastObject;

				// 最終レコードを項目設定に設定
				try {
					DeviceManager devMng = DeviceManager.getInstance();
					// Updates the in-memory item first. Under an exclusive lock on the config file
					// path plus ".lock", it then re-reads the device config, sets the row on the
					// matching item and writes the file back. Any failure is swallowed, and the
					// in-memory value stays set.
					vConfig.setValue("prevResultJson", record);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					String configUCd = deviceConfig.getConfigUCd();
					File configFile = devMng.getConfigFile(configUCd);

					lockMng.exclusiveLock(
							configFile.getAbsolutePath()+".lock",
							true,
							0,
							() -> {
								DeviceConfig devCnf = devMng.readDeviceConfig(deviceConfig.getConfigUCd());
								DeviceValueConfig vCfg = devCnf.getDeviceValueConfig(vConfig.getValueUCd());
								vCfg.setValue("prevResultJson", record);
								devMng.writeDeviceConfig(devCnf);
								return devCnf;
							});
				} catch (Exception ex) {
				}
			}
		}
	}


	/**
	 * プロトコルコマンドを各プロトコルで独自処理を実行する。<br />
	 */
	@Override
	public void executeCommand( ProtocolCommand command ) throws Exception {
		Object result = null;
		// Only the "test" command runs a read; any other command stores a null result.
		if( "test".equals(command.getCommand()) ){
			DeviceValueConfig vConfig = (DeviceValueConfig)command.getParamValue();
			result = read(vConfig, command.getParams());
		}
		command.setResult(result);
	}

	@Override
	public HashMap<String, String> getDataTypeMap() {
		// Extends the base map with display labels for the boolean, date, time and timestamp types
		// produced by typeMap.
		HashMap<String, String> dataTypeMap = super.getDataTypeMap();
		dataTypeMap.put("boolean", "真偽");
		dataTypeMap.put("date", "日付");
		dataTypeMap.put("time", "時刻");
		dataTypeMap.put("timestamp", "タイムスタンプ");

		return dataTypeMap;
	}

	@Override
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig, XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {
		// Indexes idx02 on "t", the millisecond timestamp that the write methods put on each
		// record.
		config.setIndexFieldName("idx02", "t");
        return config;
	}

	@Override
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result) throws Exception {
		String databaseType = (String)vConfig.getStrConfig("databaseType");

		ArrayList<ValueBaseRecord> array =new ArrayList<ValueBaseRecord>();

		if( "1".equals(databaseType) ) {
			String databaseSyncType = (String)vConfig.getStrConfig("databaseSyncType");
			if( "1".equals(databaseSyncType) ) {
				// 全レコード削除 ValueDeleteStore
				ValueDeleteStore deleteStore = new ValueDeleteStore();
				// Priority 0 for the store-wide delete that precedes the row writes.
				deleteStore.setPriority(0);
				array.add( deleteStore );
			}
		}
		else if( "0".equals(databaseType) ) {
			// 履歴保存
			Long databaseMaxRecord = (Long)vConfig.getLongConfig("databaseMaxRecord");
			// For history storage with a positive maximum, one ValueDeleteRecord on "t" carries
			// the limit, stamped with the current time and given Integer.MAX_VALUE priority. Every
			// other combination returns an empty array.
			if( databaseMaxRecord != null && databaseMaxRecord > 0 ) {
				long timestamp = System.currentTimeMillis();
				ValueBaseRecord resultRecord = new ValueDeleteRecord("t", databaseMaxRecord.longValue());
				resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp) );
				resultRecord.setPriority( Integer.MAX_VALUE);
				return new ValueBaseRecord[] { resultRecord };
			}
		}

		return array.toArray( new ValueBaseRecord[] {});
	}
	@Override
	public ValueBaseRecord[] getWriteObject(
										DeviceValueConfig vConfig,
										Object result,
										ProtocolReadParams params
										) throws Exception {

		// The result is unpacked before the databaseType check, so a result that cannot be
		// unpacked fails even for type "2".
		ArrayList<LinkedHashMap<String,Object>> resultArray = (ArrayList<LinkedHashMap<String,Object>>)getResultRecords(result);

		String databaseType = (String)vConfig.getStrConfig("databaseType");
		String databaseKeyColumn = (String)vConfig.getStrConfig("databaseKeyColumn");
		String databaseSyncType = (String)vConfig.getStrConfig("databaseSyncType");
		String deleteColumn = (String)vConfig.getStrConfig("deleteColumn");
		String deleteExpr = (String)vConfig.getStrConfig("deleteExpr");
		String deleteValue = (String)vConfig.getStrConfig("deleteValue");

		// Type "2" produces no write records at all.
		if( "2".equals(databaseType) ) return null;

		ArrayList<ValueBaseRecord> array =new ArrayList<ValueBaseRecord>();

		for( LinkedHashMap<String,Object> record : resultArray ){
			Object[] keys = null;
			// Type "1" keys a row by its databaseKeyColumn values in the listed order, with a
			// missing column giving null. Type "0" uses a random UUID so each row becomes a new
			// history entry. Other types leave keys null.
			if( "1".equals(databaseType) ) {
				// キー項目のデータ値を取得
				String[] keyList = databaseKeyColumn.split(",");
				ArrayList<Object> keyValueArray = new ArrayList<Object>();
				for( String key : keyList ){
					keyValueArray.add( record.get(key) );
				}
				keys = keyValueArray.toArray( new Object[0] );
			}
			else if( "0".equals(databaseType) ) {
				keys = new Object[] { UUID.randomUUID().toString() };
			}

			boolean isDelete = false;
			// Sync type "2" marks a row for deletion by comparing deleteColumn with deleteValue,
			// where deleteExpr "0" means equal and "1" means not equal. Numbers use compareTo, so
			// with deleteValue "5" a value of 5.00 matches. Strings must be exactly equal. A null
			// or other value type is never deleted.
			if( "2".equals(databaseSyncType) ) {
				// 削除区分が有効な場合
				Object v = record.get(deleteColumn);
				if( v instanceof Number ){
					Number num = (Number) v;
					BigDecimal b1 = new BigDecimal(num.toString());
					BigDecimal b2 = new BigDecimal(deleteValue);
					if( "0".equals(deleteExpr) && b2.compareTo(b1) == 0 ) isDelete = true;
					if( "1".equals(deleteExpr) && b2.compareTo(b1) != 0 ) isDelete = true;
				}
				else if( v instanceof String ){
					String s1 = (String)v;
					String s2 = deleteValue;
					if( "0".equals(deleteExpr) && s2 != null && s2.equals(s1) ) isDelete = true;
					if( "1".equals(deleteExpr) && s2 != null && !s2.equals(s1) ) isDelete = true;
				}
			}

			if( isDelete ){
				// データ削除
				ValueDeleteRecord value = new ValueDeleteRecord(keys, record);
				array.add( value );
			}
			else{
				// データ登録レコード追加
				ValueInsertRecord value = new ValueInsertRecord(keys, record);
				// Only inserted records get the current time in "t"; delete records carry no
				// timestamp.
				value.setKeyValue("t", BigDecimal.valueOf(System.currentTimeMillis()) );
				array.add( value );
			}
		}

		return array.toArray( new ValueBaseRecord[] {});
	}
	/** 各種フィールドタイプマップ **/
	private static HashMap<Integer,String> typeMap = new HashMap<Integer,String>();
	static {
		typeMap.put(Types.BIGINT,	"num");
		typeMap.put(Types.TINYINT,	"num");
		typeMap.put(Types.INTEGER,	"num");
		typeMap.put(Types.SMALLINT,	"num");
		typeMap.put(Types.ROWID,	"num");
		typeMap.put(Types.FLOAT,	"num");
		typeMap.put(Types.REAL,		"num");
		typeMap.put(Types.DOUBLE,	"num");
		typeMap.put(Types.DECIMAL,	"num");
		typeMap.put(Types.NUMERIC,	"num");

		typeMap.put(Types.CHAR,		"str");
		typeMap.put(Types.VARCHAR,	"str");
		typeMap.put(Types.LONGVARCHAR,"str");

		typeMap.put(Types.DATE,		"date");
		typeMap.put(Types.TIME,		"time");
		typeMap.put(Types.TIMESTAMP_WITH_TIMEZONE,"timestamp");
		typeMap.put(Types.TIMESTAMP,"timestamp");
		typeMap.put(Types.TIME_WITH_TIMEZONE,"timestamp");

		typeMap.put(Types.OTHER,	"");
		typeMap.put(Types.BINARY,	"");
		typeMap.put(Types.VARBINARY,"");
		typeMap.put(Types.LONGVARBINARY,"");
		typeMap.put(Types.NULL,		"");
		typeMap.put(Types.ARRAY,		"");
		typeMap.put(Types.BLOB,		"");
		typeMap.put(Types.CLOB,		"");
		typeMap.put(Types.DATALINK,		"");
		typeMap.put(Types.DISTINCT,		"");
		typeMap.put(Types.JAVA_OBJECT,		"");
		typeMap.put(Types.NCHAR,	"str");
		typeMap.put(Types.NCLOB,	"");
		typeMap.put(Types.NVARCHAR,	"str");
		typeMap.put(Types.LONGNVARCHAR,	"str");
		typeMap.put(Types.NULL,		"");
		typeMap.put(Types.OTHER,		"");
		typeMap.put(Types.REF,		"");
		typeMap.put(Types.REF_CURSOR,	"");
		typeMap.put(Types.SQLXML,	"");
		typeMap.put(Types.STRUCT,	"");

		// BIT is num by default; read overrides this to boolean when the type name is "bool".
		typeMap.put(Types.BIT,		"num");
		typeMap.put(Types.BOOLEAN,	"boolean");
	}


}
