/*
 * Represents one table reference in a parsed SQL statement and resolves it to row data. execute
 * either runs the first child element and casts its result to XCSqlDataStore, or, when there are
 * no children, asks the XCSqlConfigManager singleton for the data store for this element and the
 * call's params. Besides the name parts it holds expressions, ordering items, a GROUP BY list, a
 * table list, offset, limit and a projection-limit flag, which other code sets and reads through
 * the accessors.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.util.ArrayList;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlConfigManager;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

public class XCSqlTableElement extends XCSqlElement
{
    private static final long serialVersionUID = 7880784182495485934L;

    /**
     * Any of the three name parts may stay null; getName and toString skip each null part.
     */
    protected String schemaName = null;
    protected String tableName = null;
    protected String aliasName = null;
    protected int tableNo = 0;
    /**
     * These lists grow only through addExprElement and addOrderItem, and their getters return
     * fresh array copies, so a returned array does not change when items are added later.
     */
    protected ArrayList<XCSqlElement> exprArray = new ArrayList<>();
    protected ArrayList<XCSqlOrderByItemElement> orderItemArray = new ArrayList<>();
    protected XCSqlOrderByElement orderByElement = null;
    /**
     * These arrays are stored and returned as the same reference, with no copy, and stay null
     * until their setter is called.
     */
    protected XCSqlElement[] groupByList = null;
    protected XCSqlTableElement[] tableList = null;
    protected XCSqlOffsetElement offsetElement = null;
    protected XCSqlLimitElement limitElement = null;
    protected boolean isProjectionLimit = false;

    public XCSqlTableElement()
    {
    }

    public XCSqlTableElement(String schemaName, String tableName, String aliasName, int tableNo)
    {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.aliasName = aliasName;
        this.tableNo = tableNo;
    }

    public XCSqlTableElement(String aliasName, int tableNo) {
        this.aliasName = aliasName;
        this.tableNo = tableNo;
    }

    @Override
    public Object execute(XCSqlExecuteParams params) throws Exception
    {
        XCSqlDataStore dataStore = null;

        XCSqlElement[] childs = getChild();
        // A child element takes precedence over the configured store, and its result must be an
        // XCSqlDataStore or the cast throws.
        if (childs.length != 0) {
            dataStore = (XCSqlDataStore) childs[0].execute(params);
        } else {

            // With no child, the data comes from the shared configuration manager, looked up by
            // this element and the params.
            XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
            dataStore = cnfMng.getDataStore(this, params);
        }

        return dataStore;
    }

    /**
     * The alias replaces the qualified name: schema S and table T with no alias give "S.T", adding
     * alias a gives just "a", and all parts null give an empty string.
     */
    public String getName()
    {
        String name = "";
        if (schemaName != null) {
            name += schemaName + ".";
        }
        if (tableName != null) {
            name += tableName;
        }
        if (aliasName != null) {
            name = aliasName;
        }
        return name;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public int getTableNo() {
        return tableNo;
    }

    public void addExprElement(XCSqlElement element) {
        exprArray.add(element);
    }

    public XCSqlElement[] getExprElementList() {
        return exprArray.toArray(new XCSqlElement[0]);
    }

    public XCSqlOrderByElement getOrderByElement()
    {
        return orderByElement;
    }

    public void setOrderByElement(XCSqlOrderByElement orderByElement)
    {
        this.orderByElement = orderByElement;
    }

    public XCSqlElement[] getGroupByList() {
        return groupByList;
    }

    public void setGroupByList(XCSqlElement[] groupByList) {
        this.groupByList = groupByList;
    }

    public XCSqlTableElement[] getTableList() {
        return tableList;
    }

    public void setTableList(XCSqlTableElement[] tableList) {
        this.tableList = tableList;
    }

    public boolean isProjectionLimit() {
        return isProjectionLimit;
    }

    public void setProjectionLimit(boolean isProjectionLimit) {
        this.isProjectionLimit = isProjectionLimit;
    }

    public XCSqlOffsetElement getOffsetElement() {
        return offsetElement;
    }

    public void setOffsetElement(XCSqlOffsetElement offsetElement) {
        this.offsetElement = offsetElement;
    }

    public XCSqlLimitElement getLimitElement() {
        return limitElement;
    }

    public void setLimitElement(XCSqlLimitElement limitElement) {
        this.limitElement = limitElement;
    }

    public void addOrderItem(XCSqlOrderByItemElement orderItem) {
        orderItemArray.add(orderItem);
    }

    public XCSqlOrderByItemElement[] getOrderItems() {
        return orderItemArray.toArray(new XCSqlOrderByItemElement[0]);
    }


    @Override
    public String toString()
    {
        String fullName = "";
        if (schemaName != null) {
            fullName += schemaName + ".";
        }
        if (tableName != null) {
            fullName += tableName;
        }

        // Unlike getName, the alias keeps the qualified name in brackets: alias a, schema S, table
        // T gives "a[S.T]", and an alias alone gives "a[]".
        if (aliasName != null) {
            fullName = aliasName + "[" + fullName + "]";
        }

        return fullName;
    }
}
