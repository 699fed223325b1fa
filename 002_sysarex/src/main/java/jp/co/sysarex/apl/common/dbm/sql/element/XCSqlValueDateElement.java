/*
 * Wraps a fixed java.sql.Date literal as a SQL element, and execute returns it unchanged, ignoring
 * params.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.sql.Date;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlValueDateElement extends XCSqlValueElement
{
    private static final long serialVersionUID = 7880784182495485934L;

    public XCSqlValueDateElement(Date value)
    {
        setValue(value);
    }

    @Override
    public Object execute(XCSqlExecuteParams params) throws Exception
    {
        return getValue();
    }

    @Override
    public String toString()
    {
        // Returns null rather than the text "null" when no date is held.
        return (value != null) ? value.toString() : null;
    }
 }
