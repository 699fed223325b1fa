/*
 * Form bean for the pna2000 screen, adding nothing to the inherited configuration bean.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

public class Pna2000Bean extends DeviceConfigBean{
	private static final long serialVersionUID = -512051417953940487L;
	
}
