/*
 * Form bean that carries a column's UCd and name, the value field's name, type and JSON, the
 * selected column type and display name, sample data, a selection type, the return session key and
 * the base mode, exposed through plain getters and setters.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Xcd2050Bean extends FormBean {
	private static final long serialVersionUID = 1129488017641475460L;
	private String returnKey = null;
	private String columnUCd = null;
	private String columnName = null;
	private String valueFieldName = null;
	private String valueFieldType = null;
	private String valueFieldJson = null;
	private String selectColumnType = null;
	private String selectColumnDispName = null;
	private String sampleData = null;
	/**
	 * sampleDataJson is public with no accessor pair, so code reads and writes the field directly,
	 * unlike sampleData, which goes through getters and setters.
	 */
	public String sampleDataJson = null;
	/**
	 * selectType starts as "0" rather than null, so getSelectType returns "0" until a setter
	 * changes it.
	 */
	private String selectType = "0";

	private String baseMode = null;

	public String getReturnKey() {
		return returnKey;
	}

	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	public String getSampleData() {
		return sampleData;
	}

	public void setSampleData(String sampleData) {
		this.sampleData = sampleData;
	}

	public String getColumnUCd() {
		return columnUCd;
	}

	public void setColumnUCd(String columnUCd) {
		this.columnUCd = columnUCd;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getValueFieldName() {
		return valueFieldName;
	}

	public void setValueFieldName(String valueFieldName) {
		this.valueFieldName = valueFieldName;
	}

	public String getValueFieldType() {
		return valueFieldType;
	}

	public void setValueFieldType(String valueFieldType) {
		this.valueFieldType = valueFieldType;
	}

	public String getSelectColumnType() {
		return selectColumnType;
	}

	public void setSelectColumnType(String selectColumnType) {
		this.selectColumnType = selectColumnType;
	}

	public String getSelectColumnDispName() {
		return selectColumnDispName;
	}

	public void setSelectColumnDispName(String selectColumnDispName) {
		this.selectColumnDispName = selectColumnDispName;
	}

	public String getSelectType() {
		return selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	public String getValueFieldJson() {
		return valueFieldJson;
	}

	public void setValueFieldJson(String valueFieldJson) {
		this.valueFieldJson = valueFieldJson;
	}

	public String getBaseMode() {
		return baseMode;
	}

	public void setBaseMode(String baseMode) {
		this.baseMode = baseMode;
	}
}
