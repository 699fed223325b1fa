/*
 * Form state for the database forward connection screen, adding a force-update flag and the JDBC
 * driver choices to the shared forward-config bean. Dbf1000View replaces jdbcMap on each render
 * with a map from driver class name to display label. The flag starts as "0".
 */
package jp.co.sysarex.apl.xciot.frd.database;

import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;

/**
 * DataBase Forward接続情報フォームBean.
 */
public class Dbf1000Bean extends ForwardConfigBean
{
	private static final long serialVersionUID = -2462535671057672179L;

	/** JDBCドライバー名マップ. */
	public LinkedHashMap<String, String> jdbcMap = new LinkedHashMap<String, String>();

	/** 強制更新. */
	private String valueNameForceUpdate = "0";

	/**
	 * 強制更新を取得します。
	 *
	 * @return 強制更新
	 */
	public String getValueNameForceUpdate()
	{
		return valueNameForceUpdate;
	}

	/**
	 * 強制更新をセットします。
	 *
	 * @param valueNameForceUpdate 強制更新
	 */
	public void setValueNameForceUpdate(String valueNameForceUpdate)
	{
		this.valueNameForceUpdate = valueNameForceUpdate;
	}
	
}
