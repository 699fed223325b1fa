/*
 * Request bean for the per-value settings screen; Pat2010View fills csvPath from application
 * config before rendering it.
 */
package jp.co.sysarex.apl.xciot.dev.patlite;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
 * パトライトデバイスの設定画面の<BR>
 * 要求パラメータ用Beanです。<BR>
 * <BR>
 */
public class Pat2010Bean extends DeviceValueConfigBean {
	// ----------------------------------------------------
	// static variable
	private static final long serialVersionUID = 1129488017641475460L;

	// ----------------------------------------------------
	// property
	public Long requestId = null;
	public String csvPath = null;

}
