/*
 * Single-constant log category whose category code and string form are both "web"; XCWebLog passes
 * it on every write.
 */
package jp.co.sysarex.apl.common.log;

import jp.co.sysarex.common.log.XCLogCategory;

/**
 * web共通ログ
 *
 */
public enum XCEnumWebLog implements XCLogCategory {

    LOG_WEB    ("web");

    private String value = "";
    XCEnumWebLog(String level)
    {
        this.value = level;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

	@Override
	public String getCategoryCd() {
		return value;
	}
}
