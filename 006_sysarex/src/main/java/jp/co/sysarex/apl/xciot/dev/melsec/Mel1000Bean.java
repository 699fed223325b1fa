/*
 * Form bean for the mel1000 screen; it adds only a serialization version id to DeviceConfigBean.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

/**
 *  Mitsubishi Melsec認証情報管理Bean
 */
public class Mel1000Bean extends DeviceConfigBean{
	private static final long serialVersionUID = -512051417953940488L;

}
