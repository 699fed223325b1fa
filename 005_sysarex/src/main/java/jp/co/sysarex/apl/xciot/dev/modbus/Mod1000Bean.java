/*
 * Form bean for the mod1000 screen, adding only a serialization id.
 */
package jp.co.sysarex.apl.xciot.dev.modbus;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

public class Mod1000Bean extends DeviceConfigBean {
	private static final long serialVersionUID = -512051417953940487L;

}
