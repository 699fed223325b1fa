/*
 * Reads values stored for devices through an SQL-like query over xcc(device, value) sources,
 * combines several sources with joins, filters, computed columns, grouping, aggregation and
 * ordering, and returns the rows to the device framework as records. executeXCCDataProcess parses
 * the data configuration JSON and registers the WHERE and JOIN expressions and each source table
 * in a TableFinder. It validates every column reference, then fetches each table with
 * executeXCCDeviceStoreProcess, which builds SQL and runs it through executeSql, joining and
 * filtering table by table. read calls it on each polling cycle. readComplete saves the last
 * record as carry-over values, which createCarryOverArguments feeds into formulas on the next run.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.expr.bnf.XCGBNFStatementParser;
import jp.co.sysarex.apl.expr.bnf.XCGBNFTokenParser;
import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGFunctionCacheParam;
import jp.co.sysarex.apl.expr.element.XCGStmtParam;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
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
import jp.co.sysarex.xc.webfw.util.DBGLog;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/**
 * Protocol driver registered under XCCDATA_PROTOCOL_CD. Instance state is only the device config,
 * a connect flag and per-value cycle times; all data processing is static and shares no instance
 * state.
 */
public class XccDataProtocol extends AbstractProtocol {
	
	// プロトコルコード
	public static final String XCCDATA_PROTOCOL_CD = "XCC_DATA";
	
	/**
	 * One WHERE condition from the root config, where wcn is a table.column name. type selects how
	 * test is read: "formula" and "compare" hold expression text, parsed into fml up front, while
	 * "string" and "number" hold a literal compared against wcn.
	 */
	private static class WhereInfo implements TableRelationExpressions, TableColumnRelationExpressions{
		String wcn;
		String test;
		String expr;
		String type;
		XCGElement fml;
		/**
		 * Lists the tables this condition touches, which TableFinder uses to decide after which
		 * table it can be evaluated. For formula, the tables come from the {table.column}
		 * references in test plus the table of wcn; compare uses only test; literal types use only
		 * wcn. Example: wcn "A.x" with test "{B.y}+1" and type formula gives A and B.
		 */
		@Override public String[] getTableRelations() {
			Set<String> tbns = new HashSet<>();
			if(type.equals("formula")){
				Arrays.stream(TableColumnUtil.exprTables(test)).forEach(tbns::add);
				String tbl = TableColumnUtil.substrTable(wcn);
				if(tbl != null) {
					tbns.add(tbl);
				}
			}else if(type.equals("compare")){
				Arrays.stream(TableColumnUtil.exprTables(test)).forEach(tbns::add);
			}else {
				String tbl = TableColumnUtil.substrTable(wcn);
				if(tbl != null) {
					tbns.add(tbl);
				}
			}
			
			return tbns.toArray(String[]::new);
		}
		/**
		 * Uses the same split by type as getTableRelations but returns full table.column names,
		 * which executeXCCDataProcess checks against the set of known columns and carry-over keys
		 * before anything runs.
		 */
		@Override public String[] getTableColumnRelations() {
			Set<String> tbns = new HashSet<>();
			if(type.equals("formula")){
				Arrays.stream(TableColumnUtil.exprTableColumns(test)).forEach(tbns::add);
				tbns.add(wcn);
			}else if(type.equals("compare")){
				Arrays.stream(TableColumnUtil.exprTableColumns(test)).forEach(tbns::add);
			}else {
				tbns.add(wcn);
			}
			return tbns.toArray(String[]::new);
		}
	}
	/**
	 * Orders source tables and assigns each join or where expression to the table after which all
	 * its referenced tables are present. Use has two phases: addTable and addExpression only
	 * before begin, then begin, then a hasNext/next loop with the getters. A call in the wrong
	 * phase throws RuntimeException.
	 */
	private static class TableFinder {
		List<TableInfo> tables = new ArrayList<>();
		List<TableRelationExpressions> expressions = new ArrayList<>();
		/**
		 * Built by begin; maps the dataConfigName of the table an expression is evaluated with to
		 * the expressions assigned to it.
		 */
		Map<String, List<TableRelationExpressions>> expressionsMap = null;
		TableInfo table = null;
		/**
		 * Index of the next table to hand out. After next it equals the number of tables handed
		 * out so far, which findCount returns.
		 */
		int idx = -1;
		
		boolean isBegin;
		
		private void addExpression(TableRelationExpressions expr) {
			if(isBegin) {
				throw new RuntimeException();
			}
			this.expressions.add(expr);
		}
		private void addTable(TableInfo table) {
			if(isBegin) {
				throw new RuntimeException();
			}
			this.tables.add(table);
		}
		private TableInfo[] getTableList() {
			return this.tables.toArray(i -> new TableInfo[i]);
		}
		private TableRelationExpressions[] getExpressions() {
			return this.expressions.toArray(i -> new TableRelationExpressions[i]);
		}
		private void begin() throws Exception {
			if(isBegin) {
				throw new RuntimeException();
			}
			// Puts base-mode tables first, then tables without createTime, then the rest by
			// ascending createTime. Example: base A, B with time 5, C with no time and D with time
			// 2 sort as A, C, D, B.
			Comparator<TableInfo> comp = (o1, o2) -> {
				Long t1 = o1.createTime;
				Long t2 = o2.createTime;
				if(o1.isBaseMode && o2.isBaseMode) return 0;
				if(o1.isBaseMode) return -1;
				if(o2.isBaseMode) return 1;
				if(t1 != null && t2 == null) return 1;
				if(t1 == null && t2 != null) return -1;
				if(t1 == null && t2 == null) return 0;
				return t1 < t2 ? -1 : t1.equals(t2) ? 0 : 1;
			};
			Collections.sort(tables, comp);
			
			
			// toUnmodifiableMap throws IllegalStateException on a duplicate key, so each
			// dataConfigName must be unique.
			Map<String, TableInfo> tableMap = tables.stream().collect(Collectors.toUnmodifiableMap(e -> {
				return e.dataConfigName;
			}, e -> {
				return e;
			}));
			
			// Each expression goes to the latest-sorted table among those it references, so it
			// runs only once all its tables have been joined. With order A, C, D, B, an expression
			// on A and B lands on B. Expressions that name no known table fall back to the first
			// table. orElse evaluates tables.get(0) eagerly, so at least one table is needed
			// whenever expressions exist.
			expressionsMap = expressions.stream().collect(Collectors.groupingBy(e -> {
				return Arrays.stream(e.getTableRelations())
					.map(tableMap::get)
					.filter(t -> t != null)
					.reduce(BinaryOperator.maxBy(comp))
					.orElse(tables.get(0))
					.dataConfigName;
			}));
			
			idx = 0;
			
			isBegin = true;
		}
		/**
		 * Advances to the next table in sorted order and makes it current for getCurrentTable and
		 * getCurrentExpressions.
		 */
		private void next() {
			if(!isBegin) {
				throw new RuntimeException();
			}
			if(!hasNext()) {
				throw new IndexOutOfBoundsException();
			}
			table = tables.get(idx);
			idx++;
		}
		private boolean hasNext() {
			if(!isBegin) {
				throw new RuntimeException();
			}
			if(idx < tables.size()) {
				return true;
			}
			return false;
		}
		private TableInfo getCurrentTable() {
			if(!isBegin) {
				throw new RuntimeException();
			}
			return table;
		}
		/**
		 * Returns an empty array for a table that no expression was assigned to.
		 */
		private TableRelationExpressions[] getCurrentExpressions() {
			if(!isBegin) {
				throw new RuntimeException();
			}
			return expressionsMap.containsKey(table.dataConfigName) ?
					expressionsMap.get(table.dataConfigName).toArray(TableRelationExpressions[]::new) : new TableRelationExpressions[0];
		}
		private boolean isJoinNeed() {
			if(!isBegin) {
				throw new RuntimeException();
			}
			if(tables.size() > 1) {
				return true;
			}
			return false;
		}
		/**
		 * Returns 1 right after the first next; executeXCCDataProcess uses this to seed the row
		 * list instead of joining.
		 */
		private int findCount() {
			if(!isBegin) {
				throw new RuntimeException();
			}
			return idx;
		}
		private int size() {
			if(!isBegin) {
				throw new RuntimeException();
			}
			return tables.size();
		}
	}
	private interface TableRelationExpressions {
		String[] getTableRelations();
	}
	private interface TableColumnRelationExpressions {
		String[] getTableColumnRelations();
	}
	/**
	 * Helpers for table.column names and for pulling {...} references out of formula text.
	 */
	static class TableColumnUtil {
		static String[] exprTableColumns(String expr) {
			return exprReplace(expr, UnaryOperator.identity());
		}
		/**
		 * Returns the part before the first dot, or null when there is no dot: "A.x" gives "A",
		 * and "x" gives null.
		 */
		static String substrTable(String tcn) {
			int idx = tcn.indexOf(".");
			return idx == -1 ? null : tcn.substring(0, idx);
		}
		
		/**
		 * Returns the part after the first dot, or the whole name when there is no dot: "A.x.y"
		 * gives "x.y".
		 */
		static String substrColumn(String tcn) {
			int idx = tcn.indexOf(".");
			return idx == -1 ? tcn : tcn.substring(idx + 1);
		}
		static String[] exprTables(String expr) {
			return exprReplace(expr, TableColumnUtil::substrTable);
		}
		/**
		 * Scans expr once and passes the text inside each {...} that lies outside quotes through
		 * operation. Null results are dropped and duplicates merge in the set. Quote characters
		 * toggle string mode only outside braces; inside braces, quotes and a nested '{' are
		 * copied as text, and the first '}' closes the reference. Example: "{A.x} + '{B.y}' +
		 * {C.z}" with substrTable gives A and C, because braces inside single quotes are ignored.
		 */
		static String[] exprReplace(String expr, UnaryOperator<String> operation) {
			boolean isDQMode = false;
			boolean isSQMode = false;
			boolean isEMode = false;
			
			StringBuilder sb = null;
			Set<String> envs = new HashSet<>();
			char ch;
			for(int i = 0; i < expr.length();i++){
				ch = expr.charAt(i);
				switch(ch) {
					case('\"'):{
						if(isSQMode || isEMode) {
							if(isEMode) {
								sb.append(ch);
							}
							break;
						}
						if(isDQMode) {
							isDQMode = false;
						}else {
							isDQMode = true;
						}
						break;
					}
					case('\''):{
						if(isDQMode || isEMode) {
							if(isEMode) {
								sb.append(ch);
							}
							break;
						}
						if(isSQMode) {
							isSQMode = false;
						}else {
							isSQMode = true;
						}
						break;
					}
					// Outside quotes a '{' starts a new reference buffer; inside a reference it is
					// kept as a literal character.
					case('{'):{
						if(isDQMode || isSQMode) {
							break;
						}
						if(isEMode) {
							sb.append(ch);
							break;
						}else {
							isEMode = true;
							sb = new StringBuilder();
						}
						break;
					}
					// A '}' outside a reference, including one inside quotes, is ignored.
					case('}'):{
						if(isEMode) {
							isEMode = false;
							String fullName = sb.toString();
							
							String tbln = operation.apply(fullName);
							if(tbln != null) {
								envs.add(tbln);
							}
							sb = null;
						}
						break;
					}
					default:{
						if(isEMode) {
							sb.append(ch);
						}
						break;
					}
				}
			}
			return envs.toArray(String[]::new);
		}
	}
	/**
	 * One output column from the root column config. cn is a table.column name, or the formula
	 * text when ctp is formula, in which case it is parsed into fml. name is the output key. aggr
	 * holds the aggregate function and stays null for plain and group columns.
	 */
	private static class SelectInfo implements TableColumnRelationExpressions{
		String cn;
		String name;
		String aggr;
		String priKey;
		String ctp;
		XCGElement fml;
		SelectInfo(String cn, String name, String priKey, String ctp,  String aggr){
			this.cn = cn;
			this.name = name;
			this.priKey = priKey;
			this.ctp = ctp;
			this.aggr = aggr;
		}
		SelectInfo(String cn, String name, String priKey, String ctp){
			this(cn, name, priKey, ctp, null);
		}
		/**
		 * For a formula column, returns every {...} reference in the formula; otherwise returns cn
		 * itself. executeXCCDataProcess uses this to verify that the referenced columns exist.
		 */
		@Override public String[] getTableColumnRelations() {
			Set<String> tbns = new HashSet<>();
			if(ctp.equals("formula")){
				Arrays.stream(TableColumnUtil.exprTableColumns(cn)).forEach(tbns::add);
			}else {
				tbns.add(cn);
			}
			return tbns.toArray(String[]::new);
		}
	}
	/**
	 * Sets how expProc treats a null operand. NULLS_FALSE makes every comparison with a single
	 * null false. NULLS_MAX treats null as larger than any value, and NULLS_MIN treats it as
	 * smaller. When both operands are null, the two ordered modes return true for every operator.
	 */
	static enum NullType{
		NULLS_FALSE,
		NULLS_MAX,
		NULLS_MIN;
	}
	/**
	 * A join condition comparing lwcn and rwcn, both table.column names, with the operator in
	 * expr. It depends on both tables, so TableFinder places it at whichever of them sorts later.
	 */
	private static class JoinOnInfo implements TableRelationExpressions, TableColumnRelationExpressions {
		String lwcn;
		String rwcn;
		String expr;
		@Override public String[] getTableRelations() {
			Set<String> tbns = new HashSet<>();
			String ltbl = TableColumnUtil.substrTable(lwcn);
			String rtbl = TableColumnUtil.substrTable(rwcn);
			if(ltbl != null) {
				tbns.add(ltbl);
			}
			if(rtbl != null) {
				tbns.add(rtbl);
			}
			return tbns.toArray(String[]::new);
		}
		@Override public String[] getTableColumnRelations() {
			return new String[] {
				lwcn,
				rwcn
			};
		}
	}
	/**
	 * Key extractor for Collectors.groupingBy. Trailing zeros are stripped so that 1.0, 1.00 and 1
	 * fall into one group. A null value becomes Optional.empty() because groupingBy rejects null
	 * keys; _groupRecursive maps it back to null.
	 */
	private static class GroupKeyGetter implements Function<Map<String, Object>, Object>{
		String key;
		private GroupKeyGetter(String key) {
			super();
			this.key = key;
		}
		@Override public Object apply(Map<String, Object> t) {
			Object value = t.get(key);
			if(value instanceof BigDecimal) {
				value = ((BigDecimal)value).stripTrailingZeros();
			}
			return value == null ? Optional.empty() : value;
		}
	}
/*----------- device interface ------------*/
	public static enum EnvVar {
		/**
		 * Names of carry-over variables that formulas can read. PREVIOUS_EXECUTE_TIME holds the
		 * time readComplete saved. PREVIOUS_VALUE is combined as name + "." + column for each
		 * column of the last record.
		 */
		PREVIOUS_EXECUTE_TIME("$前回実行時間"),
		PREVIOUS_VALUE("$前回値");
		
		String name;
		EnvVar(String name){
			this.name = name;
		}
		public String getName() {
			return this.name;
		}
	}
	/**
	 * デバイス設定インスタンスを取得。
	 */
	private DeviceConfig deviceConfig = null;
	/**
	 * 接続状態
	 */
	private boolean isConnect = false;
	/**
	 * Maps valueUCd to its cycle time. reload fills it and getNextCycleTm reads it.
	 */
	private HashMap<String, Integer> cycleTmMap = new HashMap<>();
	/*######################## 
	 * デバイスConfig管理プロトコルメソッド
	 */
	/**
	 * デバイス設定画面のデバイス表示内容を返す
	 * @param vConfig DeviceValueConfigインスタンス
	 * @return デバイス表示文字列
	 */
	@Override
	public String getDevice(DeviceValueConfig vConfig) {
		// Shows the first base-mode database entry as dataConfigName(deviceName), or only
		// dataConfigName if reading its device config fails. Returns null when no entry is in base
		// mode. Each value under databases is itself a JSON string and is parsed separately.
		String dataConvertJson = (String) vConfig.getConfig("dataConfigJson");

		Map<String, Object> map = JsonUtils.toMap(dataConvertJson);
		Map<String, Object> dbsmap = (Map<String, Object>) map.get("databases");
		for(String key : dbsmap.keySet()) {
			String dbmapJson = (String)dbsmap.get(key);
			Map<String, Object> dbmap = JsonUtils.toMap(dbmapJson);
				
			boolean isBaseMode = Boolean.TRUE.equals(dbmap.get("isBaseMode"));
			if(isBaseMode) {
				String dataConfigName = (String) dbmap.get("dataConfigName");
				String deviceUCd = (String) dbmap.get("selectDeviceUCd");
				
				DeviceManager devMng = DeviceManager.getInstance();
				try {
					DeviceConfig config = devMng.readDeviceConfig(deviceUCd);
					String deviceName = config.getConfigName();

					return new StringBuilder(String.valueOf(dataConfigName)).append("(").append(deviceName).append(")").toString();
				}catch(Exception e) {
					e.printStackTrace();
					return dataConfigName;
				}

			}
			
		}
		return null;
	}
	/**
	 * デバイス設定のURLを取得する
	 * @param deviceConfig デバイス設定インスタンス
	 * @return デバイスURL
	 */
	@Override
	public String getUrl(DeviceConfig deviceConfig) {
		String serverUrl = (String) deviceConfig.getConfig("serverUrl");
		return serverUrl;
	}
	@Override
	public int getConnectRetryTm() {
		// The retry interval is 10000 when connectRetryTm is not configured.
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		if (connectRetryTime == null) {
			connectRetryTime = 10000;
		}
		return connectRetryTime;
	}
	@Override
	public int getCycleTm() {
		// Polls at half the shortest value cycle, capped at 1000 and floored at 100. Example:
		// cycles 3000 and 500 give min(1000, 1500, 250) = 250. A single cycle of 150 gives 75,
		// which is raised to 100.
		int cycleTm = 1000;

		String[] keyArray = deviceConfig.getDeviceValueMap().keySet().toArray(new String[0]);
		for (String key : keyArray) {
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);

			int tm = vConfig.getCycleTime();

			cycleTm = Math.min(cycleTm, (tm / 2));
		}
		// 周期時間の下限は100ms
		if (cycleTm <= 100) {
			cycleTm = 100;
		}
		return cycleTm;
	}
	@Override
	public void reload(DeviceConfig deviceConfig) throws ProtocolException {
		// The config is stored first because getCycleTm and getConnectRetryTm read this field. put
		// overwrites an earlier cycle time for the same valueUCd.
		this.deviceConfig = deviceConfig;
		String[] keyArray = this.deviceConfig.getDeviceValueMap().keySet().toArray(new String[0]);
		for (String valueUCd : keyArray) {
			DeviceValueConfig vConfig = this.deviceConfig.getDeviceValueConfig(valueUCd);
			// ここでvConfigを利用してNext時間を設定する
			int cycleTm = vConfig.getCycleTime();
			
			this.cycleTmMap.put(valueUCd, cycleTm);
		}
	}

	/**
	 * 接続処理
	 * @throws ProtocolException 
	 */
	@Override
	public void connect() throws ProtocolException {
		// 接続状態とする。
		this.isConnect = true;
	}

	/**
	 * 切断処理
	 * @throws ProtocolException 
	 */
	@Override
	public void close() throws ProtocolException {
		this.isConnect = false;
	}

	/**
	 * 接続状態
	 * @throws ProtocolException 
	 */
	@Override
	public boolean isConnect() throws ProtocolException {
		return this.isConnect;
	}


	@Override
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException {
		// Runs the full data process on the configured dataConfigJson and wraps its records with a
		// column-type map via resultMap. With carry-over enabled, the prevResultJson map saved by
		// readComplete supplies the previous values. An ExecutionException becomes a fatal error
		// and any other failure a warning; both carry the value name.
		Object result = null;
		try {
			ArrayList<Object> array = new ArrayList<>();

				String dataConfigJson = (String)vConfig.getConfig("dataConfigJson");

				String useCarryOver = vConfig.getStrConfig("useCarryOver");
				Map<String, Object> prevLastRecord = null;
				
				boolean isUseCarryOver = "1".equals(useCarryOver);
				if(isUseCarryOver) {
					Object prevResultJson = vConfig.getValue("prevResultJson");
					if(prevResultJson != null && prevResultJson instanceof Map) {
						prevLastRecord = (Map<String, Object>)prevResultJson;
					}
				}
				// Sample overwrite and preview are off here, so live tables are read without the
				// preview row limits.
				Map<String, Object> dataConfigResult = executeXCCDataProcess(dataConfigJson, prevLastRecord, isUseCarryOver, false, false);
				
				List<Object> records = (List<Object>)dataConfigResult.get("records");
				
				array.addAll(records);
				
				Map<String, Map<String, Object>> columnMap = (Map<String, Map<String, Object>>)dataConfigResult.get("columnMap");
				// ColumnsMap receives each result column's type: "num", "str", or null when every
				// value in that column is null, as computed at the end of executeXCCDataProcess.
				ColumnsMap fields = new ColumnsMap();
				columnMap.forEach((k, v) -> {
					fields.put(k, (String) v.get("type"));
				});
				result = this.resultMap(fields, records);
		} catch (ProtocolException ex) {
			throw ex;
		} catch (Exception ex) {
			if (ex instanceof ExecutionException) {
				throw new ProtocolFatalException("XCC-E0200", "データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
			} else {
				throw new ProtocolWarnException("XCC-E0201", "データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
			}
		}
		return result;
	}

	@Override
	public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception {
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		if (dataConvertJson == null || dataConvertJson.length() == 0) {
			return EnumDataType.TYPE_RECORD;
		}
		return EnumDataType.TYPE_RECORD;
	}

	@Override
	public void readComplete(DeviceValueConfig vConfig, ProtocolReadParams params, Object result) throws ProtocolException {
		// With carry-over enabled and a non-empty result, saves the last record as carry-over
		// values, keyed PREVIOUS_VALUE name + "." + column, plus PREVIOUS_EXECUTE_TIME in epoch
		// milliseconds. It updates the in-memory value config and also rewrites the device config
		// file under an exclusive lock. The file is re-read inside the lock so concurrent changes
		// to other parts are kept.
		String useCarryOver = vConfig.getStrConfig("useCarryOver");
		
		if(!"1".equals(useCarryOver)) {
			return;
		}else if(!(result instanceof LinkedHashMap)) {
			return;
		}else {
			LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>)result;
			List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("records");
			if(list == null || list.size() == 0) {
				return;
			}
			Object lastObject = list.get(list.size()-1);
			if(!(lastObject instanceof Map)) {
				return;
			}else {
				@SuppressWarnings("unchecked")
				Map<String, Object> record = (Map<String, Object>)lastObject;
				try {
					DeviceManager devMng = DeviceManager.getInstance();
					long time = System.currentTimeMillis();
					
					LinkedHashMap<String, Object> m = new LinkedHashMap<>();
					for(String key : record.keySet()) {
						Object value = record.get(key);
						// Example: a record {temp: 20} yields the key PREVIOUS_VALUE name +
						// ".temp" with 20. This matches the keys createCarryOverArguments prepares
						// from the output column names.
						m.put(new StringBuilder(String.valueOf(EnvVar.PREVIOUS_VALUE.getName())).append(".").append(key).toString(), value);
					}
					m.put(EnvVar.PREVIOUS_EXECUTE_TIME.getName(), time);
					vConfig.setValue("prevResultJson", m);
					
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					String configUCd = deviceConfig.getConfigUCd();
					
					File configFile = devMng.getConfigFile(configUCd);
					// The lock path is the config file path plus ".lock". The lambda reads,
					// updates and writes the config only while the lock is held.
					lockMng.exclusiveLock(
					    new StringBuilder(String.valueOf(configFile.getAbsolutePath())).append(".lock").toString(), 
						true, 
						0,
						() -> {
							DeviceConfig devCnf = devMng.readDeviceConfig(deviceConfig.getConfigUCd());
							DeviceValueConfig vCfg = devCnf.getDeviceValueConfig(vConfig.getValueUCd());
							vCfg.setValue("prevResultJson", m);
							
							devMng.writeDeviceConfig(devCnf);
							return devCnf;
				        }
					);
				} catch (Exception e) {
					// error skip;
				}
			}
			
		}
	
	}

	@Override
	public void executeCommand(ProtocolCommand command) throws Exception {
		// The test and getId commands both run a normal read and return its result; any other
		// command gets a null result.
		Object result = null;
		if ("test".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig) command.getParamValue();
			result = this.read(vConfig, command.getParams());
		} else if ("getId".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig) command.getParamValue();
			result = this.read(vConfig, command.getParams());
		}

		command.setResult(result);
	}

	/*########################
	 * ドライバメソッド
	 */
	// 次回取得時間
	@Override
	public Integer getNextCycleTm(String valueUCd) {
		// Returns null for a valueUCd that reload has not seen.
		Integer v = this.cycleTmMap.get(valueUCd);
		return v;
	}
	@Override
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig, XCDataJsonStore.XCDataJsonStoreConfig config)
			throws Exception {
		// コンテントで利用するインデックスフィールドを追加
		config.setIndexFieldName("idx02", "t");
		return config;
	}
	@Override
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result)
			throws Exception {
		// With databaseSyncType "1", adds one ValueDeleteStore at priority 0; for any other sync
		// type the array is empty.
		ArrayList<ValueBaseRecord> array = new ArrayList<>();

		String databaseSyncType = vConfig.getStrConfig("databaseSyncType");
		
		if("1".equals(databaseSyncType)) {
			ValueDeleteStore deleteStore = new ValueDeleteStore();
			deleteStore.setPriority(0);
			array.add(deleteStore);
		}
		
		return array.toArray(new ValueBaseRecord[0]);
	}
	@Override
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object result, ProtocolReadParams params)
			throws Exception {
		// Converts each result record into a keyed insert or delete. Keys are the values of the
		// comma-separated databaseKeyColumn columns, in that order; a missing column gives a null
		// key part. Records are produced only when dataConvertJson is set and the result is the
		// LinkedHashMap built by resultMap. Any other non-null result throws.
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		String databaseSyncType = vConfig.getStrConfig("databaseSyncType");
		String deleteColumn = vConfig.getStrConfig("deleteColumn");
		String deleteExpr = vConfig.getStrConfig("deleteExpr");
		String deleteValue = vConfig.getStrConfig("deleteValue");
		
		ArrayList<ValueBaseRecord> array = new ArrayList<>();

		if(dataConvertJson != null && dataConvertJson.length() != 0){
			if (result instanceof LinkedHashMap) {
				@SuppressWarnings("unchecked") List<Map<String, Object>> list = (List<Map<String, Object>>) this.getResultRecords(result);
						
				String databaseKeyColumn = vConfig.getStrConfig("databaseKeyColumn");
				String[] keyColumns = databaseKeyColumn.split(",");

				for (Map<String, Object> record : list) {
					boolean isDelete = false;
					// Sync type 2 marks a record for deletion by comparing deleteColumn with
					// deleteValue: deleteExpr "0" deletes when they are equal, "1" when they
					// differ. Values that are neither Number nor String never delete.
					if("2".equals(databaseSyncType)) {
						Object v = record.get(deleteColumn);
						if(v instanceof java.lang.Number) {
							java.lang.Number num = (java.lang.Number)v;
							// Numbers compare through BigDecimal, so 5 and 5.0 match because
							// compareTo ignores scale. A deleteValue that is not numeric makes the
							// BigDecimal constructor throw.
							BigDecimal b1 = new BigDecimal(num.toString());
							BigDecimal b2 = new BigDecimal(deleteValue);
							if("0".equals(deleteExpr) && b2.compareTo(b1) == 0) {
								isDelete = true;
							}
							if("1".equals(deleteExpr) && b2.compareTo(b1) != 0) {
								isDelete = true;
							}
						}else if(v instanceof String) {
							String s1 = (String)v;
							String s2 = deleteValue;
							if("0".equals(deleteExpr) && s2 != null && s2.equals(s1)) {
								isDelete = true;
							}
							if("1".equals(deleteExpr) && s2 != null && !s2.equals(s1)) {
								isDelete = true;
							}
						}
					}
					
					Object[] keyValues = Arrays.stream(keyColumns).map(record::get).toArray();
					if(isDelete) {
						ValueDeleteRecord value = new ValueDeleteRecord(keyValues, record);
						array.add(value);
					}else {
						ValueInsertRecord val = new ValueInsertRecord(keyValues, record);
						// Each insert is stamped with key t set to the current epoch milliseconds,
						// the index field registered in getStoreConfigObject.
						val.setKeyValue("t", new BigDecimal(String.valueOf(System.currentTimeMillis())));
						array.add(val);
					}
				}
			} else {
				if (result != null) {
					throw new Exception(new StringBuilder(String.valueOf(result.getClass().getName()))
							.append("が予期せぬ形式です。").toString());
				}
			}
		}else {
			if(result != null) {
				throw new Exception("Unexpected error.");
			}
		}
		return array.toArray(new ValueBaseRecord[0]);
	}

	/**
	 * Parses the saved previous-record JSON. Null or empty means there are no previous values, so
	 * every carry-over key stays null.
	 */
	@SuppressWarnings("unchecked")
	public static CarryOverArguments createCarryOverArguments(List<Object> rootColumnConfig, String prevRecordJson, boolean isUseCarryOver) {
		Map<String, Object> prevRecord = null;
		if(prevRecordJson != null && !"".equals(prevRecordJson)) {
			prevRecord = (Map<String, Object>)JsonUtils.toMap(prevRecordJson);
		}
		return createCarryOverArguments(rootColumnConfig, prevRecord, isUseCarryOver);
	}
	/**
	 * Parses the column config JSON array. Null or empty passes a null list, which works only when
	 * isUseCarryOver is false because the list is then never read.
	 */
	public static CarryOverArguments createCarryOverArguments(String rootColumnConfigJson, String prevRecordJson, boolean isUseCarryOver) {
		ArrayList<Object> rootColumnConfig = null;
		if(rootColumnConfigJson != null && !"".equals(rootColumnConfigJson)) {
			rootColumnConfig = (ArrayList<Object>)JsonUtils.toArray(rootColumnConfigJson);
		}
		return createCarryOverArguments(rootColumnConfig, prevRecordJson, isUseCarryOver);
	}
	public static CarryOverArguments createCarryOverArguments(List<Object> rootColumnConfig, Map<String, Object> prevRecord, boolean isUseCarryOver) {
		// Column names come from the name field of each config entry.
		return createCarryOverArguments(rootColumnConfig, m -> (String)((Map<String, Object>)m).get("name"), prevRecord, isUseCarryOver);
	}
	/**
	 * Map of carry-over variable names to values, passed to formulas as data. The private
	 * constructor means only createCarryOverArguments builds one.
	 */
	static class CarryOverArguments extends HashMap<String, Object> {
		private CarryOverArguments(){}
	}
	/**
	 * Returns null when carry-over is off. Otherwise it pre-creates one null key per column,
	 * PREVIOUS_VALUE name + "." + column name, plus PREVIOUS_EXECUTE_TIME. It then copies values
	 * from prevRecord only for those keys, so extra entries in prevRecord are ignored and formulas
	 * always find every key. Example: columns temp and hum with a prevRecord holding only the temp
	 * key give three keys, with the hum key null.
	 */
	private static <T> CarryOverArguments createCarryOverArguments(List<T> rootColumns, Function<T, String> func, Map<String, Object> prevRecord, boolean isUseCarryOver) {
		if(isUseCarryOver){
			CarryOverArguments arguments = new CarryOverArguments();
			for(int i = 0; i < rootColumns.size();i++) {
				T column = rootColumns.get(i);
				String name = func.apply(column);
				arguments.put(new StringBuilder(String.valueOf(EnvVar.PREVIOUS_VALUE.getName())).append(".").append(name).toString(), null);
			}
			arguments.put(EnvVar.PREVIOUS_EXECUTE_TIME.getName(), null);
			
			if(prevRecord != null) {
				for(String tcn : arguments.keySet()) {
					if(!prevRecord.containsKey(tcn)) {
						continue;
					}
					Object value = prevRecord.get(tcn);
					arguments.put(tcn, value);
				}
				return arguments;
			}else {
				return arguments;
			}
		}else {
			return null;
		}
	}
	@SuppressWarnings("unchecked")
	public static Map<String, Object> executeXCCDeviceStoreProcess(
		Map<String, Object> tableConfig, CarryOverArguments coargs, XCGFunctionCacheParam functionCache,
		boolean isSampleOverWriteMode, boolean isPreviewMode, boolean isSplitProcess
	) throws Exception {
		// Single-table entry point. Reads the table settings and the device and value names, runs
		// the store process, and returns records plus columns, the union of keys across all
		// records in first-seen order.
		DeviceManager devMng = DeviceManager.getInstance();
		
		String configUCd = (String) tableConfig.get("selectDeviceUCd");
		String valueUCd = (String) tableConfig.get("selectValueUCd");
		String dataLimitType = (String) tableConfig.get("selectDataLimitType");
		String sampleData = (String) tableConfig.get("sampleData");
		String columnConfigJson = (String) tableConfig.get("columnConfigJson");
		String whereConfigJson = (String) tableConfig.get("whereConfigJson");
		String splitConfigJson = (String) tableConfig.get("splitConfigJson");
		String dataConfigName = (String) tableConfig.get("dataConfigName");
		
		DeviceConfig config = devMng.readDeviceConfig(configUCd);
		DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
		
		String configName = config.getConfigName();
		String valueName = vConfig.getValueName();
		
		TableInfo info = new TableInfo();
		info.dataLimitType = dataLimitType;
		info.sampleData = sampleData;
		info.columnConfig = (List<Object>)JsonUtils.toArray(columnConfigJson);
		info.splitConfig = (List<Object>)JsonUtils.toArray(splitConfigJson);
		info.whereConfig = (List<Object>)JsonUtils.toArray(whereConfigJson);
		info.deviceName = configName;
		info.valueName = valueName;
		info.dataConfigName = dataConfigName;
		
		List<? extends Map<String, Object>> recArray = executeXCCDeviceStoreProcess(
			info,
			coargs,
			functionCache,
			isSampleOverWriteMode,
			isPreviewMode,
			isSplitProcess
		);
		// 全レコードに現れる項目名を出現順に収集
		List<String> columns = new ArrayList<>(recArray.stream().flatMap(rec -> rec.keySet().stream())
				.collect(Collectors.toCollection(LinkedHashSet::new)));
		
		HashMap<String, Object> resultMap = new HashMap<>();
		resultMap.put("columns", columns);
		resultMap.put("records", recArray);
		return resultMap;
	}
	@SuppressWarnings("unchecked")
	public static List<? extends Map<String, Object>> executeXCCDeviceStoreProcess(
		TableInfo table, CarryOverArguments coargs, XCGFunctionCacheParam functionCache,
		boolean isSampleOverWriteMode, boolean isPreviewMode, boolean isSplitProcess
	) throws Exception {
		// Builds SQL over xcc(deviceName, valueName) for one table and runs it, returning rows as
		// ordered maps. dataLimitType "1" builds a query from the column, where, group and order
		// configs. "0" selects the split columns from only the newest row by t.
		String dataLimitType = table.dataLimitType;
		String deviceName = table.deviceName;
		String valueName = table.valueName;
		String sampleData = table.sampleData;
		String dataConfigName = table.dataConfigName;
		List<Object> columnConfig = table.columnConfig;
		List<Object> splitConfig = table.splitConfig;
		List<Object> whereConfig = table.whereConfig;
		
		StringBuilder sql = new StringBuilder();
		if("1".equals(dataLimitType)) {
			StringBuilder sqlSelect = new StringBuilder();
			StringBuilder whereGroup = new StringBuilder();
			StringBuilder sqlGroup = new StringBuilder();
			StringBuilder sqlOrder = new StringBuilder();
			ArrayList<Object[]> orderArray = new ArrayList<>();
			
			// Each where entry becomes one condition, and conditions are joined with "and". A
			// missing test value throws.
			for(int i = 0; i < whereConfig.size(); i++) {
				Map<String, Object> where = (Map<String, Object>)whereConfig.get(i);
				String wcn = (String) where.get("wcn");
				String expr = (String) where.get("expr");
				String type = (String) where.get("type");
				String test = (String) where.get("test");
				
				if(test == null || test.length() == 0) {
					throw new Exception("検索項目の値が設定されていません。");
				}
				String w = "";
				if("string".equals(type)) {
					String addw = "";
					if(expr != null && "like".equals(expr)) {
						addw = "%";
					}
					// String literals have their single quotes doubled. With like, the value is
					// wrapped in % on both sides, so test "ab" becomes wcn like '%ab%'.
					w = new StringBuilder(String.valueOf(wcn)).append(" ").append(expr).append(" '").append(addw).append(escapeSqlLiteral(test)).append(addw).append("'").toString();
				}else if("formula".equals(type)) {
					// Formula tests here may reference only carry-over variables, because this
					// query runs before any table data is available. With carry-over off, every
					// reference fails the check.
					for(String referenceCn : TableColumnUtil.exprTableColumns(test)) {
						if(coargs == null || !coargs.containsKey(referenceCn)) {
							throw new Exception(new StringBuilder("検索項目設定の参照先項目が見つかりません。連携機器設定[").append(dataConfigName).append("]").toString());
						}
					}
					XCGBNFTokenParser t = new XCGBNFTokenParser(test, false);
					XCGBNFStatementParser ps = new XCGBNFStatementParser();
					
					// Parsing must consume every token; a leftover token means the text is
					// malformed and is reported in the error.
					XCGElement fml = ps.parse(t);
					if(t.size() != 0) {
						throw new Exception(new StringBuilder("数式の構成が異常です。:").append(t.peek(0).toString()).toString());
					}
					XCGStmtParam stmtParam = new XCGStmtParam();
					stmtParam.setFunctionCache(functionCache);
					stmtParam.setData(coargs);
					// The formula is evaluated once per query against the carry-over values. A
					// String result becomes a quoted literal, a BigDecimal is inlined as a number,
					// and anything else throws.
					Object v = fml.run(stmtParam);
					if(v instanceof String) {
						String addw = "";
						if(expr != null && "like".equals(expr)) {
							addw = "%";
						}
						w = new StringBuilder(String.valueOf(wcn)).append(" ").append(expr).append(" '").append(addw).append(escapeSqlLiteral((String)v)).append(addw).append("'").toString();
					}else if(v instanceof BigDecimal) {
						w = new StringBuilder(String.valueOf(wcn)).append(" ").append(expr).append(" ").append(v).toString();
					}else {
						throw new Exception("数式の実行結果が利用できない形式です。結果は文字型、もしくは数値型でなければなりません。");
					}
				}else if("number".equals(type)) {
					// Number tests pass through BigDecimal, so " 1e2 " is written as 100.
					// Non-numeric text throws NumberFormatException.
					w = new StringBuilder(String.valueOf(wcn)).append(" ").append(expr).append(" ").append(new BigDecimal(test.trim()).toPlainString()).toString();
				}else {
					w = new StringBuilder(String.valueOf(wcn)).append(" ").append(expr).append(" ").append(test).toString();
				}
				if(whereGroup.length() != 0) {
					whereGroup.append(" and ");
				}
				whereGroup.append(w);
			}
			
			// Each column is selected as cn, or as aggr(cn) for an aggregate, and aliased by name
			// when one is set. Group columns also go into group by. Columns with order_type are
			// queued for order by in column order.
			for(int i = 0; i < columnConfig.size(); i++) {
				Map<String, Object> column = (Map<String, Object>)columnConfig.get(i);
				String name = (String) column.get("name");
				String cn = (String) column.get("cn");
				String aggr = (String) column.get("aggr");
				String order_type = (String) column.get("order_type");
				
				if(sqlSelect.length() != 0) {
					sqlSelect.append(",");
				}
				String alias = name != null && name.length() != 0 ? new StringBuilder(" as '").append(name).append("'").toString() : "";
				if(aggr != null && aggr.length() != 0) {
					if("group".equals(aggr)) {
						if(sqlGroup.length() != 0) {
							sqlGroup.append(",");
						}
						sqlGroup.append(cn);
						sqlSelect.append(new StringBuilder(String.valueOf(cn)).append(alias).toString());
					}else {
						sqlSelect.append(new StringBuilder(String.valueOf(aggr)).append("(").append(cn).append(")").append(alias).toString());
					}
				}else {
					sqlSelect.append(new StringBuilder(String.valueOf(cn)).append(alias).toString());
				}
				if(order_type != null && order_type.length() != 0) {
					String cn2 = cn;
					// Ordering an aggregate column uses the aggregate expression, such as sum(v),
					// not the bare column.
					if(aggr != null && aggr.length() != 0 && !"group".equals(aggr)) {
						cn2 = new StringBuilder(String.valueOf(aggr)).append("(").append(cn).append(")").toString();
					}
					orderArray.add(new Object[] {cn2, order_type});
				}
			}
			for(int i = 0; i < orderArray.size(); i++) {
				Object[] v = orderArray.get(i);
				if(i != 0) {
					sqlOrder.append(",");
				}
				// "asc" is written as the bare expression; any other order type appends its
				// keyword, for example "v desc".
				if("asc".equals(v[1])) {
					sqlOrder.append(v[0]);
				}else {
					sqlOrder.append(new StringBuilder().append(v[0]).append(" ").append(v[1]).toString());
				}
			}
			
			sql.append("select ");
			sql.append(sqlSelect.toString());
			sql.append(new StringBuilder(" from xcc('").append(deviceName).append("','").append(valueName).append("')").toString());
			if(whereGroup.length() != 0) {
				sql.append(new StringBuilder(" where ").append(whereGroup.toString()).toString());
			}
			if(sqlGroup.length() != 0) {
				sql.append(new StringBuilder(" group by ").append(sqlGroup.toString()).toString());
			}
			if(sqlOrder.length() != 0) {
				sql.append(new StringBuilder(" order by ").append(sqlOrder.toString()).toString());
			}
			// Preview queries are limited to 1000 rows.
			if(isPreviewMode) {
				sql.append(" limit 1000");
			}
		}else if("0".equals(dataLimitType)) {
			sql.append("select ");
			// Unnamed split columns are named column0, column1 and so on by index. The name is
			// written back into the split entry so the expansion below finds the column under that
			// name.
			for(int i = 0; i < splitConfig.size(); i++) {
				Map<String, Object> split = (Map<String, Object>)splitConfig.get(i);
				String name = (String) split.get("sname");
				String scn = (String) split.get("scn");
				
				// 名前未設定の項目には連番の名前を付与
				if(name == null || name.length() == 0) {
					name = new StringBuilder("column").append(i).toString();
					split.put("sname", name);
				}
				if(i != 0) {
					sql.append(",");
				}
				sql.append(new StringBuilder(String.valueOf(scn)).append(" as '").append(name).append("'").toString());
			}
			// Type 0 reads only the newest row, ordered by t descending.
			sql.append(new StringBuilder(" from xcc('").append(deviceName).append("','").append(valueName).append("') order by t desc limit 1").toString());
		}
		
		XCSqlDataStore result = null;
		// Sample overwrite mode runs the query against sample rows instead of live data. It uses
		// the stored sampleData if present; otherwise it takes the newest row (type 0) or the
		// newest 1000 rows (type 1) from the live table.
		if(isSampleOverWriteMode) {
			ArrayList<LinkedHashMap<String, Object>> sampleArray = null;
			if(sampleData == null || sampleData.length() == 0) {
				XCSqlDataStore samples = null;
				if("0".equals(dataLimitType)) {
					String _sql = new StringBuilder("select * from xcc('").append(deviceName).append("','").append(valueName).append("') as tbl order by t desc limit 1").toString();
					samples = executeSql(_sql, null, null);
				}else if("1".equals(dataLimitType)) {
					String _sql = new StringBuilder("select * from xcc('").append(deviceName).append("','").append(valueName).append("') as tbl order by t desc limit 1000").toString();
					samples = executeSql(_sql, null, null);
				}
				sampleArray = new ArrayList<>();
				while(samples.hasNext()) {
					LinkedHashMap<String, Object> recMap = new LinkedHashMap<>();
					XCSqlDataRecord record = samples.next();
					for(String c : record.keySet()) {
						recMap.put(c, record.get(c));
					}
					sampleArray.add(recMap);
				}
			}else {
				// ObjectUtil.toObject converts sampleData, and the result is cast to a list of row
				// maps.
				Object value = ObjectUtil.toObject(sampleData);
				sampleArray = (ArrayList<LinkedHashMap<String, Object>>)value;
			}
			
			// サンプルデータでテーブルを上書きして実行
			XCSqlDataStore samples = new XCSqlDataStore();
			for(LinkedHashMap<String, Object> map : sampleArray) {
				XCSqlDataRecord rec = new XCSqlDataRecord(samples);
				for(String key : map.keySet()) {
					rec.put(key, map.get(key));
				}
				samples.add(rec);
			}
			// The sample rows are passed to executeSql under the name overwrite.device.value.
			result = executeSql(sql.toString(), samples, new StringBuilder("overwrite.").append(deviceName).append(".").append(valueName).toString());
		}else {
			result = executeSql(sql.toString(), null, null);
		}
		
		List<LinkedHashMap<String, Object>> recArray = new ArrayList<>();
		if(result != null) {
			while(result.hasNext()) {
				XCSqlDataRecord record = result.next();
				LinkedHashMap<String, Object> recMap = new LinkedHashMap<>();
				for(String cn : record.keySet()) {
					Object v = record.get(cn);
					// Every cell must be a String, BigDecimal, Boolean or null; any other type
					// makes typeCheck throw.
					typeCheck(v);
					recMap.put(cn, v);
				}
				recArray.add(recMap);
			}
			
			// 配列の項目を指定範囲で分割し、複数レコードに展開
			if(isSplitProcess && "0".equals(dataLimitType) && !recArray.isEmpty()) {
				// Only the first row is expanded. Each split column with a start and a List value
				// contributes list[sn], list[sn+stn] and so on, below en. The record count is the
				// longest such run: shorter runs pad with null, and other columns repeat their
				// value on every row. Unparsable start, end or step keep the defaults 0, list size
				// and 1, and end is capped at the list size.
				LinkedHashMap<String, Object> record = recArray.get(0);
				List<LinkedHashMap<String, Object>> resultRecords = new ArrayList<>();
				List<Map<String, Object>> splitInfos = new ArrayList<>();
				int maxLength = 1;
				
				for(int i = 0; i < splitConfig.size(); i++) {
					Map<String, Object> split = (Map<String, Object>)splitConfig.get(i);
					String name = (String) split.get("sname");
					String start = (String) split.get("start");
					String end = (String) split.get("end");
					String step = (String) split.get("step");
					Object value = record.get(name);
					
					if(start != null && start.length() != 0 && value instanceof List) {
						List<Object> list = (List<Object>)value;
						int sn = 0;
						int en = list.size();
						int stn = 1;
						try {
							sn = Integer.parseInt(start);
						}catch(Exception e) {}
						try {
							en = Math.min(Integer.parseInt(end), en);
						}catch(Exception e) {}
						try {
							stn = Integer.parseInt(step);
						}catch(Exception e) {}
						
						// len is the ceiling of (en-sn)/stn. Example: sn 1, en 10, stn 3 gives 9/3
						// = 3 rows taking indices 1, 4 and 7. With sn 0 the quotient is 3 with
						// remainder 1, giving 4 rows at indices 0, 3, 6 and 9.
						int len = (en - sn) / stn;
						if((en - sn) % stn != 0) {
							len++;
						}
						maxLength = Math.max(maxLength, len);
						splitInfos.add(Map.of("sn", sn, "en", en, "stn", stn, "name", name));
					}else {
						splitInfos.add(Map.of("name", name));
					}
				}
				for(int j = 0; j < maxLength; j++) {
					resultRecords.add(new LinkedHashMap<>());
				}
				for(Map<String, Object> m : splitInfos) {
					String name = (String) m.get("name");
					Object value = record.get(name);
					if(m.containsKey("sn")) {
						int sn = (Integer) m.get("sn");
						int en = (Integer) m.get("en");
						int stn = (Integer) m.get("stn");
						List<Object> list = (List<Object>)value;
						int j = sn;
						// j walks the list in steps of stn; positions at or past en get null so
						// that every output row has the key.
						for(int k = 0; k < maxLength; k++) {
							Map<String, Object> rec = resultRecords.get(k);
							if(j < en) {
								rec.put(name, list.get(j));
							}else {
								rec.put(name, null);
							}
							j += stn;
						}
					}else {
						for(int k = 0; k < maxLength; k++) {
							Map<String, Object> rec = resultRecords.get(k);
							rec.put(name, value);
						}
					}
				}
				recArray = resultRecords;
			}
		}
		return recArray;
	}
	/**
	 * Parses the JSON form; a null or empty config returns null.
	 */
	public static Map<String, Object> executeXCCDataProcess(String dataConfigJson, Map<String, Object> prevRecord, boolean isUseCarryOver, boolean isSampleOverWrite, boolean isPreviewMode) throws Exception {
		if(dataConfigJson != null && !"".equals(dataConfigJson)) {
			Map<String, Object> map = JsonUtils.toMap(dataConfigJson);
			return executeXCCDataProcess(map, prevRecord, isUseCarryOver, isSampleOverWrite, isPreviewMode);
		}else {
			return null;
		}
	}
	
	/**
	 * Runs the multi-table pipeline. It validates the config and every reference, then fetches
	 * each table in TableFinder order, joins it onto the rows built so far, and applies the where
	 * conditions assigned to it. It then projects the select columns, evaluating formulas, groups
	 * or aggregates, sorts, and returns records, columns, columnMap and count. synchronized on the
	 * class, so all runs are serialized. Errors are logged and rethrown.
	 */
	public static synchronized Map<String, Object> executeXCCDataProcess(
		Map<String, Object> dataConfigMap, Map<String, Object> prevRecord, boolean isUseCarryOver, boolean isSampleOverWrite, boolean isPreviewMode
	) throws Exception {
		try {
			Map<String, Object> map = new HashMap<>();
			
			Map<String, Object> dbsmap = (Map<String, Object>)dataConfigMap.get("databases");
			
			Map<String, Object> confmap = (Map<String, Object>)dataConfigMap.get("config");
			String rootColumnConfigJson = (String)confmap.get("columnConfigJson");
			String rootWhereConfigJson = (String)confmap.get("whereConfigJson");
			String rootJoinConfigJson = (String)confmap.get("joinConfigJson");
			
			ArrayList<Object> rootColumnConfigJsonArr = (ArrayList<Object>)JsonUtils.toArray(rootColumnConfigJson);
			ArrayList<Object> rootWhereConfigJsonArr = (ArrayList<Object>)JsonUtils.toArray(rootWhereConfigJson);
			ArrayList<Object> rootJoinConfigJsonArr = (ArrayList<Object>)JsonUtils.toArray(rootJoinConfigJson);
			
			// At least one output column is required.
			if(rootColumnConfigJsonArr.isEmpty()) {
				throw new Exception("項目定義がされていません。");
			}
			
			TableFinder finder = new TableFinder();
			
			for(Object e : rootWhereConfigJsonArr) {
				WhereInfo where = new WhereInfo();
				Map<String, Object> whereMap = (Map<String, Object>)e;
				
				where.wcn = (String)whereMap.get("wcn");
				where.expr = (String)whereMap.get("expr");
				where.type = (String)whereMap.get("type");
				where.test = (String)whereMap.get("test");
				
				// formula and compare conditions are parsed once here and stored in fml; whereProc
				// evaluates them for each row.
				if("formula".equals(where.type) || "compare".equals(where.type)) {
					XCGBNFTokenParser t = new XCGBNFTokenParser(where.test, false);
					XCGBNFStatementParser ps = new XCGBNFStatementParser();
					
					where.fml = ps.parse(t);
					if(t.size() != 0) {
						throw new Exception(new StringBuilder("数式の構成が異常です。:").append(t.peek(0).toString()).toString());
					}
				}
				finder.addExpression(where);
			}
			rootJoinConfigJsonArr.forEach(joinConfig -> {
				JoinOnInfo joinInfo = new JoinOnInfo();
				Map<String, Object> joinMap = (Map<String, Object>)joinConfig;
				
				joinInfo.lwcn = (String)joinMap.get("lwcn");
				joinInfo.rwcn = (String)joinMap.get("rwcn");
				joinInfo.expr = (String)joinMap.get("expr");
				finder.addExpression(joinInfo);
			});
			
			DeviceManager devMng = DeviceManager.getInstance();
			
			// Each database entry is itself JSON text. Its device and value configs are read now
			// to obtain the names used in xcc(device, value).
			for(String key : dbsmap.keySet()) {
				
				String dbmapJson = (String)dbsmap.get(key);
				Map<String, Object> dbmap = JsonUtils.toMap(dbmapJson);
				
				String dataConfigName = (String) dbmap.get("dataConfigName");
				String deviceUCd = (String) dbmap.get("selectDeviceUCd");
				String valueUCd = (String) dbmap.get("selectValueUCd");
				
				String dataLimitType = (String) dbmap.get("selectDataLimitType");
				String sampleData = (String) dbmap.get("sampleData");
				String columnConfigJson = (String) dbmap.get("columnConfigJson");
				String splitConfigJson = (String) dbmap.get("splitConfigJson");
				String whereConfigJson = (String) dbmap.get("whereConfigJson");
				Long createTime = (Long) dbmap.get("createTime");
				boolean isBaseMode = Boolean.TRUE.equals(dbmap.get("isBaseMode"));
				
				DeviceConfig config = devMng.readDeviceConfig(deviceUCd);
				DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
				
				String deviceName = config.getConfigName();
				String valueName = vConfig.getValueName();
				
				TableInfo info = new TableInfo();
				info.dataConfigName = dataConfigName;
				info.dataLimitType = dataLimitType;
				info.sampleData = sampleData;
				info.columnConfig = (List<Object>)JsonUtils.toArray(columnConfigJson);
				info.splitConfig = (List<Object>)JsonUtils.toArray(splitConfigJson);
				info.whereConfig = (List<Object>)JsonUtils.toArray(whereConfigJson);
				info.isBaseMode = isBaseMode;
				info.createTime = createTime;
				info.deviceName = deviceName;
				info.valueName = valueName;
				
				finder.addTable(info);
			}
			
			List<SelectInfo> selectArr = new ArrayList<>();
			List<GroupInfo> groupArr = new ArrayList<>();
			List<OrderInfo> orderArr = new ArrayList<>();
			
			// A group column adds a GroupInfo keyed by its output name and a SelectInfo without
			// aggr; an aggregate column keeps aggr. Order entries record the output name that the
			// final sort reads.
			for(int i = 0; i < rootColumnConfigJsonArr.size(); i++) {
				Map<String, Object> column = (Map<String, Object>)rootColumnConfigJsonArr.get(i);
				String name = (String) column.get("name");
				String cn = (String)column.get("cn");
				String aggr = (String) column.get("aggr");
				String priKey = (String)column.get("priKey");
				String ctp = (String)column.get("ctp");
				String order_type = (String) column.get("order_type");
				
				if(aggr != null && aggr.length() != 0) {
					if("group".equals(aggr)) {
						groupArr.add(new GroupInfo(name));
						selectArr.add(new SelectInfo(cn, name, priKey, ctp));
					}else {
						selectArr.add(new SelectInfo(cn, name, priKey, ctp, aggr));
					}
				}else {
					selectArr.add(new SelectInfo(cn, name, priKey, ctp));
				}
				// Formula columns are parsed into fml on the SelectInfo just added.
				if("formula".equals(ctp)) {
					XCGBNFTokenParser t = new XCGBNFTokenParser(cn, false);
					XCGBNFStatementParser ps = new XCGBNFStatementParser();
					
					selectArr.get(selectArr.size() - 1).fml = ps.parse(t);
					if(t.size() != 0) {
						throw new Exception(new StringBuilder("数式の構成が異常です。:").append(t.peek(0).toString()).toString());
					}
				}
				if(order_type == null || order_type.length() == 0) {
					
				}else {
					String cn2 = cn;
					if(aggr != null && aggr.length() != 0 && !"group".equals(aggr)) {
						cn2 = new StringBuilder(String.valueOf(aggr)).append("(").append(cn).append(")").toString();
					}
					orderArr.add(new OrderInfo(name, cn2, order_type.equalsIgnoreCase("desc")));
				}
			}
			
			CarryOverArguments coargs = null;
			{
				// checkSet collects every name an expression may reference: dataConfigName.column
				// for each table's selected (type 1) or split (type 0) column names, plus the
				// carry-over keys when enabled. checkDataConfigMap tracks whether each table takes
				// part in at least one join.
				Set<String> checkSet = new HashSet<>();
				Map<String, Boolean> checkDataConfigMap = new HashMap<>();
				
				for(TableInfo info : finder.getTableList()) {
					String type = info.dataLimitType;
					String dataConfigName = info.dataConfigName;
					if("1".equals(type)) {
						List<Object> columnConfig = info.columnConfig;
						for(int i = 0; i < columnConfig.size(); i++) {
							Map<String, Object> column = (Map<String, Object>)columnConfig.get(i);
							String name = (String) column.get("name");
							checkSet.add(new StringBuilder(String.valueOf(dataConfigName)).append(".").append(name).toString());
						}
					}else {
						List<Object> splitConfig = info.splitConfig;
						for(int i = 0; i < splitConfig.size(); i++) {
							Map<String, Object> split = (Map<String, Object>)splitConfig.get(i);
							String name = (String) split.get("sname");
							checkSet.add(new StringBuilder(String.valueOf(dataConfigName)).append(".").append(name).toString());
						}
					}
					checkDataConfigMap.put(dataConfigName, false);
				}
				
				if(isUseCarryOver) {
					// Carry-over keys are built from the output column names, which matches how
					// readComplete keys the saved last record.
					coargs = createCarryOverArguments(selectArr, s -> s.name, prevRecord, isUseCarryOver);
					checkSet.addAll(coargs.keySet());
				}
				
				for(SelectInfo sect : selectArr) {
					for(String cn : sect.getTableColumnRelations()) {
						if(!checkSet.contains(cn)) {
							throw new Exception("表示項目設定の参照先項目が見つかりません。");
						}
					}
				}
				
				// Each where or join expression may reference only known names; the error message
				// tells which kind of expression failed.
				for(TableRelationExpressions expr : finder.getExpressions()) {
					TableColumnRelationExpressions exprFld = (TableColumnRelationExpressions)expr;
					for(String cn : exprFld.getTableColumnRelations()) {
						if(!checkSet.contains(cn)) {
							if(exprFld instanceof JoinOnInfo) {
								throw new Exception("結合項目設定の参照先項目が見つかりません。");
							}else if(exprFld instanceof WhereInfo) {
								throw new Exception("検索項目設定の参照先項目が見つかりません。");
							}else{
								throw new Exception("参照先の項目が見つかりません。");
							}
						}
					}
					if(expr instanceof JoinOnInfo) {
						JoinOnInfo join = (JoinOnInfo)expr;
						
						String lwcn = join.lwcn;
						String rwcn = join.rwcn;
						
						String ltb = TableColumnUtil.substrTable(lwcn);
						String rtb = TableColumnUtil.substrTable(rwcn);
						
						// A join needs table-qualified names on both sides, and the two tables
						// must differ.
						if(ltb == null || rtb == null) {
							throw new Exception("結合項目の参照先設定が見つかりません。");
						}else if(ltb.equals(rtb)) {
							throw new Exception("結合項目の参照先に同じ連携機器設定が使用されています。");
						}
						if(checkDataConfigMap.containsKey(ltb)) {
							checkDataConfigMap.put(ltb, true);
						}
						if(checkDataConfigMap.containsKey(rtb)) {
							checkDataConfigMap.put(rtb, true);
						}
					}else {
						WhereInfo where = (WhereInfo)expr;
						// Number conditions must be an optional minus sign, digits and an optional
						// fraction: -12.5 passes, while 1e3 and .5 fail.
						if("number".equals(where.type)) {
							String test = where.test;
							if(!test.matches("^-?\\d+(\\.\\d+)?$")) {
								throw new Exception("条件項目の値に数値以外の値が設定されています。");
							}
						}
					}
				}
				
				// With two or more tables, every table must appear in some join. Otherwise
				// joinProc would pair each of its rows with every existing row.
				if(checkDataConfigMap.size() >= 2) {
					for(String key : checkDataConfigMap.keySet()) {
						Boolean b = checkDataConfigMap.get(key);
						if(b == false) {
							throw new Exception(new StringBuilder("連携機器設定[").append(key).append("]の結合条件が設定されていません。").toString());
						}
					}
				}
				
				checkSet = null;
				checkDataConfigMap = null;
			}
			
			
			// One function cache is shared by every formula evaluation in this run.
			XCGFunctionCacheParam functionCache = new XCGFunctionCacheParam();
			List<Map<String, Map<String, Object>>> records = new ArrayList<>();
			
			// Tables are processed in TableFinder order. The first table seeds one row per record
			// as {dataConfigName: record}. Each later table is joined using the conditions
			// assigned to it. The where conditions assigned to the current table filter
			// immediately afterwards, once all the tables they reference are present.
			for(finder.begin();finder.hasNext();){
				finder.next();
				TableInfo table = finder.getCurrentTable();
				String dataConfigName = table.dataConfigName;
				TableRelationExpressions[] expList = finder.getCurrentExpressions();
				

				WhereInfo[] whereList = Arrays.stream(expList)
					.filter(item -> item instanceof WhereInfo)
					.map(item -> (WhereInfo)item)
					.toArray(WhereInfo[]::new);
				JoinOnInfo[] joinWhereList = Arrays.stream(expList)
					.filter(item -> item instanceof JoinOnInfo)
					.map(item -> (JoinOnInfo)item)
					.toArray(JoinOnInfo[]::new);
				
				// isSplitProcess is true, so type 0 tables expand array columns into rows before
				// joining.
				List<? extends Map<String, Object>> recArray = executeXCCDeviceStoreProcess(
					table,
					coargs,
					functionCache,
					isSampleOverWrite,
					isPreviewMode,
					true
				);
				if(finder.findCount() == 1){
					for(int i = 0;i < recArray.size();i++){
						Map<String, Object> targetMap = recArray.get(i);
						Map<String, Map<String, Object>> tblMap = new HashMap<>();
						tblMap.put(dataConfigName, targetMap);
						records.add(tblMap);
					}
				}else {
					records = joinProc(records, recArray, dataConfigName, joinWhereList);
				}
				records = whereProc(records, whereList, coargs, functionCache);
			}
			List<Map<String, Object>> resultRecords = new ArrayList<>();
			// nameMap keeps select order. A later column with the same cn replaces the earlier
			// entry's name but keeps its position.
			Map<String, String> nameMap = selectArr.stream().collect(LinkedHashMap::new, (l,r) -> {
				l.put(r.cn, r.name);
			}, Map::putAll);
			Map<String, XCGElement> fmlMap = selectArr.stream().filter(sel -> "formula".equals(sel.ctp)).collect(LinkedHashMap::new, (l,r) -> {
				l.put(r.cn, r.fml);
			}, Map::putAll);
			
			// The formula environment is built only when some column is a formula. It holds the
			// carry-over values plus every joined cell as table.column.
			boolean isEnvMode = !fmlMap.isEmpty();
			for(Map<String, Map<String, Object>> m : records) {
				// テーブルを跨ぐ場合も想定
				Map<String, Object> rowMap = new LinkedHashMap<>();
				Map<String, Object> envs = null;
				if(isEnvMode) {
					envs = new HashMap<>();
					if(coargs != null) {
						envs.putAll(coargs);
					}
					for(String tn : m.keySet()) {
						Map<String, Object> colMap = m.get(tn);
						for(String cn : colMap.keySet()) {
							envs.put(new StringBuilder(String.valueOf(tn)).append(".").append(cn).toString(), colMap.get(cn));
						}
					}
				}
				
				for(String tcn : nameMap.keySet()) {
					if(fmlMap.containsKey(tcn)) {
						XCGElement fml = fmlMap.get(tcn);
						if(fml == null) {
							throw new Exception("formula value error.");
						}else {
							XCGStmtParam stmtParam = new XCGStmtParam();
							stmtParam.setFunctionCache(functionCache);
							stmtParam.setData(envs);
							Object v = fml.run(stmtParam);
							typeCheck(v);
							String name = nameMap.get(tcn);
							rowMap.put(name ,v);
						}
					}else {
						// A plain column is split on the dot into table and column. If the row
						// lacks that table, the output key is absent rather than null.
						String[] spl = tcn.split("\\.");
						String tn = spl[0];
						String cn = spl[1];
						
						Map<String, Object> co = m.get(tn);
						if(co != null) {
							Object v = co.get(cn);
							String name = nameMap.get(tcn);
							rowMap.put(name ,v);
						}
					}
				}
				
				resultRecords.add(rowMap);
			}
			
			records = null;
			
			// Aggregate columns are those with aggr set. Group columns have none, so with grouping
			// every column must be either a group or an aggregate.
			List<SelectInfo> selectAggrArr = selectArr.stream().filter(sel -> sel.aggr != null).collect(Collectors.toUnmodifiableList());
			if(groupArr.size() > 0) {
				if(selectAggrArr.size()+groupArr.size() != selectArr.size()) {
					throw new Exception("グループ化する場合は全ての項目で集約設定をしてください");
				}else {
					Collector<Map<String, Object>,?,? extends Map<?, ? extends Object>> groupingByCollector = null;
					
					// Collectors are nested from the last group column outward. The result is a
					// map keyed by the first group value, holding maps for the next one, down to
					// lists of rows. Example: groups a and b give groupingBy(a, groupingBy(b)).
					for(int grpIdx = groupArr.size() - 1;grpIdx >= 0;grpIdx--) {
						String group = groupArr.get(grpIdx).grp;
						
						if(groupingByCollector != null) {
							groupingByCollector = Collectors.groupingBy(new GroupKeyGetter(group),
								groupingByCollector);
						}else {
							groupingByCollector = Collectors.groupingBy(new GroupKeyGetter(group));
						}
					}
					
					Map<?, ? extends Object> groupMap = resultRecords.stream().collect(groupingByCollector);
					
					// 集約結果の項目を表示項目の順に並べるためTreeMapを利用
					Map<String, Integer> sortKM = IntStream.iterate(0, selIdx -> selIdx < selectArr.size(), selIdx -> selIdx + 1)
							.boxed().collect(Collectors.toUnmodifiableMap(selIdx -> selectArr.get(selIdx).name, Function.identity()));
					
					// Each leaf group becomes one record through groupProc, with keys ordered by
					// select position via sortKM. Building sortKM throws if two columns share an
					// output name.
					resultRecords = groupProc(groupMap, selectAggrArr, groupArr, 
							() -> new TreeMap<>((s1,s2) -> Integer.compare(sortKM.get(s1), sortKM.get(s2))));
				}
			}else if(selectAggrArr.size() > 0){
				// Without grouping, aggregates collapse all rows into one record, and mixing
				// aggregate and plain columns is rejected.
				if(selectAggrArr.size() != selectArr.size()) {
					throw new Exception("集約関数を利用する場合は全ての項目で集約設定をしてください");
				}else {
					// 集約処理
					Map<String, Object> aggrRecord = aggregateProc(resultRecords, selectAggrArr);
					resultRecords = new ArrayList<>();
					resultRecords.add(aggrRecord);
				}
			}
			
			
			if(orderArr.size() > 0) {
				// Sorts by each order column in turn, and the first column that differs decides.
				// Nulls count as largest, so they come last in ascending order and first in
				// descending order.
				Collections.sort(resultRecords, (o1, o2) -> {
					int res = 0;
					for(OrderInfo info : orderArr) {
						Object v1 = o1.get(info.name);
						Object v2 = o2.get(info.name);
						res = (v1 == null && v2 == null) ? 0 :
							expProc(v1, info.isDesc ? ">" : "<", v2, NullType.NULLS_MAX) ? -1 : 
								expProc(v1, "=", v2) ? 0 :
									1;
						if(res != 0) {
							break;
						}
					}
					return res;
				});
			}
			
			// 結果を設定
			long resultLength = resultRecords.size();
			
			// count keeps the size before the preview cut, so the caller sees the full number of
			// rows.
			if(isPreviewMode) {
				// プレビューは100件
				if(resultRecords.size() > 100) {
					resultRecords.subList(100, resultRecords.size()).clear();
				}
			}
			
			List<Map<String, Object>> finalResultRecords = resultRecords;
			List<String> resultColumns = selectArr.stream().map(sel -> sel.name).collect(Collectors.toList());
			Set<String> priKeys = selectArr.stream().filter(sel -> "1".equals(sel.priKey)).map(sel -> sel.name).collect(Collectors.toUnmodifiableSet());
			
			// columnMap gives each output column a type from its first non-null value: "num" for a
			// Number, "str" for anything else including Boolean, or null if all values are null.
			// It also records whether the column is marked priKey "1".
			Map<String, Map<String, Object>> columnMap = resultColumns.stream().collect(Collectors.toMap(k -> k, k -> {
				Map<String, Object> colInfo = new HashMap<>();
				colInfo.put(
					"type",
					finalResultRecords.stream().map(r -> r.get(k))
						.filter(val -> val != null)
						.map(val -> val instanceof Number ? "num" : "str")
						.findFirst()
						.orElse(null)
				);
				colInfo.put("priKey", priKeys.contains(k));
				
				return colInfo;
			}));
			
			
			map.put("records", finalResultRecords);
			map.put("columns", resultColumns);
			map.put("columnMap", columnMap);
			map.put("count", resultLength);
			
			return map;
		}catch(Exception e) {
			DBGLog.error(e);
			throw e;
		}
	}
	/**
	 * Doubles single quotes for use inside a quoted SQL literal; it's becomes it''s.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * Accepts only the types that expProc and the aggregates know how to compare.
	 */
	private static void typeCheck(Object value) throws Exception {
		if(value == null || value instanceof String || value instanceof BigDecimal || value instanceof Boolean) {
			
		}else {
			throw new Exception("取得項目の型が不正です。文字型、数値型、論理型、nullのみが利用可能です。");
		}
	}
	private static boolean expProc(Object o1, String expr, Object o2) {
		return expProc(o1, expr, o2, NullType.NULLS_FALSE);
	}
	@SuppressWarnings("unchecked")
	private static boolean expProc(Object o1, String expr, Object o2, NullType nullType) {
		if(o1 instanceof String && o2 instanceof String) {
			String s1 = (String)o1;
			String s2 = (String)o2;
			
			if("=".equals(expr)) {
				return o1.equals(o2);
			}else if("<>".equals(expr)){
				return !o1.equals(o2);
			}else if(">=".equals(expr)){
				if(s1.compareTo(s2) >= 0) {
					return true;
				}else {
					return false;
				}
			}else if("<=".equals(expr)){
				if(s1.compareTo(s2) <= 0) {
					return true;
				}else {
					return false;
				}
			}else if("<".equals(expr)){
				if(s1.compareTo(s2) < 0) {
					return true;
				}else {
					return false;
				}
			}else if(">".equals(expr)){
				if(s1.compareTo(s2) > 0) {
					return true;
				}else {
					return false;
				}
			}else if("like".equals(expr)) {
				return s1.contains(s2);
			}
		}else if(o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
			BigDecimal s1 = (BigDecimal) o1;
			BigDecimal s2 = (BigDecimal) o2;
			
			if("=".equals(expr)) {
				if(s1.compareTo(s2) == 0) {
					return true;
				}else {
					return false;
				}
			}else if("<>".equals(expr)){
				if(s1.compareTo(s2) != 0) {
					return true;
				}else {
					return false;
				}
			}else if(">=".equals(expr)){
				if(s1.compareTo(s2) >= 0) {
					return true;
				}else {
					return false;
				}
			}else if("<=".equals(expr)){
				if(s1.compareTo(s2) <= 0) {
					return true;
				}else {
					return false;
				}
			}else if("<".equals(expr)){
				if(s1.compareTo(s2) < 0) {
					return true;
				}else {
					return false;
				}
			}else if(">".equals(expr)){
				if(s1.compareTo(s2) > 0) {
					return true;
				}else {
					return false;
				}
			}
		}else if(o1 instanceof Boolean && o2 instanceof Boolean) {
			Boolean s1 = (Boolean) o1;
			Boolean s2 = (Boolean) o2;
			
			if("=".equals(expr)) {
				return o1.equals(o2);
			}else if("<>".equals(expr)){
				return !o1.equals(o2);
			}else if(">=".equals(expr)){
				if(s1.compareTo(s2) >= 0) {
					return true;
				}else {
					return false;
				}
			}else if("<=".equals(expr)){
				if(s1.compareTo(s2) <= 0) {
					return true;
				}else {
					return false;
				}
			}else if("<".equals(expr)){
				if(s1.compareTo(s2) < 0) {
					return true;
				}else {
					return false;
				}
			}else if(">".equals(expr)){
				if(s1.compareTo(s2) > 0) {
					return true;
				}else {
					return false;
				}
			}
		}else if(o1 != null && o2 == null){
			if(nullType == NullType.NULLS_MIN) {
				if("=".equals(expr)) {
					return false;
				}else if("<>".equals(expr)){
					return true;
				}else if(">=".equals(expr)){
					return true;
				}else if("<=".equals(expr)){
					return false;
				}else if("<".equals(expr)){
					return false;
				}else if(">".equals(expr)){
					return true;
				}
			}else if(nullType == NullType.NULLS_MAX) {
				if("=".equals(expr)) {
					return false;
				}else if("<>".equals(expr)){
					return true;
				}else if(">=".equals(expr)){
					return false;
				}else if("<=".equals(expr)){
					return true;
				}else if("<".equals(expr)){
					return true;
				}else if(">".equals(expr)){
					return false;
				}
			}
		}else if(o1 == null && o2 != null){
			if(nullType == NullType.NULLS_MAX) {
				if("=".equals(expr)) {
					return false;
				}else if("<>".equals(expr)){
					return true;
				}else if(">=".equals(expr)){
					return true;
				}else if("<=".equals(expr)){
					return false;
				}else if("<".equals(expr)){
					return false;
				}else if(">".equals(expr)){
					return true;
				}
			}else if(nullType == NullType.NULLS_MIN) {
				if("=".equals(expr)) {
					return false;
				}else if("<>".equals(expr)){
					return true;
				}else if(">=".equals(expr)){
					return false;
				}else if("<=".equals(expr)){
					return true;
				}else if("<".equals(expr)){
					return true;
				}else if(">".equals(expr)){
					return false;
				}
			}
		}else if(o1 == null && o2 == null){
			// Two nulls are unequal under NULLS_FALSE. The ordered modes return true for any
			// operator, which is why the order comparator checks for two nulls first.
			if(nullType == NullType.NULLS_FALSE) {
				
			}else {
				return true;
			}
		}
		return false;
	}
	/**
	 * Filters the joined rows against the where conditions assigned to the current table; a row is
	 * removed at the first condition it fails. string and number compare the column value with
	 * test, formula compares it with the formula result, and any other type keeps rows whose
	 * formula yields true.
	 */
	private static List<Map<String, Map<String, Object>>> whereProc(
		List<? extends Map<String, Map<String, Object>>> records,
		WhereInfo[] whereList, CarryOverArguments coargs, XCGFunctionCacheParam functionCache
	) throws Exception {
		
		
		List<Map<String, Map<String, Object>>> tgrecs = new ArrayList<>(records);
		
		// Carry-over values seed the formula environment used for every row.
		Map<String, Object> envs = new HashMap<>();
		if(coargs != null) {
			envs.putAll(coargs);
		}
		
		// Rows are walked from the end so that removing by index does not shift rows not yet
		// visited.
		for(int i = tgrecs.size() - 1;i >= 0;i--) {
			Map<String, Map<String, Object>> tableMap = tgrecs.get(i);
			
			boolean isEnvRowCreate = false;
			
			if(whereList != null) {
				for(int j = 0; j < whereList.length; j++) {
					WhereInfo where = whereList[j];
					String wcn = where.wcn;
					String expr = where.expr;
					String type = where.type;
					String test = where.test;
					
					String wcnTN = TableColumnUtil.substrTable(wcn);
					String wcnCN = TableColumnUtil.substrColumn(wcn);
					
					boolean isRemove = false;
					if(test == null || test.length() == 0){
						throw new Exception("検索項目の値が設定されていません。");
					}
					
					Map<String, Object> targetMap = tableMap.get(wcnTN);
					// A missing table gives a null value. string, number and formula conditions
					// then throw instead of dropping the row.
					Object value = (targetMap == null ? null : targetMap.get(wcnCN));
					
					if("string".equals(type)){
						if(targetMap == null) {
							throw new Exception("条件項目の参照先が見つかりません。");
						}
						isRemove = !expProc(value, expr, test);
					}else if("number".equals(type)){
						if(targetMap == null) {
							throw new Exception("条件項目の参照先が見つかりません。");
						}
						// test was already checked as numeric during config validation.
						isRemove = !expProc(value, expr, new BigDecimal(test));
					}else {
						boolean isFormulaTypeError = false;
						try{
							XCGElement fml = where.fml;
							if(fml == null) {
								throw new Exception("formula value error.");
							}else {
								// Row cells are added to envs at most once per row, and only when
								// a formula condition needs them.
								if(!isEnvRowCreate) {
									isEnvRowCreate = true;
									for(String tn : tableMap.keySet()) {
										Map<String, Object> colMap = tableMap.get(tn);
										for(String cn : colMap.keySet()) {
											envs.put(new StringBuilder(String.valueOf(tn)).append(".").append(cn).toString(), colMap.get(cn));
										}
									}
								}
								XCGStmtParam stmtParam = new XCGStmtParam();
								stmtParam.setData(envs);
								stmtParam.setFunctionCache(functionCache);
								Object testValue = fml.run(stmtParam);
								if("formula".equals(type)){
									if(targetMap == null) {
										throw new Exception("条件項目の参照先が見つかりません。");
									}else {
										if(testValue instanceof String || testValue instanceof BigDecimal) {
											isRemove = !expProc(value, expr, testValue);
										}else {
											isFormulaTypeError = true;
											throw new Exception("数式の実行結果が利用できない形式です。結果は文字型、もしくは数値型でなければなりません。");
										}
									}
								}else {
									if(testValue != null && testValue instanceof Boolean) {
										isRemove = !((Boolean)testValue).booleanValue();
									}else {
										isFormulaTypeError = true;
										throw new Exception("論理式の実行結果が利用できない形式です。結果は論理型でなければなりません。");
									}
								}
							}
						}catch(Exception e) {
							if(isFormulaTypeError) {
								throw e;
							}else {
								throw new Exception("数式の構成が異常です。", e);
							}
						}
					}
					if(isRemove) {
						tgrecs.remove(i);
						break;
					}
				}
			}
		}
		return tgrecs;
	}
	/**
	 * Flattens the nested group map into one aggregated record per leaf group; at least one group
	 * column is required.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> groupProc(
		Map<?, ? extends Object> groupMap,
		List<SelectInfo> selectAggrArr,
		List<GroupInfo> groupArr,
		Supplier<? extends Map<String, Object>> supplier
	) throws Exception {
		if(groupArr.size() < 1) {
			throw new RuntimeException("GROUP PROC ERROR.");
		}
		List<Map<String, Object>> resultGroupRecords = new ArrayList<>();
		_groupRecursive(resultGroupRecords, groupMap, selectAggrArr, groupArr, supplier, null, 0);
		
		return resultGroupRecords;
	}
	
	@SuppressWarnings("unchecked")
	private static void _groupRecursive(
		List<Map<String, Object>> resultGroupRecords, 
		Map<?, ? extends Object> groupMap, 
		List<SelectInfo> selectAggrArr,
		List<GroupInfo> groupArr,
		Supplier<? extends Map<String, Object>> supplier,
		Map<String, Object> recordTmp,
		int idx
	) throws Exception {
		// Each level copies the group values chosen so far into a new map, adds its own key, and
		// turns Optional.empty back into null. At the last level, the list of rows is aggregated
		// with those values. Example: groups a and b with two rows {a:1, b:x} give one record with
		// a 1, b x and the aggregates over both rows.
		for(Object f : groupMap.keySet()) {
			Object o = groupMap.get(f);
			Map<String, Object> map = new HashMap<>();
			if(recordTmp != null) {
				map.putAll(recordTmp);
			}
			
			String g = groupArr.get(idx).grp;
			map.put(g, f.equals(Optional.empty()) ? null : f);
			
			if(idx+1 < groupArr.size()) {
				_groupRecursive(resultGroupRecords, (Map<?, ? extends Object>)o,
					selectAggrArr,
					groupArr, supplier, map, idx+1);
			}else {
				List<Map<String, Object>> list = (List<Map<String, Object>>)o;
				
				Map<String, Object> aggrRecord = aggregateProc(list, selectAggrArr, supplier, map);
				
				resultGroupRecords.add(aggrRecord);
			}
		}
	}
	private static Map<String, Object> aggregateProc(List<Map<String, Object>> list, List<SelectInfo> selectAggrArr ) throws Exception {
		return aggregateProc(list, selectAggrArr, LinkedHashMap::new, null);
	}
	/**
	 * Computes one value per aggregate column over list, reading rows by output name and starting
	 * from recordTmp's group values. count starts at 0 and counts non-null values; sum adds
	 * BigDecimals and stays null if all are null; max and min keep the larger or smaller non-null
	 * value. Example: values 3, null and 5 give count 2, sum 8, max 5, min 3.
	 */
	private static Map<String, Object> aggregateProc(List<Map<String, Object>> list, List<SelectInfo> selectAggrArr, Supplier<? extends Map<String, Object>> supplier, Map<String, Object> recordTmp ) throws Exception {
		Map<String, Object> aggrRecord = supplier.get();
		if(recordTmp != null) {
			aggrRecord.putAll(recordTmp);
		}
		for(SelectInfo info : selectAggrArr) {
			String aggr = info.aggr;
			if(aggr.equals("count")) {
				aggrRecord.put(info.name, BigDecimal.ZERO);
			}else {
				aggrRecord.put(info.name, null);
			}
			for(Map<String, Object> r : list) {
				Object recordVal = r.get(info.name);
				Object aggrVal = aggrRecord.get(info.name);
				if(aggr == null) {
					throw new RuntimeException();
				}
				if(aggr.equals("max")) {
					if(recordVal instanceof Boolean) {
						throw new Exception("集約の最大を使用する場合、取得される値に論理値は使用できません。");
					}
					if(recordVal == null && aggrVal != null) {
						aggrRecord.put(info.name, aggrVal);
					}else if(recordVal != null && aggrVal == null) {
						aggrRecord.put(info.name, recordVal);
					}else if(expProc(aggrVal, ">", recordVal)) {
						aggrRecord.put(info.name, aggrVal);
					}else {
						aggrRecord.put(info.name, recordVal);
					}
				}else if(aggr.equals("min")) {
					if(recordVal instanceof Boolean) {
						throw new Exception("集約の最小を使用する場合、取得される値に論理値は使用できません。");
					}
					
					if(recordVal == null && aggrVal != null) {
						aggrRecord.put(info.name, aggrVal);
					}else if(recordVal != null && aggrVal == null) {
						aggrRecord.put(info.name, recordVal);
					}else if(expProc(aggrVal, "<", recordVal)) {
						aggrRecord.put(info.name, aggrVal);
					}else {
						aggrRecord.put(info.name, recordVal);
					}
				}else if(aggr.equals("count")) {
					BigDecimal nowVal = (BigDecimal) aggrVal;
					if(recordVal == null) {
					}else {
						aggrRecord.put(info.name, nowVal.add(BigDecimal.ONE));
					}
				}else if(aggr.equals("sum")) {
					if(recordVal instanceof String || recordVal instanceof Boolean) {
						throw new Exception("集約の合計を使用する場合、取得される値は数値でなければなりません。");
					}else {
						if(recordVal == null) {
						}else if(recordVal instanceof BigDecimal){
							BigDecimal val = (BigDecimal) recordVal;
							BigDecimal nowVal = (BigDecimal) aggrVal;
							
							if(nowVal == null) {
								nowVal = BigDecimal.ZERO;
							}
							aggrRecord.put(info.name, nowVal.add(val));
						}
					}
				}
			}
		}
		return aggrRecord;
	}
	/**
	 * Nested-loop join of the new table's records onto the rows built so far. For each target
	 * record and joined row, every assigned join condition must hold; a passing pair yields a copy
	 * of the row with dataConfigName mapped to the record. Output is ordered by target record,
	 * then by joined row. Producing more than 1000000 rows throws.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Map<String, Object>>> joinProc(
		List<? extends Map<String, Map<String, Object>>> joinedRecords, 
		List<? extends Map<String, Object>> targetRecords,
		String dataConfigName,
		JoinOnInfo[] joinWhereList
	)throws Exception {
		List<Map<String, Object>> tgrecs = new ArrayList<>(targetRecords);
		
		List<Map<String, Map<String, Object>>> result = new ArrayList<>();
		for(int i = 0;i < tgrecs.size();i++) {
			Map<String, Object> targetMap = tgrecs.get(i);
			for(int j = 0;j < joinedRecords.size();j++) {
				
				Map<String, Map<String, Object>> joinedTableRecordMap = joinedRecords.get(j);
				boolean isAppend = true;
				
				for(JoinOnInfo joinWhere : joinWhereList) {
					if(joinWhere == null) {
						continue;
					}
					String expr = joinWhere.expr;
					
					String lwcn = joinWhere.lwcn;
					String rwcn = joinWhere.rwcn;
					
					String lwcnT = lwcn.substring(0, lwcn.indexOf("."));
					String rwcnT = rwcn.substring(0, rwcn.indexOf("."));
					
					String lwcnN = lwcn.substring(lwcn.indexOf(".") + 1);
					String rwcnN = rwcn.substring(rwcn.indexOf(".") + 1);
					
					Object lval = null;
					Object rval = null;
					
					// Either side defaults to the incoming record, so a condition such as A.id =
					// B.id works whichever side names the new table.
					Map<String, Object> lMap = targetMap;
					Map<String, Object> rMap = targetMap;
					
					if(joinedTableRecordMap.containsKey(lwcnT)) {
						lMap = joinedTableRecordMap.get(lwcnT);
					}
					if(joinedTableRecordMap.containsKey(rwcnT)) {
						rMap = joinedTableRecordMap.get(rwcnT);
					}
					lval = lMap.get(lwcnN);
					rval = rMap.get(rwcnN);
					
					if(!expProc(lval, expr, rval)) {
						isAppend = false;
						break;
					}
				}
				if(isAppend) {
					Map<String, Map<String, Object>> newJoinedMap = new HashMap<>(joinedTableRecordMap);
					
					newJoinedMap.put(dataConfigName, targetMap);
					
					result.add(newJoinedMap);
					
					if(result.size() > 1000000) {
						throw new Exception("結合処理中に100万件のデータが構築されました。データ処理件数が少なくなるように設定を調整してください。");
					}
				}
			}
		}
	
		return result;
	}
	/**
	 * Parses sql with JSqlParser, turns it into an XCSqlStatementElement through the visitor, and
	 * executes it. An overwrite data store is passed as a named parameter when given. Result rows
	 * are copied into a new XCSqlDataStore, so the caller iterates from the start. Parse errors
	 * report the token, line and column just after the last parsed token when available.
	 */
	private static XCSqlDataStore executeSql(String sql, XCSqlDataStore overwriteDataStore, String overwriteTableName) throws Exception {
		Reader reader = null;
		try {
	        ArrayList<XCSqlDataRecord> resultArray = new ArrayList<>();

			try {
		        reader = new StringReader(sql);
			    
			    CCJSqlParserManager pm = new CCJSqlParserManager();
		         
			    Statement statement = pm.parse(reader);
			    
		    	XCSqlStatementElement element = new XCSqlStatementElement();
			    StatementVisitor visitor = new XCSqlStatementVisitor(element);
			    
			    statement.accept(visitor);

			    XCSqlExecuteParams params = new XCSqlExecuteParams();
			    
			    if(overwriteDataStore != null) {
			    	params.put(overwriteTableName, overwriteDataStore);
			    }
			    Object result = element.execute(params);
			    if(result instanceof XCSqlDataStore) {
			    	XCSqlDataStore dataStore = (XCSqlDataStore)result;
			    	while(dataStore.hasNext()) {
			    		LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			    		XCSqlDataRecord record = dataStore.next();
			    		resultArray.add(record);
			    	}
			    }
			}catch(JSQLParserException ex) {
				if(ex.getCause() instanceof ParseException) {
					ParseException parseError = (ParseException)ex.getCause();
					if(parseError.currentToken != null){
						String image = "";
						int line = 0, column = 0;
						
						if(parseError.currentToken.next != null){
							image = parseError.currentToken.next.image;
							line = parseError.currentToken.next.beginLine;
							column = parseError.currentToken.next.beginColumn;
						}
						throw new Exception(new StringBuilder("SQL[文字:\"").append(image).append("\" 行:").append(line).append(" 列:").append(column).append("]付近の解析でエラーが発生しました。").toString());
					}
				}
				throw new Exception("SQLの解析でエラーが発生しました。");
			}catch(Exception ex){
				throw ex;
			}
			
			XCSqlDataStore store = new XCSqlDataStore();
			store.add(resultArray);
			return store;
		}finally {
			if(reader != null) {
				reader.close();
			}
		}
	}
	/**
	 * Per-source settings read by TableFinder and executeXCCDeviceStoreProcess. dataConfigName is
	 * the table name used in table.column references, and isBaseMode and createTime set the
	 * processing order.
	 */
	static class TableInfo {
		String dataConfigName = null;
		String dataLimitType = null;
		List<Object> columnConfig = null;
		List<Object> splitConfig = null;
		List<Object> whereConfig = null;
		Long createTime = null;
		boolean isBaseMode = false;
		String sampleData;
		String deviceName;
		String valueName;
	}
	/**
	 * grp is the output column name that rows are grouped on.
	 */
	private static class GroupInfo {
		String grp;
		GroupInfo(String grp){
			this.grp = grp;
		}
	}
	/**
	 * name is the output key the final sort reads; isDesc is true for order_type desc in any
	 * letter case.
	 */
	private static class OrderInfo {
		String cn;
		String name;
		boolean isDesc;
		OrderInfo(String name,String cn, boolean isDesc){
			this.cn = cn;
			this.name = name;
			this.isDesc = isDesc;
		}
	}	
}
