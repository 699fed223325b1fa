/*
 * Form bean for the pna1010 value screen, adding a request id and the CSV path.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

public class Pna1010Bean extends DeviceValueConfigBean{
	private static final long serialVersionUID = 1129488017641475460L;


	//!! ★Bean変数定義.
	public Long     requestId    = null;
	
	public String   csvPath      = null; // CSVファイルパス.
	
}
