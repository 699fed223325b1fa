/*
 * Form bean with no fields of its own, used as the request form by Rtr1000View.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * rtr1000用Bean。
 *
 */
public class Rtr1000Bean extends FormBean {

	/** Serial UID */
	private static final long serialVersionUID = 1683641586664865297L;

	/**
	 * コンストラクタ。
	 */
	public Rtr1000Bean() {
		super();
	}
}
