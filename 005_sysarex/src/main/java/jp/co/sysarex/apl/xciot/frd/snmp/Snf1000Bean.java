/*
 * Form bean for the SNMP forward settings screen that adds one string field to the shared forward
 * config bean.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;

/**
 * 中継設定機器管理Bean
 */
public class Snf1000Bean extends ForwardConfigBean {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -2462535671057672179L;

	/**
	 * Defaults to "0" until the form sets it.
	 */
	private String valueNameForceUpdate = "0";


	public String getValueNameForceUpdate() {
		return valueNameForceUpdate;
	}

	public void setValueNameForceUpdate(String valueNameForceUpdate) {
		this.valueNameForceUpdate = valueNameForceUpdate;
	}


}
