/*
 * Form bean for the device detail screen; when editing, Dev1000View fills in the configuration key
 * and sets its own session key as the return key.
 */
package jp.co.sysarex.apl.cmd.device;

import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

public class Dev3000Bean extends DeviceValueConfigBean {
	/** UID */
	private static final long serialVersionUID = 1129488017641475460L;
	

	/**
	 * Starts as an empty array rather than null.
	 */
	public DeviceValueBean[] recordList = new DeviceValueBean[0];
	
	//画面の入出力
	private String newValueName = null;
	private String returnKey = null;
	

	public String getNewValueName() {
		return newValueName;
	}

	public void setNewValueName(String newValueName) {
		this.newValueName = newValueName;
	}

	/**
	 * These overrides keep the return key in this class's own field.
	 */
	@Override
	public String getReturnKey() {
		return returnKey;
	}

	@Override
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}
}
