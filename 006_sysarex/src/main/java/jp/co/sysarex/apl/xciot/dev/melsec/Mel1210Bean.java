/*
 * Form bean for the mel1210 screen; it adds only a serialization version id to
 * DeviceValueConfigBean.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
 *  Mitsubishi Qレコード管理Bean
 */
public class Mel1210Bean extends DeviceValueConfigBean{
	private static final long serialVersionUID = 1129488017641475461L;


}
