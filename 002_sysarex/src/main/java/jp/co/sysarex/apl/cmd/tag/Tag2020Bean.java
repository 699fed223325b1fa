/*
 * Form bean for the column-pick screen run by Tag2020View, carrying the chosen column between that
 * screen and the calling screen. On the select command, Tag2020View copies the column fields into
 * the caller's Tag2000Bean. sampleData arrives as posted text and is turned into sampleDataJson
 * for the page, and returnKey is the session key used to find the caller again.
 */
package jp.co.sysarex.apl.cmd.tag;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Tag2020Bean extends FormBean {
	//******************************************************************************
	//定数定義
	//******************************************************************************
	//シリアルID
	private static final long serialVersionUID = 1129488017641475460L;

	//******************************************************************************
	//変数定義
	//******************************************************************************
	private String returnKey = null;
	
	/**
	 * Like the other column fields below, copied as posted into the matching setSelect... setter
	 * of the caller's Tag2000Bean; nothing here checks the value.
	 */
	private String columnUCd = null;
	
	private String columnName = null;
	
	private String valueFieldName = null;
	
	private String valueFieldType = null;
	
	private String valueFieldJson = null;
	
	private String selectColumnType = null;

	private String selectColumnDispName = null;

	/**
	 * Posted text that Tag2020View turns into an object with ObjectUtil.toObject, expecting a list
	 * of maps.
	 */
	private String sampleData = null;

	/**
	 * Public with no accessors; Tag2020View assigns it directly and leaves it unchanged when
	 * converting sampleData throws.
	 */
	public String sampleDataJson = null;

	/**
	 * Starts as "0", not null, so getSelectType returns "0" until a value is set.
	 */
	private String selectType = "0";

	//******************************************************************************
	//ロジック
	//******************************************************************************

	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * Tag2020View fills this from getPrevSessionKey only while it is null, so a key posted back by
	 * the page is kept.
	 */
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

	/**
	 * @return selectType
	 */
	public String getSelectType() {
		return selectType;
	}

	/**
	 * @param selectType セットする selectType
	 */
	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	/**
	 * @return valueFieldJson
	 */
	public String getValueFieldJson() {
		return valueFieldJson;
	}

	/**
	 * @param valueFieldJson セットする valueFieldJson
	 */
	public void setValueFieldJson(String valueFieldJson) {
		this.valueFieldJson = valueFieldJson;
	}
}
