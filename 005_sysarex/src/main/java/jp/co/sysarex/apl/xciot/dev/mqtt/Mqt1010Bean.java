/*
 * Form bean for the MQTT value settings screen, adding a requestId and the csvPath that
 * Mqt1010View fills before rendering.
 */
package jp.co.sysarex.apl.xciot.dev.mqtt;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
* MQTT値設定
**/

public class Mqt1010Bean extends DeviceValueConfigBean {


	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1129488017641475460L;

	public Long requestId = null;

	public String csvPath = null;

}
