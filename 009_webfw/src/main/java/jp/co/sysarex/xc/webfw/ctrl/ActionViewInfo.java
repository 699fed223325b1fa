/*
 * Serializable holder for a single view name, which is null until assigned.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.Serializable;

public class ActionViewInfo	implements Serializable{
	/**
	 *  基本シリアル
	 */
	private static final long serialVersionUID = 1L;
	public String viewName=null;
	public ActionViewInfo(){

	}
}
