/*
 * Defines the base for device protocol drivers: subclasses supply connection, reading, command
 * execution, store and write-object hooks, while this class adds defaults and a shared converter
 * that reshapes read results into a columns/records map. The converter is driven by the value's
 * "dataConvertJson" setting. defaultConvertRecord parses its column and record definitions and
 * deep-copies each raw element through Jackson so numbers become BigDecimal. convertObject then
 * evaluates each record's JsonPath expressions, optionally decoding byte lists into numbers or
 * strings. resultMap, getResultColumns and getResultRecords build and read the same two-key map,
 * so they must stay in step.
 */
package jp.co.sysarex.process.device.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.utils.XCStringUtils;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.protocol.common.unsigned.UByte;
import jp.co.sysarex.protocol.common.unsigned.UInteger;
import jp.co.sysarex.protocol.common.unsigned.ULong;
import jp.co.sysarex.protocol.common.unsigned.UShort;

public abstract class AbstractProtocol {
	/**
	 * プロトコル接続用の接続先URLを取得します。
	 * @param deviceConfig
	 * @return
	 */
	public abstract String getUrl(DeviceConfig deviceConfig);

	/**
	 * プロトコル接続用の接続先デバイスを取得します。
	 * @param vConfig
	 * @return
	 */
	public abstract String getDevice(DeviceValueConfig vConfig);

	/**
	 * プロトコル接続中にエラーの場合の再接続をリトライする間隔の時間
	 * @return
	 */
	public abstract int getConnectRetryTm();

	/**
	 * デバイス値取得単位の時間
	 * @return
	 */
	public abstract int getCycleTm();

	/**
	 * デバイス値更新を行うかどうかチェックします。
	 * @return
	 */
	public boolean isEnableResult(DeviceValueConfig vConfig) {
		// Always true here, so every value is updated unless a subclass overrides this.
		return true;
	}

	/**
	 * 次回サイクルタイムを取得します。
	 * @param valueUCd
	 * @return nullの場合はサイクルタイム間隔
	 */
	public Integer getNextCycleTm(String valueUCd) {
		// Returns null for every value code, so by default no value gets its own next cycle time.
		return null;
	}

	/**
	 * プロトコル側のデバイス参照のリロードを行います。
	 * @throws ProtocolException
	 */
	public abstract void reload(DeviceConfig deviceConfig)
			throws ProtocolException;

	/**
	 * デバイス接続してください。
	 * @throws ProtocolException
	 */
	public abstract void connect() throws ProtocolException;

	/**
	 * デバイス切断してください。
	 * @throws ProtocolException
	 */
	public abstract void close() throws ProtocolException;

	/**
	 * デバイス接続しているかどうか戻してください。
	 * @return
	 */
	public abstract boolean isConnect() throws ProtocolException;

	/**
	 * デバイスから値を取得します。
	 * @param vConfig
	 * @param params プロトコル側から戻されるパラメータ。
	 * @return
	 * @throws ProtocolException
	 */
	public abstract Object read(DeviceValueConfig vConfig, ProtocolReadParams params)
			throws ProtocolException;

	/**
	 * 実行後に呼びだされる。
	 * @param vConfig
	 * @param params
	 * @throws ProtocolException
	 */
	public void readComplete(DeviceValueConfig vConfig, ProtocolReadParams params, Object result) throws ProtocolException {}

	/**
	 * コマンド実行します。
	 * @param pCommand
	 * @throws Exception
	 */
	public abstract void executeCommand(ProtocolCommand pCommand) throws Exception;

	/**
	 * Maps type codes to display labels, starting with "str" and "num", the same two codes Column
	 * accepts; each instance gets its own map through the anonymous subclass initializer.
	 */
	private HashMap<String, String> dataTypeMap = new HashMap<String, String>() {
		{
			put("str", "文字");
			put("num", "数値");
		}
	};

	public HashMap<String, String> getDataTypeMap() {
		return dataTypeMap;
	}

	/**
	 * Replaces the map reference, so later addDataTypeMap calls write into the map passed here,
	 * which the caller still shares.
	 */
	public void setDataTypeMap(HashMap<String, String> dataTypeMap) {
		this.dataTypeMap = dataTypeMap;
	}
	/**
	 * Adds or overwrites one label; an existing code keeps its key with the new label.
	 */
	public void addDataTypeMap(String typ, String label) {
		this.dataTypeMap.put(typ, label);
	}

	/**
	 * データ型変更時の処理クラス
	 */
	public abstract class ProcessDataTypeUpdate {
		/**
		 * Declared in a non-static inner class, so each implementation is bound to an enclosing
		 * protocol instance.
		 */
		abstract public void updateData() throws Exception;
	}

	/**
	 * ストア設定を取得します。
	 * @param vConfig
	 */
	public abstract XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig, XCDataJsonStore.XCDataJsonStoreConfig defaultStoreObject) throws Exception;

	/**
	 * ストア設定を取得します。
	 * @param vConfig
	 */
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig) throws Exception {
		XCDataJsonStore.XCDataJsonStoreConfig config = new XCDataJsonStore.XCDataJsonStoreConfig();
		// Builds a default store configuration indexed on field "k" under the name "idx01", then
		// lets the subclass overload adjust or replace it.
		config.setIndexFieldName("idx01", "k");
		return this.getStoreConfigObject(vConfig, config);
	}

	/**
	 * PLC側へのオブジェクトを取得します。
	 * @param vConfig
	 * @param value PLC等の書き込みデータ
	 */
	public abstract ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object value, ProtocolReadParams params) throws Exception;

	/**
	 * PLC側への一括書き込みのオブジェクトを取得します。
	 * @param vConfig
	 * @param result
	 * @return
	 */
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result) throws Exception {
		// Null by default, meaning no block write object is produced unless a subclass overrides
		// this.
		return null;
	}

	/**
	 * 実際のデータタイプ
	 * @return
	 * @throws Exception 
	 */
	public abstract EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception;

	/**
	 * データベースタイプを取得します。
	 * @param deviceConfig
	 * @param vConfig
	 * @return
	 */
	public String getDatabaseType(DeviceConfig deviceConfig, DeviceValueConfig vConfig) {
		// Read straight from the value's "databaseType" setting; the device configuration is not
		// used here.
		String databaseType = vConfig.getStrConfig("databaseType");
		return databaseType;
	}

	/**
	 * データコンバートの設定があるかどうかチェックします。
	 * @param deviceConfig
	 * @param vConfig
	 * @return
	 */
	public boolean hasConvertJson(DeviceConfig deviceConfig, DeviceValueConfig vConfig) {
		// Conversion is on only when "dataConvertJson" is present and non-empty;
		// defaultConvertRecord applies the same test and also turns it off in column test mode.
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		boolean isConvertProcess = true;
		if (dataConvertJson == null || dataConvertJson.length() == 0) {
			isConvertProcess = false;
		}
		return isConvertProcess;
	}

	/**
	 * 独自プロトコルでの集約データのコンバートを行う場合のデータ集約クラス
	 */
	public static class ColumnsMap implements Serializable {
		private static final long serialVersionUID = -5525666835733849035L;
		
		/**
		 * Maps each column name to an attribute map holding "fieldType"; insertion order is kept,
		 * so columns come out in the order they were put.
		 */
		public LinkedHashMap<String, LinkedHashMap<String, Object>> columnMap = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
		/**
		 * Maps key column names to field types, a subset of columnMap filled only by putKey;
		 * convertObject copies these keys from each input map into every output record.
		 */
		public LinkedHashMap<String, Object> keyMap = new LinkedHashMap<String, Object>();
		/**
		 * Putting the same column again replaces its attributes but keeps its original position.
		 */
		public void put(String column, String fieldType) {
			LinkedHashMap<String, Object> attr = new LinkedHashMap<String, Object>() {
				private static final long serialVersionUID = 6461449147844019406L;
				{
					put("fieldType", fieldType);
				}
			};
			this.columnMap.put(column, attr);
		}
		/**
		 * Registers the column normally and also marks it as a key.
		 */
		public void putKey(String column, String fieldType) {
			this.put(column, fieldType);
			this.keyMap.put(column, fieldType);
		}
	}

	/**
	 * プロトコルでのデータ集約のリターンオブジェクト
	 * @param columnMap
	 * @param records
	 * @return
	 */
	public LinkedHashMap<String, Object> resultMap(ColumnsMap columnMap, List<Object> records) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		// Stores the live columnMap of the ColumnsMap, not a copy; a null ColumnsMap gives a null
		// "columns" entry.
		map.put("columns", columnMap==null ? null : columnMap.columnMap);
		map.put("records", records);
		return map;
	}

	public Object getResultColumns(Object result) {
		if (result == null) {
			return null;
		}
		// Assumes result came from resultMap; any other non-null object fails with
		// ClassCastException.
		LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) result;
		return map.get("columns");
	}

	public Object getResultRecords(Object result) {
		if (result == null) {
			return null;
		}
		// Same cast as getResultColumns; null in gives null out.
		LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) result;
		return map.get("records");
	}

	/**
	 * NumberのオブジェクトをBigDecimalに変換します。
	 * @param value
	 * @return
	 */
	protected static BigDecimal numberToBigDecimal(Number value) {
        // Each branch goes through the decimal string form, so a Float 0.1f becomes 0.1 rather
        // than its exact binary value, and a Byte is widened first. Null or any other Number
        // subtype, such as BigInteger, yields null.
        BigDecimal result = null;
        if (value instanceof BigDecimal) {
        	// 勝手に変換しないでや!!
        	result = (BigDecimal) value;
        }
        else if (value instanceof Byte) {
			Byte v = (Byte) value;
			result = new BigDecimal(v.shortValue()+"");
        } else if (value instanceof Short) {
			Short v = (Short) value;
			result = new BigDecimal(v.shortValue()+"");
        } else if (value instanceof Integer) {
			Integer v = (Integer) value;
			result = new BigDecimal(v.intValue()+"");
        } else if (value instanceof Long) {
			Long v = (Long) value;
			result = new BigDecimal(v.longValue()+"");
        } else if (value instanceof Float) {
			Float v = (Float) value;
			result = new BigDecimal(v.floatValue()+"");
        } else if (value instanceof Double) {
			Double v = (Double) value;
			result = new BigDecimal(v.doubleValue()+"");
        }
		return result;
	}
	/**
	 * One column definition from dataConvertJson: name and type are required, type must be "str"
	 * or "num", and "priKey" defaults to false when absent.
	 */
	protected static class Column {
		public String name = null;
		public boolean isPriKey = false;
		public String type = null;
		@SuppressWarnings("unchecked")
		public Column(Map<String, Object> column) throws Exception {
			this.name = (String) column.get("name");
			this.type = (String) column.get("type");
			if (column.get("priKey") != null) {
				// A non-Boolean "priKey" value fails the cast here with ClassCastException.
				this.isPriKey = (Boolean) column.get("priKey");
			}
			if (this.name == null || this.name.length() == 0) {
				throw new Exception("columnsの項目のname設定がありません");
			}
			if (this.type == null || this.type.length() == 0) {
				throw new Exception("columnsの項目のtype設定がありません");
			}
			if (!"str".equals(this.type) && !"num".equals(this.type)) {
				throw new Exception("columnsの項目のtype値異常");
			}
		}
	}
	/**
	 * One cell of a record definition: "fn" is the JsonPath expression, optionally wrapped in a
	 * decode function, and "fv" is a constant used when no "fn" is given.
	 */
	protected static class RecordColumn {
		public String columnName = null;
		public String fieldName = null;
		public Object fieldValue = null;
		@SuppressWarnings("unchecked")
		public RecordColumn(String columnName, Map<String, Object> recordColumn) throws Exception {
			this.columnName = columnName;
			this.fieldName = (String) recordColumn.get("fn");
			// An empty "fn" is treated as absent, so convertObject takes the constant-value path.
			if (this.fieldName != null && this.fieldName.length() == 0) {
				this.fieldName = null;
			}
			Object fv = recordColumn.get("fv");
			// Only strings and numbers are kept as constants; numbers become BigDecimal, and any
			// other fv type leaves fieldValue null.
			if (fv instanceof String) {
				fieldValue = (String) fv;
			}
			if (fv instanceof Number) {
				fieldValue = AbstractProtocol.numberToBigDecimal((Number) fv);
			}
		}
	}
	/**
	 * Ordered cells of one output record, in the order the record definition map's keySet yields
	 * them.
	 */
	protected static class Record {
		public ArrayList<RecordColumn> array = new ArrayList<RecordColumn>();
		public Record() {
		}
		public void add(RecordColumn recordColumn) {
			this.array.add(recordColumn);
		}
		public int size() {
			return this.array.size();
		}
		public RecordColumn get(int idx) {
			return this.array.get(idx);
		}
		public RecordColumn[] toArray() {
			return this.array.toArray(new RecordColumn[0]);
		}
	}

	/**
	 * KEYで割り込む場合のための処理クラスのインターフェース
	 */
	public interface KeyInterruptInterface {
		/**
		 * KEYで割り込む処理
		 * @param keyColumnName columsのkeyで指定した場合の項目名称
		 * @param keyValue
		 * @param convRecordArray 値をコンバートしたレコードの配列
		 * @param convRecordIdx convRecordArrayのレコードの場所の値
		 * @return
		 * @throws Exception 
		 */
		public Object process(String keyColumnName, Object keyValue, ArrayList<AbstractProtocol.Record> convRecordArray, int convRecordIdx) throws Exception;
	}

	/**
	 * 独自プロトコルでの汎用データ集約方法
	 * @param vConfig
	 * @param result Object型の配列
	 * @return "columns"フィールド
	 * @throws Exception 
	 */
	protected Object defaultConvertRecord(DeviceValueConfig vConfig, ArrayList<Object> result, ColumnsMap defaultColumns, KeyInterruptInterface keyIntProcess) throws Exception {
		// Delegates with isArrayData false, so without conversion and without defaultColumns only
		// the first element is returned.
		return defaultConvertRecord(vConfig, result, defaultColumns, false, keyIntProcess);
	}
	/**
	 * 独自プロトコルでの汎用データ集約方法
	 * @param vConfig
	 * @param result Object型の配列
	 * @return "columns"フィールド and "records"フィールド
	 * @throws Exception 
	 */
	protected Object defaultConvertRecord(DeviceValueConfig vConfig, ArrayList<Object> result, ColumnsMap defaultColumns, boolean isArrayData, KeyInterruptInterface keyIntProcess) throws Exception {
		// columnTestMode 1 forces the raw path and returns just the first raw element, ignoring
		// dataConvertJson.
		int columnTestMode = vConfig.getIntConfig("columnTestMode", 0);
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		boolean isConvertProcess = true;
		if (dataConvertJson == null || dataConvertJson.length() == 0) {
			isConvertProcess = false;
		}
		if (columnTestMode == 1) {
			isConvertProcess = false;
		}
		if (result == null) {
			return null;
		}

		if (!isConvertProcess) {
			// 通常のデータをそのまま返します。
			if (columnTestMode == 1) {
				return result.get(0);
			}
			// With defaultColumns the whole raw list is wrapped as records under those columns;
			// otherwise isArrayData decides between the whole list and its first element.
			if (defaultColumns != null && (result instanceof List<?>)) {
				return this.resultMap(defaultColumns, result);
			}
			if (isArrayData && (result instanceof List<?>)) {
				return (List<?>) result;
			}
			// An empty result list makes get(0) throw IndexOutOfBoundsException.
			return result.get(0);
		}
		// データをコンバートします。
		LinkedHashMap<String, Column> convColumnMap = new LinkedHashMap<String, Column>();
		ArrayList<Record> convRecordArray = new ArrayList<Record>();

		// dataConvertJson holds a "columns" list of definitions and a "records" list, each record
		// mapping column names to an object with "fn" and/or "fv".
		Map<String, Object> convertMap = JsonUtils.toMap(dataConvertJson);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> columns = (List<Map<String, Object>>) convertMap.get("columns");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> records = (List<Map<String, Object>>) convertMap.get("records");
		for (Map<String, Object> column: columns) {
			Column col = new Column(column);
			// Column names must be unique; a repeat throws before any record is parsed.
			if (convColumnMap.get(col.name) != null) {
				throw new Exception("項目名["+col.name+"]が重複しています。");
			}
			convColumnMap.put(col.name, col);
		}
		for (Map<String, Object> record: records) {
			Record rec = new Record();
			for (String columName : record.keySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> recordColumn = (Map<String, Object>) record.get(columName);
				RecordColumn col = new RecordColumn(columName, recordColumn);
				rec.add(col);
			}
			convRecordArray.add(rec);
		}

		ObjectMapper mapper = new ObjectMapper();
		ObjectReader objectReader = null;
		ObjectWriter objectWriter =  null;

		// Mapにする場合はすべての型をBigDecimalにします
		mapper = new ObjectMapper();
		// Registering a BigDecimal deserializer for Number makes numbers in the untyped copy read
		// back as BigDecimal, e.g. an int 5 in the raw data becomes BigDecimal 5.
		SimpleModule module = new SimpleModule();
		module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
			private static final long serialVersionUID = 7928507881364343061L;
		});
		mapper.registerModule(module);
		objectReader = mapper.readerFor(Object.class);
		objectWriter = mapper.writerFor(Object.class);

		// The output "columns" come from the JSON definitions only, not from defaultColumns, even
		// though key columns from defaultColumns may be added to records.
		ColumnsMap fields = new ColumnsMap();
		for (String columnName : convColumnMap.keySet()) {
			Column column = convColumnMap.get(columnName);
			fields.put(columnName, column.type);
		}
		// Missing-data policy: "1" stores null for an unresolved field, and other values omit it.
		// The unset default "-1" becomes "0" for GeneralMqttProtocol, where a JsonPath failure
		// then raises an error.
		String dataNotAcquiredHandling = vConfig.getStrConfig("dataNotAcquiredHandling", "-1");
		if ("-1".equals(dataNotAcquiredHandling)) {
			String protocolClassName = this.getProtocolClassName();
			if ("GeneralMqttProtocol".equals(protocolClassName)) {
				dataNotAcquiredHandling = "0";
			}
		}
		ArrayList<Object> resultArray = new ArrayList<Object>();
		// Each raw element is written to JSON bytes and read back as an untyped copy. Each element
		// produces one output record per record definition, so 3 elements and 2 definitions give 6
		// records.
		for (int i=0; i<result.size(); i++) {
			Object value = result.get(i);
			byte[] bytes = objectWriter.writeValueAsBytes(value);
			Object objectValue = objectReader.readValue(bytes);
			ArrayList<Object> array = this.convertObject(objectValue, defaultColumns, convRecordArray, keyIntProcess, convColumnMap, dataNotAcquiredHandling);
			for (Object v : array) {
				resultArray.add(v);
			}
		}
		return this.resultMap(fields, resultArray);
	}
	/**
	 * Turns one copied input element into one map per record definition. Each cell is resolved
	 * from a constant, a JsonPath read, or a decoded byte list; key columns and the definition's
	 * index as "xccRowNo" are then added.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Object> convertObject(Object objectValue, ColumnsMap defaultColumns, ArrayList<Record> convRecordArray, KeyInterruptInterface keyIntProcess, LinkedHashMap<String, Column> convColumnMap, String dataNotAcquiredHandling) throws Exception {
		ArrayList<Object> array = new ArrayList<Object>();
		// These are the recognised decode-function prefixes; no name is a prefix of another, so
		// the unordered HashMap scan finds the same match whatever its order.
		HashMap<String, String> funcMap = new HashMap<String, String>();
		funcMap.put("BYTE", "BYTE");
		funcMap.put("SHORT", "SHORT");
		funcMap.put("INT", "INT");
		funcMap.put("LONG", "LONG");
		funcMap.put("UBYTE", "UBYTE");
		funcMap.put("USHORT", "USHORT");
		funcMap.put("UINT", "UINT");
		funcMap.put("ULONG", "ULONG");
		funcMap.put("FLOAT", "FLOAT");
		funcMap.put("DOUBLE", "DOUBLE");
		funcMap.put("STR_SJIS", "STR_SJIS");
		funcMap.put("STR_UTF8", "STR_UTF8");

		for (int i=0; i<convRecordArray.size(); i++) {
			Record record = convRecordArray.get(i);
			LinkedHashMap<String, Object> resultRecordMap = new LinkedHashMap<String, Object>();
			for (int j=0; j<record.size(); j++) {
				RecordColumn recordColumn = record.get(j);
				String columnName = recordColumn.columnName;
				String fieldName = recordColumn.fieldName;
				Object fieldValue = recordColumn.fieldValue;
				// With no expression, the constant is used when present; otherwise the column is
				// omitted from this record.
				if (fieldName == null || fieldName.length() == 0) {
					if (fieldValue != null) {
						resultRecordMap.put(columnName, fieldValue);
					}
					continue;
				}
				String funcName = null;
				try {
					for (String key : funcMap.keySet()) {
						// A function applies only when the expression starts with its name, e.g.
						// "UINT($.d)" matches UINT and not INT.
						if (fieldName.indexOf(key) == 0) {
							funcName = key;
							break;
						}
					}
					if (funcName != null) {
						String fn = funcName+"(";
						int startIndex = fieldName.indexOf(fn);
						// Strips the wrapper before the read, e.g. "INT($.a.b)" becomes "$.a.b".
						fieldName = fieldName.substring(startIndex + fn.length(), fieldName.length() - 1);
					}
					Object v = null;
					try {
						// JsonPath failures are caught here. Only GeneralMqttProtocol with policy
						// "0" rethrows, and the outer handler turns that into a DEVP-E0400 or
						// DEVP-E0401 warning; every other case continues with v null.
						v = JsonPath.read(objectValue, fieldName, new Predicate[0]);
					}
					catch (Exception ex) {
						String protocolClassName = this.getProtocolClassName();
						if ("GeneralMqttProtocol".equals(protocolClassName)) {
							if ("0".equals(dataNotAcquiredHandling)) {
								throw ex;
							}
							else if ("1".equals(dataNotAcquiredHandling)) {
								v = null;
							}
						}
					}

					if (funcName != null) {
						if (v != null) {
							// A decode function expects the path to resolve to a list of numbers;
							// each is reduced to its low 8 bits, so 300 becomes 44 and -1 becomes
							// 255, stored as byte -1.
							List<Object> list = (List<Object>) v;
							byte[] bytes = new byte[list.size()];
							for (int k=0; k<list.size(); k++) {
								Object obj = list.get(k);
								BigDecimal b = new BigDecimal(obj+"");
								int n = b.intValue() & 0xFF;
								bytes[k] = (byte)n;
							}
							// ByteBuffer reads big-endian from the start: INT over [0,0,1,2] gives
							// 258. Extra bytes are ignored, and too few bytes raise
							// BufferUnderflowException, reported as DEVP-E0401.
							ByteBuffer buf = ByteBuffer.wrap(bytes);
							Object result = null;
							if ("BYTE".equals(funcName)) {
								result = buf.get();
							}
							else if ("SHORT".equals(funcName)) {
								result = buf.getShort();
							}
							else if ("INT".equals(funcName)) {
								result = buf.getInt();
							}
							else if ("LONG".equals(funcName)) {
								result = buf.getLong();
							}
							else if ("UBYTE".equals(funcName)) {
								result = UByte.valueOf(buf.get());
							}
							else if ("USHORT".equals(funcName)) {
								result = UShort.valueOf(buf.getShort());
							}
							else if ("UINT".equals(funcName)) {
								result = UInteger.valueOf(buf.getInt());
							}
							else if ("ULONG".equals(funcName)) {
								result = ULong.valueOf(buf.getLong());
							}
							else if ("FLOAT".equals(funcName)) {
								result = buf.getFloat();
							}
							else if ("DOUBLE".equals(funcName)) {
								result = (Double) buf.getDouble();
							}
							else if ("STR_SJIS".equals(funcName)) {
								// String functions decode the whole byte list, not a fixed width,
								// before XCStringUtils.convertString is applied.
								result = XCStringUtils.convertString(new String(bytes, "SJIS"));
							}
							else if ("STR_UTF8".equals(funcName)) {
								result = XCStringUtils.convertString(new String(bytes, "UTF-8"));
							}
							else {
								// 未対応
								throw new ProtocolWarnException("DEVP-E0402", "項目設定実行エラー:集約関数["+funcName+"]が定義されていません。");
							}
							resultRecordMap.put(columnName, result);
						}
						else {
							// A null read leaves the column out unless the policy is "1".
							if ("1".equals(dataNotAcquiredHandling)) {
								// 未取得の場合はnullを入れます。
								resultRecordMap.put(columnName, null);
							}
						}
					}
					else {
						if (v != null) {
							resultRecordMap.put(columnName, v);
						}
						else {
							if ("1".equals(dataNotAcquiredHandling)) {
								// 未取得の場合はnullを入れます。
								resultRecordMap.put(columnName, null);
							}
						}
					}
				}
				catch (ProtocolWarnException pe) {
					// Warnings that already carry a code pass through unchanged; other exceptions
					// are printed and wrapped, with the code depending on whether a function was
					// involved.
					throw pe;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					if (funcName != null) {
						throw new ProtocolWarnException("DEVP-E0401", "項目設定実行エラー:集約関数["+funcName+"]の実行エラーです。");
					}
					else {
						throw new ProtocolWarnException("DEVP-E0400", "項目設定実行エラー:項目["+fieldName+"]を取得できません。");
					}
				}
			}
			// Key columns are copied from the top level of the input map by name. A non-null
			// result from keyIntProcess replaces the value, and null values are left out.
			if (defaultColumns != null && (objectValue instanceof Map)) {
				Map<String, Object> objectValueMap = (Map<String, Object>) objectValue;
				for (String keyColumnName : defaultColumns.keyMap.keySet()) {
					Object value = objectValueMap.get(keyColumnName);
					if (keyIntProcess != null) {
						Object v = keyIntProcess.process(keyColumnName, value, convRecordArray, i);
						if (v != null) {
							value = v;
						}
					}
					if (value != null) {
						resultRecordMap.put(keyColumnName, value);
					}
				}
			}
			// xccRowNo is the record definition's index, starting at 0, not the input element's
			// index, so it repeats across input elements.
			resultRecordMap.put("xccRowNo", i);
			array.add(resultRecordMap);
		}
		return array;
	}

	/**
	 * Returns the runtime simple class name of the subclass, which is compared against
	 * "GeneralMqttProtocol" to pick that protocol's missing-data behaviour.
	 */
	protected String getProtocolClassName() {
		return this.getClass().getSimpleName();
	}
}
