package jp.co.sysarex.apl.xciot.frd.mqtt;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * MQTT転送データ設定 Bean
 *
 */
public class Mqf1010Bean extends ForwardDataConfigBean{


	/** serialVersionUID */
	private static final long serialVersionUID = -4211042573722382871L;

}
