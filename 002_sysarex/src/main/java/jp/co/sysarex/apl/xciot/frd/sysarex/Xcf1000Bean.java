/*
 * Config bean adding the valueNameForceUpdate setting, default "0"; the protocol's connect forces
 * a name update only when the same-named config value is "1".
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;

public class Xcf1000Bean extends ForwardConfigBean {
	private static final long serialVersionUID = -2462535671057672179L;
	private	String	valueNameForceUpdate = "0";

	public String getValueNameForceUpdate() {
		return valueNameForceUpdate;
	}
	
	public void setValueNameForceUpdate(String valueNameForceUpdate) {
		this.valueNameForceUpdate = valueNameForceUpdate;
	}
	
}
