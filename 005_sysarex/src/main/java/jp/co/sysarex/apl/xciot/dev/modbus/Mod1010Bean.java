/*
 * Form bean adding a public request id and CSV path to DeviceValueConfigBean.
 */
package jp.co.sysarex.apl.xciot.dev.modbus;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

public class Mod1010Bean extends DeviceValueConfigBean {
	private static final long serialVersionUID = 1129488017641475460L;

	public Long requestId = null;
	public String csvPath = null;
}
