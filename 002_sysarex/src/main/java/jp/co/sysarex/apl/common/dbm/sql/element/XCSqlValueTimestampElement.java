/*
 * Holds a java.sql.Timestamp literal as a SQL element, and execute returns it as stored, ignoring
 * the params argument.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.sql.Timestamp;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlValueTimestampElement extends XCSqlValueElement
{
    private static final long serialVersionUID = 7880784182495485934L;

    public XCSqlValueTimestampElement(Timestamp value)
    {
        setValue(value);
    }

    @Override
    public Object execute(XCSqlExecuteParams params) throws Exception
    {
        return getValue();
    }
 }
