/*
 * Carries the error-time data retention setting: valueJson holds the settings data, isSuccess the
 * save outcome and returnKey the screen to go back to. saveErrorKeepType holds the chosen
 * retention kind, whose two defined values are the constants "1" for automatic deletion and "0"
 * for keeping the data.
 */
package jp.co.sysarex.apl.cmd.system;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * エラー時の保存設定 データBean
 */
public class Sys7000Bean extends FormBean {
	/** シリアルID */
	private static final long serialVersionUID = 1129488017641475462L;

	// 設定データ
	private String valueJson = null;

	// 保存の成否
	public boolean isSuccess = false;

	// return Key
	public String returnKey = null;

	// エラー時データ保存区分
	private String saveErrorKeepType = null;

	// エラー時データ保存区分（自動削除）
	public final String saveErrorAutoDeleteOn = "1";

	// エラー時データ保存区分（保持）
	public final String saveErrorAutoDeleteOff = "0";

	/**
	 * コンストラクタ
	 */
	public Sys7000Bean() {
	}

	/**
	 * 取得設定データの取得
	 */
	public String getValueJson() {
		return valueJson;
	}

	/**
	 * 取得設定データの設定
	 */
	public void setValueJson(String valueJson) {
		this.valueJson = valueJson;
	}

	/**
	 * 保存の成否を取得
	 */
	public boolean isSuccess() {
		return isSuccess;
	}

	/**
	 * 保存の成否を設定
	 */
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	/**
	 * return keyの取得
	 */
	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * return keyの設定
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * エラー時データ保存区分の取得
	 */
	public String getSaveErrorKeepType() {
		return saveErrorKeepType;
	}

	/**
	 * エラー時データ保存区分の設定
	 */
	public void setSaveErrorKeepType(String saveErrorKeepType) {
		// Stores any string as given; nothing here checks it against saveErrorAutoDeleteOn or
		// saveErrorAutoDeleteOff.
		this.saveErrorKeepType = saveErrorKeepType;
	}

}
