/*
 * Holds the form data of the settings import screen: the uploaded file, the task id and clear flag
 * that Sys6001View reads when polling import progress, the progress fields, and the device,
 * forward and tag record arrays. It holds no logic beyond plain accessors, and each value stays as
 * set until it is replaced. returnKey, isSuccess and the three record arrays are public fields as
 * well as having accessors, so callers can bypass the setters. The record arrays start as empty
 * arrays and the progress text fields as empty strings, while the other object references start as
 * null.
 */
package jp.co.sysarex.apl.cmd.system;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.cmd.TagBean;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;

/**
 * 設定インポート データBean
 */
public class Sys6000Bean extends FormBean {
	/** シリアルID */
	private static final long serialVersionUID = 1129488017641475460L;
	
	// 選択ファイル（エクスポート設定）
	private UploadFileBean settingExportFile = null;

	/**
	 * Upload state flag, false until set. Its accessors isUploaded and setUploaded follow the
	 * boolean bean form, so the property name is uploaded.
	 */
	private boolean isUploaded = false;

	// return Key
	public String returnKey = null;

	// 設定データ
	private String valueJson = null;

	// 保存の成否
	public boolean isSuccess = false;

	// タスクID
	private String taskId = null;

	// インポートUCD
	private String trxUcd = null;

	// 進捗解除フラグ
	private int doClear = 0;

	// デバイスデータAry
	public DeviceHeaderBean[] deviceRecordList = {};

	// プロトコルデータAry
	public ForwardBean[] forwardRecordList = {};

	// タグデータAry
	public TagBean[] tagRecordList = {};

	// インポートデータのJSON文字列
	private String inputDataJson = null;

	// サンプルファイルUCD
	private String targetFileUcd = null;

	// サンプルファイル名
	private String targetFileName = null;

	// 進捗状況 ファイル名
	private String progressFileName = "";

	// 進捗状況 ％
	private long progressNum = 0;

	// 進捗状況 メッセージ
	private String progressMessage = "";

	// 進捗状況 ステータス
	private TaskStatus progressStatus = null;

	// デバイス設定データ 取得件数
	private int deviceListNum = 0;

	// 転送設定データ 取得件数
	private int forwardListNum = 0;

	/**
	 * コンストラクタ
	 */
	public Sys6000Bean() {
	}

	/**
	 * Getter：選択ファイル（設定インポート）
	 */
	public UploadFileBean getSettingExportFile() {
		return settingExportFile;
	}

	/**
	 * Setter：選択ファイル（設定インポート）
	 */
	public void setSettingExportFile(UploadFileBean settingExportFile) {
		this.settingExportFile = settingExportFile;
	}

	public boolean isUploaded() {
		return isUploaded;
	}

	public void setUploaded(boolean isUploaded) {
		this.isUploaded = isUploaded;
	}

	/**
	 * return keyの取得
	 */
	public String getReturnKey() {
		// Sys6001View fills this from the previous session key when it is null, and uses it to
		// find the screen a back action returns to.
		return returnKey;
	}

	/**
	 * return keyの設定
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * インポートデータの取得
	 */
	public String getValueJson() {
		return valueJson;
	}

	/**
	 * インポートデータの設定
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
	 * タスクID取得
	 */
	public String getTaskId() {
		return taskId;
	}

	/**
	 * タスクID設定
	 * 
	 * @param taskId
	 */
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * インポートUCD取得
	 */
	public String getTrxUcd() {
		return trxUcd;
	}

	/**
	 * インポートUCD設定
	 * 
	 * @param trxUcd
	 */
	public void setTrxUcd(String trxUcd) {
		this.trxUcd = trxUcd;
	}

	/**
	 * [ doClear ] 進捗解除フラグ
	 */
	public int getDoClear() {
		// Sys6001View treats only the value 1 as a request to clear a finished import task. With
		// 0, the default, or any other value, it fetches progress instead.
		return doClear;
	}

	/**
	 * [ doClear ] 進捗解除フラグ
	 */
	public void setDoClear(int doClear) {
		this.doClear = doClear;
	}

	/**
	 * [ デバイスデータ ] Ary
	 */
	public DeviceHeaderBean[] getDeviceRecordList() {
		// Returns the array itself rather than a copy, so changes made by the caller show in the
		// bean.
		return deviceRecordList;
	}

	/**
	 * [ デバイスデータ ] Ary
	 */
	public void setDeviceRecordList(DeviceHeaderBean[] deviceRecordList) {
		// A null argument is stored as is and replaces the empty default array.
		this.deviceRecordList = deviceRecordList;
	}

	/**
	 * [ プロトコルデータ ] Ary
	 */
	public ForwardBean[] getForwardRecordList() {
		return forwardRecordList;
	}

	/**
	 * [ プロトコルデータ ] Ary
	 */
	public void setForwardRecordList(ForwardBean[] forwardRecordList) {
		this.forwardRecordList = forwardRecordList;
	}

	/**
	 * [ タグデータ ] Ary
	 */
	public TagBean[] getTagRecordList() {
		return tagRecordList;
	}

	/**
	 * [ タグデータ ] Ary
	 */
	public void setTagRecordList(TagBean[] tagRecordList) {
		this.tagRecordList = tagRecordList;
	}

	/**
	 * インポートデータのJSON文字列
	 */
	public String getInputDataJson() {
		return inputDataJson;
	}

	/**
	 * インポートデータのJSON文字列
	 * 
	 * @param inputDataJson 取得設定のJSON文字列
	 */
	public void setInputDataJson(String inputDataJson) {
		this.inputDataJson = inputDataJson;
	}

	/**
	 * サンプルファイルUCD
	 */
	public String getTargetFileUcd() {
		return targetFileUcd;
	}

	/**
	 * サンプルファイルUCD
	 * 
	 * @param targetFileUcd
	 */
	public void setTargetFileUcd(String targetFileUcd) {
		this.targetFileUcd = targetFileUcd;
	}

	/**
	 * サンプルファイル名
	 */
	public String getTargetFileName() {
		return targetFileName;
	}

	/**
	 * サンプルファイル名
	 * 
	 * @param targetFileName
	 */
	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}

	/**
	 * 進捗状況 ファイル名
	 */
	public String getProgressFileName() {
		return progressFileName;
	}

	/**
	 * 進捗状況 ファイル名
	 */
	public void setProgressFileName(String progressFileName) {
		this.progressFileName = progressFileName;
	}

	/**
	 * 進捗状況 ％
	 */
	public long getProgressNum() {
		return progressNum;
	}

	/**
	 * 進捗状況 ％
	 */
	public void setProgressNum(long progressNum) {
		this.progressNum = progressNum;
	}

	/**
	 * 進捗状況 メッセージ
	 */
	public String getProgressMessage() {
		return progressMessage;
	}

	/**
	 * 進捗状況 メッセージ
	 */
	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}

	/**
	 * 進捗状況 ステータス
	 */
	public TaskStatus getProgressStatus() {
		// Null until a status is set, unlike the text progress fields, which start empty.
		return progressStatus;
	}

	/**
	 * 進捗状況 ステータス
	 */
	public void setProgressStatus(TaskStatus progressStatus) {
		this.progressStatus = progressStatus;
	}

	/**
	 * デバイス設定データ 取得件数
	 */
	public int getDeviceListNum() {
		// Kept separately from deviceRecordList.length; setDeviceRecordList does not update it.
		return deviceListNum;
	}

	/**
	 * デバイス設定データ 取得件数
	 */
	public void setDeviceListNum(int deviceListNum) {
		this.deviceListNum = deviceListNum;
	}

	/**
	 * 転送設定データ 取得件数
	 */
	public int getForwardListNum() {
		// Kept separately from forwardRecordList.length; setForwardRecordList does not update it.
		return forwardListNum;
	}

	/**
	 * 転送設定データ 取得件数
	 */
	public void setForwardListNum(int forwardListNum) {
		this.forwardListNum = forwardListNum;
	}

}
