package jp.co.sysarex.apl.common.dbm.sql.element;

/**
 * 配列カラムElement
 */
public class XCSqlColumnArrayElement extends XCSqlColumnElement {

	/** UID */
	private static final long serialVersionUID = 7880784182495485934L;

}
