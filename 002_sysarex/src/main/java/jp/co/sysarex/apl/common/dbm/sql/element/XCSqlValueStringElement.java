/*
 * Holds a string literal as a SQL element, and execute hands back the stored string without using
 * params.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlValueStringElement extends XCSqlValueElement {
    private static final long serialVersionUID = 7880784182495485934L;

    public XCSqlValueStringElement(String value)
    {
        setValue(value);
    }

    @Override
    public Object execute(XCSqlExecuteParams params) throws Exception
    {
        return getValue();
    }
 }
