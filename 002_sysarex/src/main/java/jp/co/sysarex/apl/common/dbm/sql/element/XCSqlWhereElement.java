/*
 * Represents a WHERE clause whose condition is its first child element: execute evaluates only
 * that child and returns its result, and title is used only as the toString text.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlWhereElement extends XCSqlElement {
    private static final long serialVersionUID = 7880784182495485934L;

    private String title = null;

    public XCSqlWhereElement(String title)
    {
        this.title = title;
    }

    @Override
    public Object execute(XCSqlExecuteParams params) throws Exception
    {
        // At least one child is needed here, and any further children are never evaluated.
        return getChild()[0].execute(params);
    }

    @Override
    public String toString()
    {
        return title;
    }
 }
