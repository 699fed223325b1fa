/*
 * Form bean for the Xcd1000 screen; it adds no state of its own to DeviceConfigBean.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
 *
 *  Xcd1000
 *
 */
public class Xcd1000Bean extends DeviceConfigBean {
	private static final long serialVersionUID = -512051417953940487L;

}
