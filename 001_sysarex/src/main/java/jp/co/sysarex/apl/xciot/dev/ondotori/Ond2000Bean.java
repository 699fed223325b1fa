package jp.co.sysarex.apl.xciot.dev.ondotori;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
 * Ond2000用FormBean<BR/>
 * <BR/>
 */
public class Ond2000Bean extends DeviceConfigBean {
	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = -512051417953940487L;

	/**
	 * コンストラクタ
	 */
	public Ond2000Bean()
	{
	}

}
