/*
 * Extends the forward config form bean with one string flag, valueNameForceUpdate, which starts as
 * "0" and has a plain getter and setter.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;

/**
 * 転送先連携設定情報登録画面Bean
 *
 */
public class Xcm1000Bean extends ForwardConfigBean {
	private static final long serialVersionUID = -2462535671057672179L;

	// 名称強制更新フラグ
	private String valueNameForceUpdate = "0";
	public String getValueNameForceUpdate() {
		return valueNameForceUpdate;
	}
	public void setValueNameForceUpdate(String valueNameForceUpdate) {
		this.valueNameForceUpdate = valueNameForceUpdate;
	}

}
