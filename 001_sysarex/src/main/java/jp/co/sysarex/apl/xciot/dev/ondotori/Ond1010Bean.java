/*
 * Form bean for a device value screen; the view fills csvPath with the configured data directory
 * before forwarding to its JSP.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
 * Ond1010用FormBean<BR/>
 * <BR/>
 */
public class Ond1010Bean extends DeviceValueConfigBean {
	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = 1129488017641475460L;
	
	public Long requestId = null;	// データ取得ＩＤ
	public String csvPath = null;	// 計測データの保存ディレクトリ

	/**
	 * コンストラクタ
	 */
	public Ond1010Bean()
	{
	}

}
