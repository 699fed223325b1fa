package jp.co.sysarex.common.log;

/**
 * ログカテゴリのインタフェース<br>
 * カテゴリコードはlog4j2のロガー名として使用する(例:web_fw、web、db)。<br>
 */
public interface XCLogCategory {

	/**
	 * ログカテゴリコードを取得する。<br>
	 * @return ログカテゴリコード(ロガー名)
	 */
	public String getCategoryCd();

}
