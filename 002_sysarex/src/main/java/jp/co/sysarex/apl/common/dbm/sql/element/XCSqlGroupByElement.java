/*
 * Evaluates every child element in order against the same params and returns only the last child's
 * result, or null when there are no children.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * SELECT句のGroup句エレメントクラス
 */
public class XCSqlGroupByElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;

	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception
	{
		Object result = null;

		XCSqlElement[] childs = this.getChild();
		for(XCSqlElement child : childs)
		{
			result = child.execute(params);
		}

		return result;
	}
}
