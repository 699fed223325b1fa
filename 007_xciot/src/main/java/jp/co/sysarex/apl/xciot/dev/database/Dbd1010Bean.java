/*
 * Form bean for the DB value-setting screen; it only adds a serialVersionUID to
 * DeviceValueConfigBean.
 */
package jp.co.sysarex.apl.xciot.dev.database;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
 * DB接続設定モデル<br>
 * 
 */
public class Dbd1010Bean extends DeviceValueConfigBean {

	private static final long serialVersionUID = 1129488017642475460L;
}
