/*
 * Inherits all device configuration handling from its parent and declares only a serialization ID.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
 * デバイスコンフィグBean
 */
public class Pna1000Bean extends DeviceConfigBean {

	private static final long serialVersionUID = -512051417953940487L;

}
