package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.apl.cmd.formula.Fml1000ReturnBean;
import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * Form bean for the data edit screen. Xcd2010View fills configUCd, valueUCd, valueName,
 * dataConfigJson, useCarryOver and prevResultJson, and sets prevSessionKey from its own session
 * key before redirecting here. It implements Fml1000ReturnBean so that a formula value can be
 * handed back through setFmlReturnValue.
 */
public class Xcd2020Bean extends FormBean implements Fml1000ReturnBean
{
	/**
	 * Keep this value fixed. If instances are serialized, changing it makes earlier serialized
	 * forms unreadable.
	 */
	private static final long serialVersionUID = 1129488017641475460L;
	
	// 複数呼び出し対応
	private String returnKey = null;
	
	private String dataConfigUCd = null;
	/**
	 * Names default to "" while most codes default to null, though valueUCd defaults to "". A
	 * check for "not set" must handle both null and empty.
	 */
	private String saveConfigName = "";
	
	private String configUCd = null; 
	private String configName = "";
	private String valueUCd = "";
	private String valueName = "";
	
	// 設定読込
	private boolean isReadConfig = false;
	private boolean isSelectConfig = false;
	private boolean isViewConfig = false;
	
	// サンプルデータ
	private String sampleDataJson = null;
	
	// 変換設定
	private String dataConfigJson = null;
	private String tempDataConfigJson = null;
	private String tempDataConvertJson = null;
	private String tempDeviceValueListJson = null;
	
	// 関連
	private boolean isEditMode = false;
	private boolean isSelectedColumn = false;
	private boolean isSuccessSave = false;
	private boolean isNoSaveDataBase = false;
	/**
	 * Holds the raw string passed from Xcd2010View. Only "1" means carry-over is on; null or any
	 * other value means off.
	 */
	private String useCarryOver = null;
	
	// 保存設定 ＆ 取得条件
	private String selectConfigUCd = null;
	private String selectDataConfigUCd = null;
	private String selectValueUCd = null;
	private String selectDataUseType = null;
	private String editJson = null;
	
	// 対象項目
	private String selectColumnUCd = null;
	private String selectColumnName = null;
	private String selectColumnDispName = null;
	private String selectValueFieldName = null;
	private String selectValueFieldType = null;
	private String selectValueFieldJson = null;
	private String selectColumnType = null;
	
	// 選択項目設定
	private String columnConfigJson = null;
	
	// where句設定
	private String whereConfigJson = null;
	
	// テーブル結合設定
	private String joinConfigJson = null;
	
	// 選択サンプルデータ
	private String sampleData = null;
	
	// サンプル表示制限
	private String limitSampleData = "0";
	/**
	 * These settings are kept as strings with non-null defaults, so compare them as text, e.g.
	 * "1".equals(baseMode), not as numbers.
	 */
	private String baseMode = "1";
	private String targetId = null;

	// タブ操作制限
	private String leftTabViewCtrl = "1";
	/**
	 * Both tab controls start at "1" and stay non-null unless a caller sets null.
	 */
	private String rightTabViewCtrl = "1";
	/**
	 * exprValue has no setter of its own. Only setFmlReturnValue writes it.
	 */
	private String exprValue = null;
	
	private String previousObjectEnvName = null; 
	private String previousExecuteTimeEnvName = null;
	
	// キャリーオーバー用
	private String prevResultJson = null;
	
	// 関連データ一覧
	public static class DataConfigRecord extends FormBean{
		public String dataConfigName = null;
		public String dataConfigUCd = null;
		public String configName = null;
		public String valueName = null;
		public String totalDiskSize = null;
		public String dataLimitType = null;
		public DeviceHeaderBean device = null;
		public DeviceValueBean value = null;
		public EnumDataType dataType = EnumDataType.TYPE_NONE;
		public Long createTime = null;
		public boolean isBaseMode = false;
		public boolean isDeviceAppendButton = false;
	}
	/**
	 * -1 marks a count that was never set, which differs from 0 for an empty list. A check for
	 * "unset" must test for -1.
	 */
	private int dataConfigCount = -1;
	/**
	 * Null until setDataList is called. The getter and setter hand out and keep the same array
	 * object, so changes by a caller show up in this bean.
	 */
	private DataConfigRecord[] dataList;
	
	
	public Xcd2020Bean() {
		super();
	}
	
	/**
	 * @return saveConfigName
	 */
	public String getSaveConfigName()
	{
		return saveConfigName;
	}

	/**
	 * @param saveConfigName セットする saveConfigName
	 */
	public void setSaveConfigName(String saveConfigName)
	{
		this.saveConfigName = saveConfigName;
	}

	/**
	 * @return returnKey
	 */
	public String getReturnKey()
	{
		return returnKey;
	}

	/**
	 * @param returnKey セットする returnKey
	 */
	public void setReturnKey(String returnKey)
	{
		this.returnKey = returnKey;
	}

	/**
	 * @return configUCd
	 */
	public String getConfigUCd()
	{
		return configUCd;
	}

	/**
	 * @param configUCd セットする configUCd
	 */
	public void setConfigUCd(String configUCd)
	{
		this.configUCd = configUCd;
	}

	/**
	 * @return configName
	 */
	public String getConfigName()
	{
		return configName;
	}

	/**
	 * @param configName セットする configName
	 */
	public void setConfigName(String configName)
	{
		this.configName = configName;
	}

	/**
	 * @return valueName
	 */
	public String getValueName()
	{
		return valueName;
	}

	/**
	 * @param valueName セットする valueName
	 */
	public void setValueName(String valueName)
	{
		this.valueName = valueName;
	}

	/**
	 * @return isSelectConfig
	 */
	public boolean isSelectConfig()
	{
		return isSelectConfig;
	}

	/**
	 * @param isSelectConfig セットする isSelectConfig
	 */
	public void setSelectConfig(boolean isSelectConfig)
	{
		this.isSelectConfig = isSelectConfig;
	}

	/**
	 * @return isEditMode
	 */
	public boolean isEditMode()
	{
		return isEditMode;
	}

	/**
	 * @param isEditMode セットする isEditMode
	 */
	public void setEditMode(boolean isEditMode)
	{
		this.isEditMode = isEditMode;
	}

	/**
	 * @return isSelectedColumn
	 */
	public boolean isSelectedColumn()
	{
		return isSelectedColumn;
	}

	/**
	 * @param isSelectedColumn セットする isSelectedColumn
	 */
	public void setSelectedColumn(boolean isSelectedColumn)
	{
		this.isSelectedColumn = isSelectedColumn;
	}

	/**
	 * @return isSuccessSave
	 */
	public boolean isSuccessSave()
	{
		return isSuccessSave;
	}

	/**
	 * @param isSuccessSave セットする isSuccessSave
	 */
	public void setSuccessSave(boolean isSuccessSave)
	{
		this.isSuccessSave = isSuccessSave;
	}

	/**
	 * @return isNoSaveDataBase
	 */
	public boolean isNoSaveDataBase()
	{
		return isNoSaveDataBase;
	}

	/**
	 * @param isNoSaveDataBase セットする isNoSaveDataBase
	 */
	public void setNoSaveDataBase(boolean isNoSaveDataBase)
	{
		this.isNoSaveDataBase = isNoSaveDataBase;
	}

	/**
	 * @return selectConfigUCd
	 */
	public String getSelectConfigUCd()
	{
		return selectConfigUCd;
	}

	/**
	 * @param selectConfigUCd セットする selectConfigUCd
	 */
	public void setSelectConfigUCd(String selectConfigUCd)
	{
		this.selectConfigUCd = selectConfigUCd;
	}

	/**
	 * @return selectValueUCd
	 */
	public String getSelectValueUCd()
	{
		return selectValueUCd;
	}

	/**
	 * @param selectValueUCd セットする selectValueUCd
	 */
	public void setSelectValueUCd(String selectValueUCd)
	{
		this.selectValueUCd = selectValueUCd;
	}

	/**
	 * @return selectDataUseType
	 */
	public String getSelectDataUseType()
	{
		return selectDataUseType;
	}

	/**
	 * @param selectDataUseType セットする selectDataUseType
	 */
	public void setSelectDataUseType(String selectDataUseType)
	{
		this.selectDataUseType = selectDataUseType;
	}

	/**
	 * @return editJson
	 */
	public String getEditJson()
	{
		return editJson;
	}

	/**
	 * @param editJson セットする editJson
	 */
	public void setEditJson(String editJson)
	{
		this.editJson = editJson;
	}

	/**
	 * @return sampleDataJson
	 */
	public String getSampleDataJson()
	{
		return sampleDataJson;
	}

	/**
	 * @param sampleDataJson セットする sampleDataJson
	 */
	public void setSampleDataJson(String sampleDataJson)
	{
		this.sampleDataJson = sampleDataJson;
	}

	/**
	 * @return selectColumnUCd
	 */
	public String getSelectColumnUCd()
	{
		return selectColumnUCd;
	}

	/**
	 * @param selectColumnUCd セットする selectColumnUCd
	 */
	public void setSelectColumnUCd(String selectColumnUCd)
	{
		this.selectColumnUCd = selectColumnUCd;
	}

	/**
	 * @return selectColumnName
	 */
	public String getSelectColumnName()
	{
		return selectColumnName;
	}

	/**
	 * @param selectColumnName セットする selectColumnName
	 */
	public void setSelectColumnName(String selectColumnName)
	{
		this.selectColumnName = selectColumnName;
	}

	/**
	 * @return selectValueFieldName
	 */
	public String getSelectValueFieldName()
	{
		return selectValueFieldName;
	}

	/**
	 * @param selectValueFieldName セットする selectValueFieldName
	 */
	public void setSelectValueFieldName(String selectValueFieldName)
	{
		this.selectValueFieldName = selectValueFieldName;
	}

	/**
	 * @return selectValueFieldType
	 */
	public String getSelectValueFieldType()
	{
		return selectValueFieldType;
	}

	/**
	 * @param selectValueFieldType セットする selectValueFieldType
	 */
	public void setSelectValueFieldType(String selectValueFieldType)
	{
		this.selectValueFieldType = selectValueFieldType;
	}

	/**
	 * @return columnConfigJson
	 */
	public String getColumnConfigJson()
	{
		return columnConfigJson;
	}

	/**
	 * @param columnConfigJson セットする columnConfigJson
	 */
	public void setColumnConfigJson(String columnConfigJson)
	{
		this.columnConfigJson = columnConfigJson;
	}

	/**
	 * @return sampleData
	 */
	public String getSampleData()
	{
		return sampleData;
	}

	/**
	 * @param sampleData セットする sampleData
	 */
	public void setSampleData(String sampleData)
	{
		this.sampleData = sampleData;
	}

	/**
	 * @return whereConfigJson
	 */
	public String getWhereConfigJson()
	{
		return whereConfigJson;
	}

	/**
	 * @param whereConfigJson セットする whereConfigJson
	 */
	public void setWhereConfigJson(String whereConfigJson)
	{
		this.whereConfigJson = whereConfigJson;
	}

	/**
	 * @return selectColumnType
	 */
	public String getSelectColumnType()
	{
		return selectColumnType;
	}

	/**
	 * @param selectColumnType セットする selectColumnType
	 */
	public void setSelectColumnType(String selectColumnType)
	{
		this.selectColumnType = selectColumnType;
	}

	/**
	 * @return selectValueFieldJson
	 */
	public String getSelectValueFieldJson()
	{
		return selectValueFieldJson;
	}

	/**
	 * @param selectValueFieldJson セットする selectValueFieldJson
	 */
	public void setSelectValueFieldJson(String selectValueFieldJson)
	{
		this.selectValueFieldJson = selectValueFieldJson;
	}

	/**
	 * @return selectColumnDispName
	 */
	public String getSelectColumnDispName()
	{
		return selectColumnDispName;
	}

	/**
	 * @param selectColumnDispName セットする selectColumnDispName
	 */
	public void setSelectColumnDispName(String selectColumnDispName)
	{
		this.selectColumnDispName = selectColumnDispName;
	}

	/**
	 * @return isReadConfig
	 */
	public boolean isReadConfig()
	{
		return isReadConfig;
	}

	/**
	 * @param isReadConfig セットする isReadConfig
	 */
	public void setReadConfig(boolean isReadConfig)
	{
		this.isReadConfig = isReadConfig;
	}

	/**
	 * @return leftTabViewCtrl
	 */
	public String getLeftTabViewCtrl()
	{
		return leftTabViewCtrl;
	}

	/**
	 * @param leftTabViewCtrl セットする leftTabViewCtrl
	 */
	public void setLeftTabViewCtrl(String leftTabViewCtrl)
	{
		this.leftTabViewCtrl = leftTabViewCtrl;
	}

	/**
	 * @return rightTabViewCtrl
	 */
	public String getRightTabViewCtrl()
	{
		return rightTabViewCtrl;
	}

	/**
	 * @param rightTabViewCtrl セットする rightTabViewCtrl
	 */
	public void setRightTabViewCtrl(String rightTabViewCtrl)
	{
		this.rightTabViewCtrl = rightTabViewCtrl;
	}

	/**
	 * @return limitSampleData
	 */
	public String getLimitSampleData()
	{
		return limitSampleData;
	}

	/**
	 * @param limitSampleData セットする limitSampleData
	 */
	public void setLimitSampleData(String limitSampleData)
	{
		this.limitSampleData = limitSampleData;
	}

	/**
	 * @return valueUCd
	 */
	public String getValueUCd()
	{
		return valueUCd;
	}

	/**
	 * @param valueUCd セットする valueUCd
	 */
	public void setValueUCd(String valueUCd)
	{
		this.valueUCd = valueUCd;
	}

	/**
	 * @return dataConfigJson
	 */
	public String getDataConfigJson()
	{
		return dataConfigJson;
	}

	/**
	 * @param dataConfigJson セットする dataConfigJson
	 */
	public void setDataConfigJson(String dataConfigJson)
	{
		this.dataConfigJson = dataConfigJson;
	}

	/**
	 * @return dataConfigUCd
	 */
	public String getDataConfigUCd()
	{
		return dataConfigUCd;
	}

	/**
	 * @param dataConfigUCd セットする dataConfigUCd
	 */
	public void setDataConfigUCd(String dataConfigUCd)
	{
		this.dataConfigUCd = dataConfigUCd;
	}

	/**
	 * @return dataList
	 */
	public DataConfigRecord[] getDataList()
	{
		return dataList;
	}

	/**
	 * @param dataList セットする dataList
	 */
	public void setDataList(DataConfigRecord[] dataList)
	{
		this.dataList = dataList;
	}

	/**
	 * @return selectDataConfigUCd
	 */
	public String getSelectDataConfigUCd()
	{
		return selectDataConfigUCd;
	}

	/**
	 * @param selectDataConfigUCd セットする selectDataConfigUCd
	 */
	public void setSelectDataConfigUCd(String selectDataConfigUCd)
	{
		this.selectDataConfigUCd = selectDataConfigUCd;
	}

	/**
	 * @return baseMode
	 */
	public String getBaseMode()
	{
		return baseMode;
	}

	/**
	 * @param baseMode セットする baseMode
	 */
	public void setBaseMode(String baseMode)
	{
		this.baseMode = baseMode;
	}

	/**
	 * @return joinConfigJson
	 */
	public String getJoinConfigJson()
	{
		return joinConfigJson;
	}

	/**
	 * @param joinConfigJson セットする joinConfigJson
	 */
	public void setJoinConfigJson(String joinConfigJson)
	{
		this.joinConfigJson = joinConfigJson;
	}

	/**
	 * @return targetId
	 */
	public String getTargetId()
	{
		return targetId;
	}

	/**
	 * @param targetId セットする targetId
	 */
	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	/**
	 * @return tempDataConfigJson
	 */
	public String getTempDataConfigJson()
	{
		return tempDataConfigJson;
	}

	/**
	 * @param tempDataConfigJson セットする tempDataConfigJson
	 */
	public void setTempDataConfigJson(String tempDataConfigJson)
	{
		this.tempDataConfigJson = tempDataConfigJson;
	}

	/**
	 * @return tempDataConvertJson
	 */
	public String getTempDataConvertJson()
	{
		return tempDataConvertJson;
	}

	/**
	 * @param tempDataConvertJson セットする tempDataConvertJson
	 */
	public void setTempDataConvertJson(String tempDataConvertJson)
	{
		this.tempDataConvertJson = tempDataConvertJson;
	}

	/**
	 * @return isViewConfig
	 */
	public boolean isViewConfig()
	{
		return isViewConfig;
	}

	/**
	 * @param isViewConfig セットする isViewConfig
	 */
	public void setViewConfig(boolean isViewConfig)
	{
		this.isViewConfig = isViewConfig;
	}

	/**
	 * @return previousExecuteTimeEnvName
	 */
	public String getPreviousExecuteTimeEnvName()
	{
		return previousExecuteTimeEnvName;
	}

	/**
	 * @param previousExecuteTimeEnvName セットする previousExecuteTimeEnvName
	 */
	public void setPreviousExecuteTimeEnvName(String previousExecuteTimeEnvName)
	{
		this.previousExecuteTimeEnvName = previousExecuteTimeEnvName;
	}

	/**
	 * The value returned from the formula screen is stored as-is and read back through
	 * getExprValue.
	 */
	@Override
	public void setFmlReturnValue(String value)
	{
		this.exprValue = value;
	}
	
	public String getExprValue()
	{
		return this.exprValue;
	}

	public String getUseCarryOver() {
		return useCarryOver;
	}

	public void setUseCarryOver(String useCarryOver) {
		this.useCarryOver = useCarryOver;
	}

	public String getTempDeviceValueListJson() {
		return tempDeviceValueListJson;
	}

	public void setTempDeviceValueListJson(String tempDeviceValueListJson) {
		this.tempDeviceValueListJson = tempDeviceValueListJson;
	}

	/**
	 * @return previousObjectEnvName
	 */
	public String getPreviousObjectEnvName()
	{
		return previousObjectEnvName;
	}

	/**
	 * @param previousObjectEnvName セットする previousObjectEnvName
	 */
	public void setPreviousObjectEnvName(String previousObjectEnvName)
	{
		this.previousObjectEnvName = previousObjectEnvName;
	}

	/**
	 * @return prevResultJson
	 */
	public String getPrevResultJson()
	{
		return prevResultJson;
	}

	/**
	 * @param prevResultJson セットする prevResultJson
	 */
	public void setPrevResultJson(String prevResultJson)
	{
		this.prevResultJson = prevResultJson;
	}

	/**
	 * @return dataConfigCount
	 */
	public int getDataConfigCount()
	{
		return dataConfigCount;
	}

	/**
	 * @param dataConfigCount セットする dataConfigCount
	 */
	public void setDataConfigCount(int dataConfigCount)
	{
		this.dataConfigCount = dataConfigCount;
	}

}
