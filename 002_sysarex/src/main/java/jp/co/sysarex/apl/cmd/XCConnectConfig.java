package jp.co.sysarex.apl.cmd;

import java.io.Serializable;

/**
 * コネクションモジュールの設定ファイルモデル。
 */
public class XCConnectConfig implements Serializable {

	/**
	 * Keep this value fixed. Changing it makes previously serialized configs fail to deserialize.
	 */
	private static final long serialVersionUID = 1014432139676428737L;

	/** アプリケーションID */
	private String applicationUId = null;
	
	/** パスワードハッシュ */
	private String pwdHash = null;
	
	/** パスワード */
	private String keyword = null;
	
	/** 保存エラー時に処理を中断するか */
	private String saveErrorSkipFlg = null;
	
	/** 保存エラー時に保存された受信データの保持期限設定 1:自動削除 0:自動削除しない */
	private String saveErrorKeepType = null;
	
	/** 保存エラー時に保存された受信データを保持する日数 */
	private String saveErrorKeepDays = null;
	
	/** 保存エラー時の処理。1:スキップ 0:リトライ */
	public static final String SAVE_ERROR_RETRY = "0";
	/**
	 * All flags are strings, and every field is null until it is set. Compare these values with
	 * equals, not ==.
	 */
	public static final String SAVE_ERROR_SKIP = "1";

	/** 保存時に保存エラーとなったデータを削除する設定 1:自動削除する 0:自動削除しない */
	public static final String SAVE_ERROR_AUTO_DELETE_ON = "1";
	public static final String SAVE_ERROR_AUTO_DELETE_OFF = "0";
	
	/**
	 * @return applicationUId
	 */
	public String getApplicationUId() {
		return applicationUId;
	}

	/**
	 * @param applicationUId セットする applicationUId
	 */
	public void setApplicationUId(String applicationUId) {
		this.applicationUId = applicationUId;
	}

	/**
	 * @return pwdHash
	 */
	public String getPwdHash() {
		return pwdHash;
	}

	/**
	 * @param pwdHash セットする pwdHash
	 */
	public void setPwdHash(String pwdHash) {
		this.pwdHash = pwdHash;
	}
	
	/**
	 * @return keyword
	 */
	public String getKeyword() {
		return keyword;
	}

	/**
	 * @param keyword セットする keyword
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * @return saveErrorSkipFlg
	 */
	public String getSaveErrorSkipFlg() {
		return saveErrorSkipFlg;
	}

	/**
	 * @param saveErrorSkipFlg セットする saveErrorSkipFlg
	 */
	public void setSaveErrorSkipFlg(String saveErrorSkipFlg) {
		this.saveErrorSkipFlg = saveErrorSkipFlg;
	}

	/**
	 * @return saveErrorKeepType
	 */
	public String getSaveErrorKeepType() {
		return saveErrorKeepType;
	}

	/**
	 * @param saveErrorKeepType セットする saveErrorKeepType
	 */
	public void setSaveErrorKeepType(String saveErrorKeepType) {
		this.saveErrorKeepType = saveErrorKeepType;
	}

	/**
	 * @return saveErrorKeepDays
	 */
	public String getSaveErrorKeepDays() {
		// The keep period is held as text, not a number. It is null until set, and nothing in this
		// class checks its range or format.
		return saveErrorKeepDays;
	}

	/**
	 * @param saveErrorKeepDays セットする saveErrorKeepDays
	 */
	public void setSaveErrorKeepDays(String saveErrorKeepDays) {
		this.saveErrorKeepDays = saveErrorKeepDays;
	}

}
