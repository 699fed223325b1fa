/*
 * Empty form bean for the logout command Lot1000View; it carries no fields.
 */
package jp.co.sysarex.apl.cmd.login;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Lot1000Bean extends FormBean {

	/** serialVersionUID */
	private static final long serialVersionUID = -2184579734069783270L;


}
