/*
 * Defines the one log category used by the web framework. Its constant carries the code "web_fw",
 * and both toString and getCategoryCd return it, so the logging layer can tag output with it.
 */
package jp.co.sysarex.xc.webfw.log;

import jp.co.sysarex.common.log.XCLogCategory;

/**
 * LogCategoryインタフェースの実装クラス<br>
 * ログカテゴリを一元管理する。<br>
 */
public enum XCEnumWebFwLog implements XCLogCategory {

	/** LOG_WEBFW 固定値 */
	LOG_WEBFW("web_fw");

	private String value = "";

	private XCEnumWebFwLog(String level) {
		this.value = level;
	}

	@Override
	public String toString() {
		return value;
	}

	/** 
	 * LOG_CATEGORY_CDを取得。<br>
	 * ログ出力したいEnum項目に対応するLOG_CATEGORY_CDの値を返す<br>
	 * @return LOG_CATEGORY_CD
	 */
	@Override
	public String getCategoryCd() {
		return this.value;
	}

}
