/*
 * Form bean for the MQTT forward connection settings screen. On top of the inherited forward
 * config fields, it adds a forward credential force-update flag that defaults to "0".
 */
package jp.co.sysarex.apl.xciot.frd.mqtt;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;

/**
 * MQTT転送設定 Bean
 *
 */
public class Mqf1000Bean extends ForwardConfigBean{

	/** serialVersionUID */
	private static final long serialVersionUID = -2462535671057672179L;

	/** フォワード認証情報強制変更指示 */
	private String valueNameForceUpdate = "0";

	/**
	 * フォワード認証情報強制変更指示の取得
	 */
	public String getValueNameForceUpdate() {
		return valueNameForceUpdate;
	}
	
	/**
	 * フォワード認証情報強制変更指示の設定
	 */
	public void setValueNameForceUpdate(String valueNameForceUpdate) {
		this.valueNameForceUpdate = valueNameForceUpdate;
	}

}
