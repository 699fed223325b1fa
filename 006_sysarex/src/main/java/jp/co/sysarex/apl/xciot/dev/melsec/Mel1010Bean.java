/*
 * Form bean for the mel1010 screen; it adds only a serialization version id to
 * DeviceValueConfigBean.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
 *  Mitsubishi Melsecレコード管理Bean
 */
public class Mel1010Bean extends DeviceValueConfigBean{
	private static final long serialVersionUID = 1129488017641475461L;


}
