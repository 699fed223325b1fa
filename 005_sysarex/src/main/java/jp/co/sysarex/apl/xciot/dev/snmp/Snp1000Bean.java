package jp.co.sysarex.apl.xciot.dev.snmp;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
* Snmp
**/

public class Snp1000Bean extends DeviceConfigBean {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -512051417953940487L;

}
