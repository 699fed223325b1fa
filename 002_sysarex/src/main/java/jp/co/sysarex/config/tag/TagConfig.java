/*
 * Serializable holder for one tag configuration: its code and display name, the chosen device and
 * device value codes, JSON text for columns, conditions, splitting and editing, sample data, a
 * selection limit type and the config file's modification time. TagManager writes it to disk and
 * reads it back as JSON with Jackson.
 */
package jp.co.sysarex.config.tag;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class TagConfig implements Serializable {
	private static final long serialVersionUID = 8428011736281080202L;
	// 設定ファイルバージョン
	private int version = 0;
	// 設定ファイルコード
	private String configUCd = null;
	// 管理名
	private String configName = null;
	// デバイスコード
	private String selectDeviceUCd = null;
	// デバイス値コード
	private String selectValueUCd = null;
	// カラム情報群
	private String columnConfigJson = null;
	// 条件情報
	private String whereConfigJson = null;
	// 分割情報
	private String splitConfigJson = null;
	// 編集情報
	private String editJson = null;
	// サンプルデータ
	private String sampleData = null;
	// 選択データ件数条件
	private String selectDataLimitType = null;
	
	/**
	 * Milliseconds since the epoch, or null when unset. Jackson writes it into the stored JSON
	 * through its getter, but readTagConfig replaces it with the file's own modification time on
	 * every read.
	 */
	private Long configLastModified = null;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getConfigUCd() {
		return configUCd;
	}

	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getSelectDeviceUCd() {
		return selectDeviceUCd;
	}

	public void setSelectDeviceUCd(String selectDeviceUCd) {
		this.selectDeviceUCd = selectDeviceUCd;
	}

	public String getSelectValueUCd() {
		return selectValueUCd;
	}

	public void setSelectValueUCd(String selectValueUCd) {
		this.selectValueUCd = selectValueUCd;
	}

	public String getColumnConfigJson() {
		return columnConfigJson;
	}

	public void setColumnConfigJson(String columnConfigJson) {
		this.columnConfigJson = columnConfigJson;
	}

	public String getWhereConfigJson() {
		return whereConfigJson;
	}

	public void setWhereConfigJson(String whereConfigJson) {
		this.whereConfigJson = whereConfigJson;
	}

	public String getSplitConfigJson() {
		return splitConfigJson;
	}

	public void setSplitConfigJson(String splitConfigJson) {
		this.splitConfigJson = splitConfigJson;
	}

	public String getEditJson() {
		return editJson;
	}

	public void setEditJson(String editJson) {
		this.editJson = editJson;
	}

	public String getSampleData() {
		return sampleData;
	}

	public void setSampleData(String sampleData) {
		this.sampleData = sampleData;
	}

	public String getSelectDataLimitType() {
		return selectDataLimitType;
	}

	public void setSelectDataLimitType(String selectDataLimitType) {
		this.selectDataLimitType = selectDataLimitType;
	}

	public Long getConfigLastModified() {
		return configLastModified;
	}

	/**
	 * Formats the timestamp with a SimpleDateFormat pattern such as yyyy/MM/dd HH:mm, and returns
	 * null when no time is set. A new formatter is built on each call, and an invalid pattern
	 * throws IllegalArgumentException.
	 */
	public String getConfigLastModified(String format) {
		if ( configLastModified == null ) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(configLastModified);
	}

	public void setConfigLastModified(Long configLastModified) {
		this.configLastModified = configLastModified;
	}
}
