/*
 * Carries two display values that Top1000View fills for the main menu page.
 */
package jp.co.sysarex.apl.cmd.top;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Top1000Bean extends FormBean {
	//******************************************************************************
	//定数定義
	//******************************************************************************
	//シリアルID
	private static final long serialVersionUID = 1129488017641475460L;

	//******************************************************************************
	//変数定義
	//******************************************************************************
	public boolean hasXcMsgSrv = false;

	/**
	 * Kept as "0.0KB" when Top1000View cannot find or size the manual file.
	 */
	public String manualSize = "0.0KB";
}
