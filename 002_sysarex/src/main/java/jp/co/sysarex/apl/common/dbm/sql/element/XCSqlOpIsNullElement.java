/*
 * Evaluates IS NULL, or IS NOT NULL when isNot is set, over exactly one child and returns a
 * Boolean. The child's value is tested against Java null, and the not flag simply inverts the
 * result.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * is null 句を実行するエレメントクラス。
 */
public class XCSqlOpIsNullElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;
	private String name = null;
	private boolean isNot = false;

	public XCSqlOpIsNullElement(String name, boolean isNot)
	{
		this.name = name;
		this.isNot = isNot;
	}

	public String getName()
	{
		return this.name;
	}

	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception
	{
		XCSqlElement[] childs = this.getChild();

		// Zero or several children raise an exception before anything is evaluated.
		if (childs.length != 1) throw (new XCSqlException("IS NULLの構成が異常です。"));

		XCSqlElement p1 = childs[0];

		Object v1 = p1.execute(params);

		boolean isResult = false;

		if (v1 == null) isResult = true;

		// With isNot true and a child value of 5, the null check gives false and the inversion
		// returns true.
		if (this.isNot) isResult = !isResult;

		return isResult;
	}
}
