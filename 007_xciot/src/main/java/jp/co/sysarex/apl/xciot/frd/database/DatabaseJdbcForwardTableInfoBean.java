/*
 * Carries the destination table's schema, name and column list, and renders them as JSON for the
 * data-setting screen. Dbf1010View gets an instance from
 * DatabaseJdbcForwardProtocol.getRecordColumns, reads its columns to build column-editing rows,
 * and stores getResultJson on the bean as the test result.
 */
package jp.co.sysarex.apl.xciot.frd.database;

import java.util.LinkedHashMap;

import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * DB情報フォームBean.
 */
public class DatabaseJdbcForwardTableInfoBean
{
	/** テーブル名. */
	private String tableName = null;

	/** スキーマ名. */
	private String schema = null;

	/** 項目配列. */
	private DataBaseColumn[] columns = null;

	/**
	 * テーブル名を取得します。
	 *
	 * @return テーブル名
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * テーブル名をセットします。
	 *
	 * @param tableName テーブル名
	 */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	/**
	 * スキーマ名を取得します。
	 *
	 * @return スキーマ名
	 */
	public String getSchema()
	{
		return schema;
	}

	/**
	 * スキーマ名をセットします。
	 *
	 * @param schema スキーマ名
	 */
	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	/**
	 * 項目配列を取得します。
	 *
	 * @return 項目配列
	 */
	public DataBaseColumn[] getColumns()
	{
		return columns;
	}

	/**
	 * 項目配列をセットします。
	 *
	 * @param columns 項目配列
	 */
	public void setColumns(DataBaseColumn[] columns)
	{
		this.columns = columns;
	}

	/**
	 * DB列項目Bean.
	 */
	public static class DataBaseColumn extends FormBean
	{
		/** 項目名. */
		public String fieldName = null;

		/** 項目タイプ. */
		public String fieldType = null;

		/** フォワード項目タイプ. */
		public String fieldDataType = null;
		
		/** 機器ポイントデータ型. */
		public String fieldDeviceDataType = null;

		/** キー情報. */
		public String fieldPkey = "";

		/** フォワードデータタイプ. */
		public DatabaseJdbcForwardProtocol.EnumForwardDataType enumForwadDataType = DatabaseJdbcForwardProtocol.EnumForwardDataType.TYPE_NONE;
	}

	/**
	 * JSON形式で取得します。
	 *
	 * @return JSON
	 */
	@SuppressWarnings("unchecked")
	public String getResultJson()
	{
		LinkedHashMap<String, Object>map = new LinkedHashMap<String, Object>();
		map.put("schema", this.schema);
		map.put("tableName", this.tableName);

		LinkedHashMap<String, LinkedHashMap<String, Object>> columnMap = null;
		// When columns is null, the "columns" entry is written as null rather than as an empty
		// object. Each column becomes an entry keyed by fieldName, holding its forward type and,
		// only when fieldPkey is not empty, its key value. For example, a column "id" of type
		// "int" with key "1" gives columns {id: {type: int, pk: 1}}. A repeated fieldName
		// overwrites the earlier entry's value.
		if (this.columns != null) {
			columnMap = new LinkedHashMap<>();
			for (DataBaseColumn record : this.columns) {
				LinkedHashMap<String, Object> data = new LinkedHashMap<>();
				data.put("type", record.fieldDataType);
				if (!"".equals(record.fieldPkey)) {
					data.put("pk", record.fieldPkey);
				}

				columnMap.put(record.fieldName, data);
			}
		}
		map.put("columns", columnMap);
		return JsonUtils.toJson(map);
	}
}
