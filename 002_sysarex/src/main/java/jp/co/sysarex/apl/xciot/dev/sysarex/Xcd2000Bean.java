/*
 * Form bean for the Xcd2000 screen; it adds no state of its own to DeviceConfigBean.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
 *
 *  Xcd2000
 *
 */
public class Xcd2000Bean extends DeviceConfigBean {
	private static final long serialVersionUID = -512051417953940487L;

}
