/*
 * Holds a floating-point literal, converted once to BigDecimal through numberToBigDecimal at
 * construction, so execute yields that BigDecimal and ignores params.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.math.BigDecimal;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlValueDoubleElement extends XCSqlValueElement
{
    private static final long serialVersionUID = 7880784182495485934L;

    public XCSqlValueDoubleElement(Double value)
    {
        BigDecimal decimal = numberToBigDecimal(value);
        setValue(decimal);
    }

    @Override
    public Object execute(XCSqlExecuteParams params) throws Exception
    {
        return getValue();
    }
 }
