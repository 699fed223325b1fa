/*
 * Device-config bean for updating database retrieval definitions, adding jdbcMap, an
 * insertion-ordered list of JDBC drivers.
 */
package jp.co.sysarex.apl.xciot.dev.database;

import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
 * IoTデータベース取得定義情報更新用のBeanクラス<br />
 *
 */
public class Dbd1000Bean extends DeviceConfigBean {
	private static final long serialVersionUID = -512051417953941487L;

	// JDBC接続ドライバ一覧保持
	public LinkedHashMap<String,String> jdbcMap = new LinkedHashMap<String, String>();
}
