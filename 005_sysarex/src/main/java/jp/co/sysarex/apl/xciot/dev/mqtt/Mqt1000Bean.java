/*
 * Configuration bean for this MQTT device type, adding only a serialVersionUID.
 */
package jp.co.sysarex.apl.xciot.dev.mqtt;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

public class Mqt1000Bean extends DeviceConfigBean {
	
	private static final long serialVersionUID = -512051417953940487L;
	
}
