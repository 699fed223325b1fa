/*
 * Form bean for the tag setting edit screen. It holds plain string fields for the tag setting, its
 * data source (device setting and device data), the column, condition and split settings as JSON
 * text, the sample data, and the selected column and field, plus six boolean screen-state flags.
 * Every field starts as null or false, and each accessor reads or writes one field with no check
 * or conversion. Any parsing of the JSON strings or the numeric type codes happens in the code
 * that uses the bean.
 */
package jp.co.sysarex.apl.cmd.tag;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * タグ設定　編集画面のBeanです。
 */
public class Tag2000Bean extends FormBean {
	//******************************************************************************
	//定数定義
	//******************************************************************************
	//シリアルID
	private static final long serialVersionUID = -1796257309470136618L;

	//******************************************************************************
	//変数定義
	//******************************************************************************
	/** 戻り先セッションキー */
	private String returnKey = null;

	/** タグ設定コード */
	private String tagConfigUCd = null;

	/** タグ設定名 */
	private String tagConfigName = null;

	/** 保存済みのタグ設定名 */
	private String saveConfigName = null;

	/** 機器設定コード */
	private String configUCd = null;

	/** データソースの機器設定名 */
	private String configName = null;

	/** データソースの機器データ名 */
	private String valueName = null;

	/** データソースの機器設定コード */
	private String selectConfigUCd = null;

	/** データソースの機器データコード */
	private String selectValueUCd = null;

	/** データ取得件数種別(0:1件 1:1000件) */
	private String selectDataLimitType = null;

	/** 列設定JSON */
	private String columnConfigJson = null;

	/** 条件設定JSON */
	private String whereConfigJson = null;

	/** 分割設定JSON */
	private String splitConfigJson = null;

	/** 編集情報JSON */
	private String editJson = null;

	/** サンプルデータ */
	private String sampleData = null;

	/** サンプルデータJSON(画面表示用) */
	private String sampleDataJson = null;

	/** サンプルデータ件数制限(1:制限あり) */
	private String limitSampleData = null;

	/** メッセージサービスURL */
	private String xcmqsUrl = null;

	/** 選択列コード */
	private String selectColumnUCd = null;

	/** 選択列名 */
	private String selectColumnName = null;

	/** 選択列表示名 */
	private String selectColumnDispName = null;

	/** 選択列種別 */
	private String selectColumnType = null;

	/** 選択フィールド名 */
	private String selectValueFieldName = null;

	/** 選択フィールド型 */
	private String selectValueFieldType = null;

	/** 選択フィールドJSON */
	private String selectValueFieldJson = null;

	/** 編集モード */
	public boolean isEditMode = false;

	/** 列選択済み */
	public boolean isSelectedColumn = false;

	/** 設定読み込み済み */
	public boolean isReadConfig = false;

	/** データソース選択済み */
	public boolean isSelectConfig = false;

	/** データベース保存なし */
	public boolean isNoSaveDataBase = false;

	/** 保存成功 */
	public boolean isSuccessSave = false;

	//******************************************************************************
	//ロジック
	//******************************************************************************

	/**
	 * @return returnKey
	 */
	public String getReturnKey() {
		// Returned as stored; it stays null until setReturnKey runs, since nothing here fills in a
		// default.
		return returnKey;
	}

	/**
	 * @param returnKey セットする returnKey
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * @return tagConfigUCd
	 */
	public String getTagConfigUCd() {
		return tagConfigUCd;
	}

	/**
	 * @param tagConfigUCd セットする tagConfigUCd
	 */
	public void setTagConfigUCd(String tagConfigUCd) {
		this.tagConfigUCd = tagConfigUCd;
	}

	/**
	 * @return tagConfigName
	 */
	public String getTagConfigName() {
		return tagConfigName;
	}

	/**
	 * @param tagConfigName セットする tagConfigName
	 */
	public void setTagConfigName(String tagConfigName) {
		this.tagConfigName = tagConfigName;
	}

	/**
	 * @return saveConfigName
	 */
	public String getSaveConfigName() {
		// saveConfigName and tagConfigName are set separately and never copied into each other, so
		// any comparison of the saved name with the edited one is left to the caller.
		return saveConfigName;
	}

	/**
	 * @param saveConfigName セットする saveConfigName
	 */
	public void setSaveConfigName(String saveConfigName) {
		this.saveConfigName = saveConfigName;
	}

	/**
	 * @return configUCd
	 */
	public String getConfigUCd() {
		// configUCd and selectConfigUCd are separate fields; setting one leaves the other
		// unchanged.
		return configUCd;
	}

	/**
	 * @param configUCd セットする configUCd
	 */
	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	/**
	 * @return configName
	 */
	public String getConfigName() {
		return configName;
	}

	/**
	 * @param configName セットする configName
	 */
	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * @return valueName
	 */
	public String getValueName() {
		return valueName;
	}

	/**
	 * @param valueName セットする valueName
	 */
	public void setValueName(String valueName) {
		this.valueName = valueName;
	}

	/**
	 * @return selectConfigUCd
	 */
	public String getSelectConfigUCd() {
		return selectConfigUCd;
	}

	/**
	 * @param selectConfigUCd セットする selectConfigUCd
	 */
	public void setSelectConfigUCd(String selectConfigUCd) {
		this.selectConfigUCd = selectConfigUCd;
	}

	/**
	 * @return selectValueUCd
	 */
	public String getSelectValueUCd() {
		return selectValueUCd;
	}

	/**
	 * @param selectValueUCd セットする selectValueUCd
	 */
	public void setSelectValueUCd(String selectValueUCd) {
		this.selectValueUCd = selectValueUCd;
	}

	/**
	 * @return selectDataLimitType
	 */
	public String getSelectDataLimitType() {
		// The type is kept as text; values other than "0" and "1" pass through unchecked.
		return selectDataLimitType;
	}

	/**
	 * @param selectDataLimitType セットする selectDataLimitType
	 */
	public void setSelectDataLimitType(String selectDataLimitType) {
		this.selectDataLimitType = selectDataLimitType;
	}

	/**
	 * @return columnConfigJson
	 */
	public String getColumnConfigJson() {
		// The JSON is kept as raw text and is never parsed here, so malformed JSON only fails
		// where the text is later read.
		return columnConfigJson;
	}

	/**
	 * @param columnConfigJson セットする columnConfigJson
	 */
	public void setColumnConfigJson(String columnConfigJson) {
		this.columnConfigJson = columnConfigJson;
	}

	/**
	 * @return whereConfigJson
	 */
	public String getWhereConfigJson() {
		// Like the column settings, the condition JSON is stored without any parsing or check.
		return whereConfigJson;
	}

	/**
	 * @param whereConfigJson セットする whereConfigJson
	 */
	public void setWhereConfigJson(String whereConfigJson) {
		this.whereConfigJson = whereConfigJson;
	}

	/**
	 * @return splitConfigJson
	 */
	public String getSplitConfigJson() {
		// Like the column settings, the split JSON is stored without any parsing or check.
		return splitConfigJson;
	}

	/**
	 * @param splitConfigJson セットする splitConfigJson
	 */
	public void setSplitConfigJson(String splitConfigJson) {
		this.splitConfigJson = splitConfigJson;
	}

	/**
	 * @return editJson
	 */
	public String getEditJson() {
		return editJson;
	}

	/**
	 * @param editJson セットする editJson
	 */
	public void setEditJson(String editJson) {
		this.editJson = editJson;
	}

	/**
	 * @return sampleData
	 */
	public String getSampleData() {
		// sampleData and sampleDataJson are independent, so setting one leaves the other holding
		// its earlier value.
		return sampleData;
	}

	/**
	 * @param sampleData セットする sampleData
	 */
	public void setSampleData(String sampleData) {
		this.sampleData = sampleData;
	}

	/**
	 * @return sampleDataJson
	 */
	public String getSampleDataJson() {
		return sampleDataJson;
	}

	/**
	 * @param sampleDataJson セットする sampleDataJson
	 */
	public void setSampleDataJson(String sampleDataJson) {
		this.sampleDataJson = sampleDataJson;
	}

	/**
	 * @return limitSampleData
	 */
	public String getLimitSampleData() {
		// This flag is a String, not a boolean, so comparing it with "1" is left to the caller;
		// null and other values are kept as given.
		return limitSampleData;
	}

	/**
	 * @param limitSampleData セットする limitSampleData
	 */
	public void setLimitSampleData(String limitSampleData) {
		this.limitSampleData = limitSampleData;
	}

	/**
	 * @return xcmqsUrl
	 */
	public String getXcmqsUrl() {
		// The URL is stored as given, with no trimming or format check.
		return xcmqsUrl;
	}

	/**
	 * @param xcmqsUrl セットする xcmqsUrl
	 */
	public void setXcmqsUrl(String xcmqsUrl) {
		this.xcmqsUrl = xcmqsUrl;
	}

	/**
	 * @return selectColumnUCd
	 */
	public String getSelectColumnUCd() {
		return selectColumnUCd;
	}

	/**
	 * @param selectColumnUCd セットする selectColumnUCd
	 */
	public void setSelectColumnUCd(String selectColumnUCd) {
		this.selectColumnUCd = selectColumnUCd;
	}

	/**
	 * @return selectColumnName
	 */
	public String getSelectColumnName() {
		return selectColumnName;
	}

	/**
	 * @param selectColumnName セットする selectColumnName
	 */
	public void setSelectColumnName(String selectColumnName) {
		this.selectColumnName = selectColumnName;
	}

	/**
	 * @return selectColumnDispName
	 */
	public String getSelectColumnDispName() {
		return selectColumnDispName;
	}

	/**
	 * @param selectColumnDispName セットする selectColumnDispName
	 */
	public void setSelectColumnDispName(String selectColumnDispName) {
		this.selectColumnDispName = selectColumnDispName;
	}

	/**
	 * @return selectColumnType
	 */
	public String getSelectColumnType() {
		return selectColumnType;
	}

	/**
	 * @param selectColumnType セットする selectColumnType
	 */
	public void setSelectColumnType(String selectColumnType) {
		this.selectColumnType = selectColumnType;
	}

	/**
	 * @return selectValueFieldName
	 */
	public String getSelectValueFieldName() {
		return selectValueFieldName;
	}

	/**
	 * @param selectValueFieldName セットする selectValueFieldName
	 */
	public void setSelectValueFieldName(String selectValueFieldName) {
		this.selectValueFieldName = selectValueFieldName;
	}

	/**
	 * @return selectValueFieldType
	 */
	public String getSelectValueFieldType() {
		return selectValueFieldType;
	}

	/**
	 * @param selectValueFieldType セットする selectValueFieldType
	 */
	public void setSelectValueFieldType(String selectValueFieldType) {
		this.selectValueFieldType = selectValueFieldType;
	}

	/**
	 * @return selectValueFieldJson
	 */
	public String getSelectValueFieldJson() {
		// The field JSON is stored as text, like the other JSON fields, and is not parsed here.
		return selectValueFieldJson;
	}

	/**
	 * @param selectValueFieldJson セットする selectValueFieldJson
	 */
	public void setSelectValueFieldJson(String selectValueFieldJson) {
		this.selectValueFieldJson = selectValueFieldJson;
	}

	/**
	 * @return isEditMode
	 */
	public boolean isEditMode() {
		// The flag is also a public field, so it can be read or written directly; under JavaBeans
		// naming, the pair isEditMode and setEditMode exposes it as the property "editMode".
		return isEditMode;
	}

	/**
	 * @param isEditMode セットする isEditMode
	 */
	public void setEditMode(boolean isEditMode) {
		// The setter name drops the "is" prefix, which matches the getter isEditMode for bean
		// property access.
		this.isEditMode = isEditMode;
	}

	/**
	 * @return isSelectedColumn
	 */
	public boolean isSelectedColumn() {
		// Same pattern as the edit mode flag: a public field, plus accessors that expose the
		// property "selectedColumn".
		return isSelectedColumn;
	}

	/**
	 * @param isSelectedColumn セットする isSelectedColumn
	 */
	public void setSelectedColumn(boolean isSelectedColumn) {
		this.isSelectedColumn = isSelectedColumn;
	}

	/**
	 * @return isReadConfig
	 */
	public boolean isReadConfig() {
		// Same pattern: a public field, plus accessors that expose the property "readConfig".
		return isReadConfig;
	}

	/**
	 * @param isReadConfig セットする isReadConfig
	 */
	public void setReadConfig(boolean isReadConfig) {
		this.isReadConfig = isReadConfig;
	}

	/**
	 * @return isSelectConfig
	 */
	public boolean isSelectConfig() {
		// Same pattern: a public field, plus accessors that expose the property "selectConfig".
		return isSelectConfig;
	}

	/**
	 * @param isSelectConfig セットする isSelectConfig
	 */
	public void setSelectConfig(boolean isSelectConfig) {
		this.isSelectConfig = isSelectConfig;
	}

	/**
	 * @return isNoSaveDataBase
	 */
	public boolean isNoSaveDataBase() {
		// Same pattern: a public field, plus accessors that expose the property "noSaveDataBase".
		return isNoSaveDataBase;
	}

	/**
	 * @param isNoSaveDataBase セットする isNoSaveDataBase
	 */
	public void setNoSaveDataBase(boolean isNoSaveDataBase) {
		this.isNoSaveDataBase = isNoSaveDataBase;
	}

	/**
	 * @return isSuccessSave
	 */
	public boolean isSuccessSave() {
		// Same pattern: a public field, plus accessors that expose the property "successSave"; it
		// starts as false until a caller sets it.
		return isSuccessSave;
	}

	/**
	 * @param isSuccessSave セットする isSuccessSave
	 */
	public void setSuccessSave(boolean isSuccessSave) {
		this.isSuccessSave = isSuccessSave;
	}
}
