/*
 * Carries the system settings screen's data between the request and the view: the data folder
 * path, the raw password and keyword form JSON, the system config JSON read from disk, and public
 * result flags that Sys1000View sets during a save. Every flag starts false on each new instance.
 */
package jp.co.sysarex.apl.cmd.system;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * システム設定画面のBeanです。
 *
 */
public class Sys1000Bean extends FormBean {

	/** SerialVersionUID */
	private static final long serialVersionUID = 1129488017641475460L;

	/** データフォルダ */
	private String dataFolder = null;

	/** JSON値 */
	private String valueJson = null;

	/** システム設定Json */
	private String systemConfigJson = null;

	/** 更新コマンド実行 */
	public boolean isUpdateCommand = false;
	/**
	 * isSuccess becomes true only after the password or keyword config has been written;
	 * isPasswordSuccess and isKeywordSuccess show which of the two was stored.
	 */
	public boolean isSuccess = false;
	public boolean isPasswordSuccess = false;
	public boolean isKeywordSuccess = false;

	/**
	 * The syslog flags are set by the same save but independently of the password flags;
	 * isSyslogSuccess means the config file was written and syslog was reloaded without an
	 * exception.
	 */
	public boolean isSyslogUpdateCommand = false;
	public boolean isSyslogSuccess = false;

	/**
	 * データフォルダを取得します。
	 * @return データフォルダ
	 */
	public String getDataFolder() {
		return dataFolder;
	}

	/**
	 * データフォルダを設定します。
	 * @param dataFolder データフォルダ
	 */
	public void setDataFolder(String dataFolder) {
		this.dataFolder = dataFolder;
	}

	/**
	 * JSON値を取得します。
	 * @return JSON値
	 */
	public String getValueJson() {
		return valueJson;
	}

	/**
	 * JSON値を設定します。
	 * @param valueJson JSON値
	 */
	public void setValueJson(String valueJson) {
		this.valueJson = valueJson;
	}

	/**
	 * システム設定JSONを取得します。
	 * @return システム設定JSON
	 */
	public String getSystemConfigJson() {
		return systemConfigJson;
	}

	/**
	 * システム設定JSONを設定します。
	 * @param systemConfigJson システム設定JSON
	 */
	public void setSystemConfigJson(String systemConfigJson) {
		this.systemConfigJson = systemConfigJson;
	}
}
