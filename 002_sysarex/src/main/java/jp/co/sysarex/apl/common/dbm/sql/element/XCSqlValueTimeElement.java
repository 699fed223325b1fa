/*
 * Holds a java.sql.Time literal as a SQL element, and execute returns it as stored, ignoring the
 * params argument.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.sql.Time;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlValueTimeElement extends XCSqlValueElement
{
    private static final long serialVersionUID = 7880784182495485934L;

    public XCSqlValueTimeElement(Time value)
    {
        setValue(value);
    }

    @Override
    public Object execute(XCSqlExecuteParams params) throws Exception
    {
        return getValue();
    }
 }
