/*
 * Holds an integer literal, converted to BigDecimal through numberToBigDecimal when built, so
 * execute returns a BigDecimal and never uses params.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.math.BigDecimal;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlValueLongElement extends XCSqlValueElement {
    private static final long serialVersionUID = 7880784182495485934L;

    public XCSqlValueLongElement(Long value)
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
