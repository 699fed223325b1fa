/*
 * Carries data between the data-selection screen handled by Xcd2060View and the screen that opened
 * it. It holds the return key, the chosen column and value-field details copied back on select,
 * and sample data built from data collection settings. Xcd2060View parses dataConfigJson into
 * sampleList, then writes sampleDataJson directly into the public field as script-ready JSON for
 * the page. DataConfigSampleRecord and its nested Field hold one setting and the fields of that
 * setting.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * ActionBeanクラスです。画面とコントローラ間でのデータ受け渡しを行います。
 *
 */
public class Xcd2060Bean extends FormBean {


	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * 戻り値
	 */
	private String returnKey = null;

	/**
	 * ユーザ選択フィールドのUUID
	 */
	private String columnUCd = null;
	/**
	 * ユーザ選択フィールドの内容
	 */
	private String columnName = null;

	/**
	 * ユーザ選択フィールドの内容
	 */
	private String valueFieldName = null;

	/**
	 * 選択フィールドの項目タイプ
	 */
	private String valueFieldType = null;

	/**
	 * 選択フィールドの値JSON文字列
	 */
	private String valueFieldJson = null;

	/**
	 * 選択フィールドのカラムタイプ
	 */
	private String selectColumnType = null;

	/**
	 * ユーザ設定カラム名
	 */
	private String selectColumnDispName = null;

	/**
	 * サンプルデータ
	 */
	private String sampleData=null;

	/**
	 * サンプルデータＪＳＯＮ
	 */
	public String sampleDataJson = null;

	/**
	 * Starts as "0" until a request sets another value.
	 */
	private String selectType = "0";
	
	/**
	 * JSON whose databases object maps each key to a further JSON string describing one setting;
	 * Xcd2060View parses it only when it is neither null nor empty.
	 */
	private String dataConfigJson = null;

	private String targetId = null;

	/**
	 * Built by Xcd2060View with one record per databases entry, in the map's iteration order.
	 */
	private DataConfigSampleRecord[] sampleList;


	/**
	 * 戻り値を取得する
	 * @return
	 */
	public String getReturnKey() {
		return returnKey;
	}
	
	/**
	 * 戻り値を指定する
	 *  @param　戻り値
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * サンプルデータを取得する
	 * @return
	 */
	public String getSampleData() {
		return sampleData;
	}

	/**
	 * サンプルデータを指定する
	 *  @param　サンプルデータ
	 */
	public void setSampleData(String sampleData) {
		this.sampleData = sampleData;
	}

	/**
	 * ユーザ選択フィールドのUUIDを取得します。
	 */
	public String getColumnUCd() {
		return columnUCd;
	}

	/**
	 * ユーザ選択フィールドのUUIDを設定します。
	 * @param columnUCd
	 */
	public void setColumnUCd(String columnUCd) {
		this.columnUCd = columnUCd;
	}
	
	/**
	 * ユーザ選択フィールドの内容を取得します。
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * ユーザ選択フィールドの内容を設定します。
	 * @param columnName
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * ユーザ選択フィールドの内容を取得します。
	 */
	public String getValueFieldName() {
		return valueFieldName;
	}

	/**
	 * ユーザ選択フィールドの内容を設定します。
	 * @param valueFieldName
	 */
	public void setValueFieldName(String valueFieldName) {
		this.valueFieldName = valueFieldName;
	}
	
	/**
	 * 選択フィールドの項目タイプ
	 */
	public String getValueFieldType() {
		return valueFieldType;
	}

	/**
	 * 選択フィールドの項目タイプ
	 */
	public void setValueFieldType(String valueFieldType) {
		this.valueFieldType = valueFieldType;
	}

	/**
	 * ユーザ設定カラムのタイプを取得します
	 */
	public String getSelectColumnType() {
		return selectColumnType;
	}
	
	/**
	 * ユーザ設定カラムのタイプを設定します
	 */
	public void setSelectColumnType(String selectColumnType) {
		this.selectColumnType = selectColumnType;
	}

	/**
	 * ユーザ設定カラム名を取得します
	 */
	public String getSelectColumnDispName() {
		return selectColumnDispName;
	}
	
	/**
	 * ユーザ設定カラム名を設定します
	 */
	public void setSelectColumnDispName(String selectColumnDispName) {
		this.selectColumnDispName = selectColumnDispName;
	}

	/**
	 * 処理区分を取得します
	 */
	public String getSelectType() {
		return selectType;
	}
	
	/**
	 * 入力タイプを設定します
	 */
	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}
	/**
	 * 選択フィールドの値JSON文字列
	 */
	public String getValueFieldJson() {
		return valueFieldJson;
	}

	/**
	 * 選択フィールドの値JSON文字列
	 */
	public void setValueFieldJson(String valueFieldJson) {
		this.valueFieldJson = valueFieldJson;
	}

	/**
	 * データ収集設定
	 */
	public String getDataConfigJson() {
		return dataConfigJson;
	}

	/**
	 * データ収集設定
	 */
	public void setDataConfigJson(String dataConfigJson) {
		this.dataConfigJson = dataConfigJson;
	}

	/**
	 * サンプルデータ
	 */
	public DataConfigSampleRecord[] getSampleList() {
		// Returns the stored array itself, so changes to its records are seen through this bean
		// too.
		return sampleList;
	}

	/**
	 * サンプルデータ
	 */
	public void setSampleList(DataConfigSampleRecord[] sampleList) {
		this.sampleList = sampleList;
	}
	/**
	 * 呼び出し元オブジェクトID
	 */
	public String getTargetId() {
		return targetId;
	}

	/**
	 * 呼び出し元オブジェクトID
	 */
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	/**
	 *　データ収集設定からレコード
	 */
	public static class DataConfigSampleRecord extends FormBean {
		public String dataConfigName = null;
		public String dataConfigUCd = null;
		public String dataLimitType = null;
		/**
		 * Fields in the order of the column or split configuration; a value stays null when the
		 * sample row has no matching key.
		 */
		public Field[] fieldList = null;
		public static class Field extends FormBean {
			public String key = null;
			/**
			 * Typed as Object because it is taken unchanged from the parsed sample row, for
			 * example a number or a string.
			 */
			public Object value = null;
			public String type = null;
		}
	}
}
