/*
 * Holds one literal in a field that starts as null and is shared by all the value element
 * subclasses.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;

/**
 * Base of the literal value elements (string, number, date, time, timestamp). The literal is kept
 * in value; each subclass returns it from execute.
 */
public abstract class XCSqlValueElement extends XCSqlElement {
    private static final long serialVersionUID = -2841938460316457923L;

    /**
     * setValue does no type check, so the subclass that sets the value decides which type it
     * holds.
     */
    protected Object value = null;

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
