/*
 * Checked exception with only a message, raised for SQL evaluation errors.
 */
package jp.co.sysarex.apl.common.dbm.sql;

public class XCSqlException extends Exception {
	private static final long serialVersionUID = -5036165275287467084L;
	public XCSqlException(String message) {
		super(message);
	}
}
