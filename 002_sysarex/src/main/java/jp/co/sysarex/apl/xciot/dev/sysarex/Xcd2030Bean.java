/*
 * Holds a screen's form state as plain string and boolean properties, each with a getter and
 * setter that only read or write their own field. Several fields start non-null: the names as "",
 * limitSampleData as "0" and both tab states as "1". A read before any set therefore sees those
 * defaults, while the setters store whatever they are given, null included. The formula-return
 * interface method and setExprValue write the same field, so whichever runs last decides
 * getExprValue.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.apl.cmd.formula.Fml1000ReturnBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * デバイスコントローラ編集画面用Bean
 */
public class Xcd2030Bean extends FormBean implements Fml1000ReturnBean {

	/**
	 * This is the stream identifier Java serialization uses if the bean is serialized; changing it
	 * makes instances written under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * The fields defaulting to null report null from their getters until something sets them.
	 */
	private String returnKey = null;
	private String dataConfigUCd = null;
	/**
	 * These four string fields start as "" instead of null, so callers may concatenate or compare
	 * them before any set; a setter can still replace them with null.
	 */
	private String dataConfigName = "";
	private String saveConfigName = "";
	private String configUCd = null;
	private String configName = "";
	private String valueUCd = "";
	private String valueName = "";
	/**
	 * These boolean fields use an "is" prefix, but their accessors are isReadConfig/setReadConfig
	 * and similar, so the JavaBeans property names are readConfig, selectConfig, editMode,
	 * selectedColumn, successSave and noSaveDataBase.
	 */
	private boolean isReadConfig = false;
	private boolean isSelectConfig = false;
	/**
	 * Kept as a string rather than a boolean; the preview command in Xcd2021View reads a JSON key
	 * of the same name and treats only the exact value "1" as on, so null, "0" or "true" all mean
	 * off there.
	 */
	private String useCarryOver = null;
	/**
	 * A separate field from sampleData below; setSampleDataJson writes only this one and
	 * setSampleData writes only the other.
	 */
	private String sampleDataJson = null;
	private String dataConfigJson = null;
	private String tempDataConfigJson = null;
	private boolean isEditMode = false;
	private boolean isSelectedColumn = false;
	private boolean isSuccessSave = false;
	private boolean isNoSaveDataBase = false;
	private String selectConfigUCd = null;
	private String selectValueUCd = null;
	private String selectDataUseType = null;
	private String selectDataLimitType = null;
	private String editJson = null;
	private String selectColumnUCd = null;
	private String selectColumnName = null;
	private String selectColumnDispName = null;
	private String selectValueFieldName = null;
	private String selectValueFieldType = null;
	private String selectValueFieldJson = null;
	private String selectColumnType = null;
	private String columnConfigJson = null;
	private String whereConfigJson = null;
	private String splitConfigJson = null;
	/**
	 * Xcd2021View's DEVICE-PREVIEW branch reads a JSON key with this name and passes it to
	 * createCarryOverArguments only when carry-over is "1".
	 */
	private String rootColumnConfigJson = null;
	private String sampleData = null;
	/**
	 * The limit is held as the string "0", and nothing in this class parses it into a number.
	 */
	private String limitSampleData = "0";
	/**
	 * Both tab states default to the string "1" and are returned as given, with no check of the
	 * value.
	 */
	private String leftTabViewCtrl = "1";
	private String rightTabViewCtrl = "1";
	private String createTime = null;
	private String baseMode = null;
	private String targetId = null;
	/**
	 * Two setters write this field: setFmlReturnValue from the formula-return interface and
	 * setExprValue, so the later call wins.
	 */
	private String exprValue = null;
	/**
	 * Xcd2021View reads a JSON key with this name; its PREVIEW branch treats null or "" as no
	 * previous record even when carry-over is on.
	 */
	private String prevResultJson = null;
	private String previousObjectEnvName = null;
	private String previousExecuteTimeEnvName = null;

	/**
	 * 保存するデータコントローラ名を返す。
	 *
	 * @return データコントローラ名
	 */
	public String getSaveConfigName() {
		// Returns "" rather than null when no name has been set.
		return this.saveConfigName;
	}

	/**
	 * 保存するデータコントローラ名を設定する。
	 *
	 * @param saveConfigName データコントローラ名
	 */
	public void setSaveConfigName(String saveConfigName) {
		// No trimming or null check, so passing null replaces the "" default.
		this.saveConfigName = saveConfigName;
	}

	/**
	 * リターンキーを返す。
	 *
	 * @return リターンキー
	 */
	public String getReturnKey() {
		return this.returnKey;
	}

	/**
	 * リターンキーを設定する。
	 *
	 * @param returnKey リターンキー
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * 設定選択時の設定ユニークコードを返す。
	 *
	 * @return 設定選択時の設定ユニークコード
	 */
	public String getConfigUCd() {
		return configUCd;
	}

	/**
	 * 設定選択時の設定ユニークコードを設定する。
	 *
	 * @param configUCd 設定選択時の設定ユニークコード
	 */
	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	/**
	 * 設定選択時の設定名を返す。
	 *
	 * @return 設定選択時の設定名
	 */
	public String getConfigName() {
		return configName;
	}

	/**
	 * 設定選択時の設定名を設定する。
	 *
	 * @param configName 設定選択時の設定名
	 */
	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * 選択時の値名を返す。
	 *
	 * @return 設定選択時の値名
	 */
	public String getValueName() {
		return valueName;
	}

	/**
	 * 設定選択時の値名を設定する。
	 *
	 * @param valueName 設定選択時の値名
	 */
	public void setValueName(String valueName) {
		this.valueName = valueName;
	}

	/**
	 * 設定を選択しているかを返す。
	 *
	 * @return 設定を選択しているか
	 */
	public boolean isSelectConfig() {
		// The JavaBeans property for this getter is selectConfig, since the getter is
		// isSelectConfig rather than getIsSelectConfig.
		return isSelectConfig;
	}

	/**
	 * 設定を選択しているかを設定する。
	 *
	 * @param isSelectConfig 設定を選択しているか
	 */
	public void setSelectConfig(boolean isSelectConfig) {
		// Setting this flag changes no other field; isSelectedColumn and the select* codes are
		// kept separately.
		this.isSelectConfig = isSelectConfig;
	}

	/**
	 * 編集モードかを返す。
	 *
	 * @return 編集モードか
	 */
	public boolean isEditMode() {
		return isEditMode;
	}

	/**
	 * 編集モードかを設定する。
	 *
	 * @param isEditMode 編集モードか
	 */
	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}

	/**
	 * 選択カラムか有るかを返す。
	 *
	 * @return 選択カラムか有るか
	 */
	public boolean isSelectedColumn() {
		return isSelectedColumn;
	}

	/**
	 * 選択カラムか有るかを設定する。
	 *
	 * @param isSelectedColumn 選択カラムか有るか
	 */
	public void setSelectedColumn(boolean isSelectedColumn) {
		this.isSelectedColumn = isSelectedColumn;
	}

	/**
	 * 保存が成功したかを返す。
	 *
	 * @return 保存が成功したか
	 */
	public boolean isSuccessSave() {
		return isSuccessSave;
	}

	/**
	 * 保存が成功したかを設定する。
	 *
	 * @param isSuccessSave 保存が成功したか
	 */
	public void setSuccessSave(boolean isSuccessSave) {
		this.isSuccessSave = isSuccessSave;
	}

	/**
	 * 非DB保存かを返す。
	 *
	 * @return 非DB保存か
	 */
	public boolean isNoSaveDataBase() {
		// Only stores the flag; nothing in this bean acts on it.
		return isNoSaveDataBase;
	}

	/**
	 * 非DB保存かを設定する。
	 *
	 * @param isNoSaveDataBase 非DB保存か
	 */
	public void setNoSaveDataBase(boolean isNoSaveDataBase) {
		this.isNoSaveDataBase = isNoSaveDataBase;
	}

	/**
	 * 選択している設定のユニークコードを返す。
	 *
	 * @return 選択している設定のユニークコード
	 */
	public String getSelectConfigUCd() {
		return selectConfigUCd;
	}

	/**
	 * 選択している設定のユニークコードを設定する。
	 *
	 * @param selectConfigUCd 選択している設定のユニークコード
	 */
	public void setSelectConfigUCd(String selectConfigUCd) {
		this.selectConfigUCd = selectConfigUCd;
	}

	/**
	 * 選択している値のユニークコードを返す。
	 *
	 * @return 選択している値のユニークコード
	 */
	public String getSelectValueUCd() {
		return selectValueUCd;
	}

	/**
	 * 選択している値のユニークコードを設定する。
	 *
	 * @param selectValueUCd 選択している値のユニークコード
	 */
	public void setSelectValueUCd(String selectValueUCd) {
		this.selectValueUCd = selectValueUCd;
	}

	/**
	 * 選択しているデータの使用有無を返す。
	 *
	 * @return 選択しているデータの使用有無
	 */
	public String getSelectDataUseType() {
		return selectDataUseType;
	}

	/**
	 * 選択しているデータの使用有無を設定する。
	 *
	 * @param selectDataUseType 選択しているデータの使用有無
	 */
	public void setSelectDataUseType(String selectDataUseType) {
		this.selectDataUseType = selectDataUseType;
	}

	/**
	 * 選択しているデータの制限タイプを返す。
	 *
	 * @return 選択しているデータの制限タイプ
	 */
	public String getSelectDataLimitType() {
		return selectDataLimitType;
	}

	/**
	 * 選択しているデータの制限タイプを設定する。
	 *
	 * @param selectDataLimitType 選択しているデータの制限タイプ
	 */
	public void setSelectDataLimitType(String selectDataLimitType) {
		this.selectDataLimitType = selectDataLimitType;
	}

	/**
	 * 編集中の設定JSONデータを返す。
	 *
	 * @return 編集中の設定JSONデータ
	 */
	public String getEditJson() {
		return editJson;
	}

	/**
	 * 編集中の設定JSONデータを設定する。
	 *
	 * @param editJson 編集中の設定JSONデータ
	 */
	public void setEditJson(String editJson) {
		this.editJson = editJson;
	}

	/**
	 * サンプルデータのJSONデータを返す。
	 *
	 * @return サンプルデータのJSONデータ
	 */
	public String getSampleDataJson() {
		return sampleDataJson;
	}

	/**
	 * サンプルデータのJSONデータを設定する。
	 *
	 * @param sampleData サンプルデータのJSONデータ
	 */
	public void setSampleDataJson(String sampleData) {
		// Despite its parameter name, this setter fills sampleDataJson and leaves the sampleData
		// field alone.
		this.sampleDataJson = sampleData;
	}

	/**
	 * 選択したカラムのユニークコードを返す。
	 *
	 * @return 選択したカラムのユニークコード
	 */
	public String getSelectColumnUCd() {
		return selectColumnUCd;
	}

	/**
	 * 選択したカラムのユニークコードを設定する。
	 *
	 * @param selectColumnUCd 選択したカラムのユニークコード
	 */
	public void setSelectColumnUCd(String selectColumnUCd) {
		this.selectColumnUCd = selectColumnUCd;
	}

	/**
	 * 選択したカラム名を返す。
	 *
	 * @return 選択したカラム名
	 */
	public String getSelectColumnName() {
		return selectColumnName;
	}

	/**
	 * 選択したカラム名を設定する。
	 *
	 * @param selectColumnName 選択したカラム名
	 */
	public void setSelectColumnName(String selectColumnName) {
		this.selectColumnName = selectColumnName;
	}

	/**
	 * 選択したカラムの値フィールド名を返す。
	 *
	 * @return 選択したカラムの値フィールド名
	 */
	public String getSelectValueFieldName() {
		return selectValueFieldName;
	}

	/**
	 * 選択したカラムの値フィールド名を設定する。
	 *
	 * @param selectValueFieldName 選択したカラムの値フィールド名
	 */
	public void setSelectValueFieldName(String selectValueFieldName) {
		this.selectValueFieldName = selectValueFieldName;
	}

	/**
	 * 選択したカラムの値フィールドのタイプを返す。
	 *
	 * @return 選択したカラムの値フィールドのタイプ
	 */
	public String getSelectValueFieldType() {
		return selectValueFieldType;
	}

	/**
	 * 選択したカラムの値フィールドのタイプを設定する。
	 *
	 * @param selectValueFieldType 選択したカラムの値フィールドのタイプ
	 */
	public void setSelectValueFieldType(String selectValueFieldType) {
		this.selectValueFieldType = selectValueFieldType;
	}

	/**
	 * カラム設定のJSONデータを返す。
	 *
	 * @return カラム設定のJSONデータ
	 */
	public String getColumnConfigJson() {
		return columnConfigJson;
	}

	/**
	 * カラム設定のJSONデータを設定する。
	 *
	 * @param columnConfigJson カラム設定のJSONデータ
	 */
	public void setColumnConfigJson(String columnConfigJson) {
		this.columnConfigJson = columnConfigJson;
	}

	/**
	 * サンプルデータを返す。
	 *
	 * @return サンプルデータ
	 */
	public String getSampleData() {
		return sampleData;
	}

	/**
	 * サンプルデータを設定する。
	 *
	 * @param sampleData サンプルデータ
	 */
	public void setSampleData(String sampleData) {
		// Writes the plain sampleData field, which is independent of sampleDataJson.
		this.sampleData = sampleData;
	}

	/**
	 * WHERE条件JSONデータを返す。
	 *
	 * @return WHERE条件JSONデータ
	 */
	public String getWhereConfigJson() {
		return whereConfigJson;
	}

	/**
	 * WHRER条件JSONデータを設定する。
	 *
	 * @param whereConfigJson WHRER条件JSONデータ
	 */
	public void setWhereConfigJson(String whereConfigJson) {
		this.whereConfigJson = whereConfigJson;
	}

	/**
	 * 選択したカラムのタイプを返す。
	 *
	 * @return 選択したカラムのタイプ
	 */
	public String getSelectColumnType() {
		return selectColumnType;
	}

	/**
	 * 選択したカラムのタイプを設定する。
	 *
	 * @param selectColumnType 選択したカラムのタイプ
	 */
	public void setSelectColumnType(String selectColumnType) {
		this.selectColumnType = selectColumnType;
	}


	/**
	 * 選択したカラムの値フィールドのJSONデータを返す。
	 *
	 * @return 選択したカラムの値フィールドのJSONデータ
	 */
	public String getSelectValueFieldJson() {
		return selectValueFieldJson;
	}

	/**
	 * 選択したカラムの値フィールドのJSONデータを設定する。
	 *
	 * @param selectValueFieldJson 選択したカラムの値フィールドのJSONデータ
	 */
	public void setSelectValueFieldJson(String selectValueFieldJson) {
		this.selectValueFieldJson = selectValueFieldJson;
	}

	/**
	 * 分割設定JSONデータを返す。
	 *
	 * @return 分割設定JSONデータ
	 */
	public String getSplitConfigJson() {
		return splitConfigJson;
	}

	/**
	 * 分割設定JSONデータを設定する。
	 *
	 * @param splitConfigJson 分割設定JSONデータ
	 */
	public void setSplitConfigJson(String splitConfigJson) {
		this.splitConfigJson = splitConfigJson;
	}

	/**
	 * 選択したカラムの表示名を返す。
	 *
	 * @return 選択したカラムの表示名
	 */
	public String getSelectColumnDispName() {
		return selectColumnDispName;
	}

	/**
	 * 選択したカラムの表示名を設定する。
	 *
	 * @param selectColumnDispName 選択したカラムの表示名
	 */
	public void setSelectColumnDispName(String selectColumnDispName) {
		this.selectColumnDispName = selectColumnDispName;
	}

	/**
	 * XMLの設定読込状態かを返す。
	 *
	 * @return XMLの設定読込状態か
	 */
	public boolean isReadConfig() {
		return isReadConfig;
	}

	/**
	 * XMLの設定読込状態かを設定する。
	 *
	 * @param isReadConfig XMLの設定読込状態か
	 */
	public void setReadConfig(boolean isReadConfig) {
		this.isReadConfig = isReadConfig;
	}

	/**
	 * 左タブの表示状態を返す。
	 *
	 * @return 左タブの表示状態
	 */
	public String getLeftTabViewCtrl() {
		// Returns "1" until set.
		return leftTabViewCtrl;
	}

	/**
	 * 左タブの表示状態を設定する。
	 *
	 * @param leftTabViewCtrl 左タブの表示状態
	 */
	public void setLeftTabViewCtrl(String leftTabViewCtrl) {
		this.leftTabViewCtrl = leftTabViewCtrl;
	}

	/**
	 * 右タブの表示状態を返す。
	 *
	 * @return 右タブの表示状態
	 */
	public String getRightTabViewCtrl() {
		// Returns "1" until set, independently of the left tab value.
		return rightTabViewCtrl;
	}

	/**
	 * 右タブの表示状態を設定する。
	 *
	 * @param rightTabViewCtrl 右タブの表示状態
	 */
	public void setRightTabViewCtrl(String rightTabViewCtrl) {
		this.rightTabViewCtrl = rightTabViewCtrl;
	}

	/**
	 * サンプルデータの件数制限を返す。
	 *
	 * @return サンプルデータの件数制限
	 */
	public String getLimitSampleData() {
		// Returns the string "0" until set; callers that need a number must parse it themselves.
		return limitSampleData;
	}

	/**
	 * サンプルデータの件数制限を設定する。
	 *
	 * @param limitSampleData サンプルデータの件数制限
	 */
	public void setLimitSampleData(String limitSampleData) {
		this.limitSampleData = limitSampleData;
	}

	/**
	 * 設定選択時の値のユニークコードを返す。
	 *
	 * @return 設定選択時の値のユニークコード
	 */
	public String getValueUCd() {
		return valueUCd;
	}

	/**
	 * 設定選択時の値のユニークコードを設定する。
	 *
	 * @param valueUCd 設定選択時の値のユニークコード
	 */
	public void setValueUCd(String valueUCd) {
		this.valueUCd = valueUCd;
	}

	/**
	 * データ設定のJSONデータを返す。
	 *
	 * @return データ設定のJSONデータ
	 */
	public String getDataConfigJson() {
		return dataConfigJson;
	}

	/**
	 * データ設定のJSONデータを設定する。
	 *
	 * @param dataConfigJson データ設定のJSONデータ
	 */
	public void setDataConfigJson(String dataConfigJson) {
		this.dataConfigJson = dataConfigJson;
	}

	/**
	 * データ設定名を返す。
	 *
	 * @return データ設定名
	 */
	public String getDataConfigName() {
		return dataConfigName;
	}

	/**
	 * データ設定名を設定する。
	 *
	 * @param dataConfigName データ設定名
	 */
	public void setDataConfigName(String dataConfigName) {
		this.dataConfigName = dataConfigName;
	}

	/**
	 * データ設定のユニークコードを返す。
	 *
	 * @return データ設定のユニークコード
	 */
	public String getDataConfigUCd() {
		return dataConfigUCd;
	}

	/**
	 * データ設定のユニークコードを設定する。
	 *
	 * @param dataConfigUCd データ設定のユニークコード
	 */
	public void setDataConfigUCd(String dataConfigUCd) {
		this.dataConfigUCd = dataConfigUCd;
	}

	/**
	 * Null until set; the bean keeps no list of allowed modes.
	 */
	public String getBaseMode() {
		return baseMode;
	}

	public void setBaseMode(String baseMode) {
		this.baseMode = baseMode;
	}

	/**
	 * Held apart from dataConfigJson; neither setter copies into the other.
	 */
	public String getTempDataConfigJson() {
		return tempDataConfigJson;
	}

	public void setTempDataConfigJson(String tempDataConfigJson) {
		this.tempDataConfigJson = tempDataConfigJson;
	}

	/**
	 * Stored as a plain string with no format check.
	 */
	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/**
	 * Writes exprValue, the same field setExprValue writes, so a formula result replaces any value
	 * set earlier.
	 */
	@Override
	public void setFmlReturnValue(String resultValue) {
		this.exprValue = resultValue;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getExprValue() {
		return exprValue;
	}

	/**
	 * Overwrites any value left by setFmlReturnValue.
	 */
	public void setExprValue(String exprValue) {
		this.exprValue = exprValue;
	}

	public String getUseCarryOver() {
		return useCarryOver;
	}

	/**
	 * Only "1" counts as on for the preview command's same-named JSON key, and no conversion
	 * happens here.
	 */
	public void setUseCarryOver(String useCarryOver) {
		this.useCarryOver = useCarryOver;
	}

	public String getRootColumnConfigJson() {
		return rootColumnConfigJson;
	}

	/**
	 * Stored as a raw JSON string with no parsing or validation in this bean.
	 */
	public void setRootColumnConfigJson(String rootColumnConfigJson) {
		this.rootColumnConfigJson = rootColumnConfigJson;
	}

	public String getPrevResultJson() {
		return prevResultJson;
	}

	/**
	 * Kept as an unparsed JSON string; "" and null are stored as given.
	 */
	public void setPrevResultJson(String prevResultJson) {
		this.prevResultJson = prevResultJson;
	}

	public String getPreviousExecuteTimeEnvName() {
		return previousExecuteTimeEnvName;
	}

	/**
	 * Stored unchanged, and it does not affect previousObjectEnvName.
	 */
	public void setPreviousExecuteTimeEnvName(String previousExecuteTimeEnvName) {
		this.previousExecuteTimeEnvName = previousExecuteTimeEnvName;
	}

	public String getPreviousObjectEnvName() {
		return previousObjectEnvName;
	}

	public void setPreviousObjectEnvName(String previousObjectEnvName) {
		this.previousObjectEnvName = previousObjectEnvName;
	}

}
