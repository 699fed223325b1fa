package jp.co.sysarex.apl.xciot.dev.patlite;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
 * パトライトデバイスの設定画面の<BR>
 * 要求パラメータ用Beanです。<BR>
 * <BR>
 */
public class Pat2000Bean extends DeviceConfigBean {

	// ----------------------------------------------------
	// static variable
	private static final long serialVersionUID = -512051417953940487L;

}
