/*
 * Converts one parsed plain SELECT into an XCSqlPlainSelectElement: the FROM item and
 * comma-separated tables, the select list with its DISTINCT flag, then WHERE, GROUP BY, ORDER BY,
 * LIMIT, OFFSET and HAVING, each built as its own element and set on the plain-select element.
 * Each clause is walked by a dedicated visitor (from, select-item, group-by or expression visitor)
 * that is handed the element it must fill, so data flows from the JSqlParser node into that
 * element. Clauses missing from the query are left unset. The finished element is attached to the
 * parent given at construction.
 */
package jp.co.sysarex.apl.common.dbm.sql.visitor;

import java.util.List;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFormElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlGroupByElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlHavingElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlLimitElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOffsetElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOrderByElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOrderByItemElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlPlainSelectElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlSelectItemElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlWhereElement;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.select.Distinct;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Offset;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectVisitorAdapter;

/**
 * SQL要素(Select要素)_Visitor
 *
 */
public class XCSqlSelectVisitor extends SelectVisitorAdapter {

    /**
     * Receives the built plain-select element as a child; when null, visit still builds the
     * element but attaches it nowhere.
     */
    public XCSqlElement parentElement = null;

    public XCSqlSelectVisitor(XCSqlElement parentElement) {
        this.parentElement = parentElement;
    }

    public void visit(PlainSelect plainSelect) {
        //plainSelect
        XCSqlPlainSelectElement plainSelectElement = new XCSqlPlainSelectElement();

        //from
        XCSqlFormElement formElement = new XCSqlFormElement();
        XCSqlFormVisitor formItemVisitor = new XCSqlFormVisitor(formElement);
        FromItem from = plainSelect.getFromItem();
        // Assumes a FROM item exists; for a query without FROM, getFromItem returns null and this
        // call throws NullPointerException.
        from.accept(formItemVisitor);
        // The tables and subqueries after a comma go into the same FROM element (a JOIN ... ON,
        // whose condition is not evaluated, is left out)
        if(plainSelect.getJoins() != null) {
            for(Join join : plainSelect.getJoins()) {
                if(join.isSimple()) {
                    join.getRightItem().accept(formItemVisitor);
                }
            }
        }
        plainSelectElement.setFormElement(formElement);

        //selectitem
        Distinct distinct = plainSelect.getDistinct();
        // Any Distinct object, whether plain DISTINCT or DISTINCT ON, sets the flag to true; the
        // flag is fixed at construction.
        XCSqlSelectItemElement selectItemElement = new XCSqlSelectItemElement((distinct != null));
        XCSqlSelectItemVisitor selectItemVisitor = new XCSqlSelectItemVisitor(selectItemElement);
        List<SelectItem> itemList = plainSelect.getSelectItems();
        // One visitor instance handles every item, so all select items accumulate in the same
        // element in select-list order.
        for(SelectItem item : itemList) {
            item.accept(selectItemVisitor);
        }
        plainSelectElement.setSelectItemElement(selectItemElement);

        //where
        Expression where = plainSelect.getWhere();
        if(where != null) {
            // The element keeps the whole condition as rendered text, and the expression visitor
            // then fills the same element from the parsed tree.
            XCSqlWhereElement whereElement = new XCSqlWhereElement(where.toString());
            XCSqlExpressionVisitor expressionVisitor = new XCSqlExpressionVisitor(whereElement);
            where.accept(expressionVisitor);
            plainSelectElement.setWhereElement(whereElement);
        }

        //groupby
        GroupByElement groupBy = plainSelect.getGroupBy();
        if(groupBy != null) {
            XCSqlGroupByElement groupByElement = new XCSqlGroupByElement();
            XCSqlGroupByVisitor groupByVisitor = new XCSqlGroupByVisitor(groupByElement);
            groupBy.accept(groupByVisitor);
            plainSelectElement.setGroupByElement(groupByElement);
        }

        //orderby
        List<OrderByElement> orderByList = plainSelect.getOrderByElements();
        if(orderByList != null) {
            XCSqlOrderByElement orderByElement = new XCSqlOrderByElement();

            for(OrderByElement orderBy : orderByList) {
                Expression express = orderBy.getExpression();

                XCSqlOrderByItemElement orderByItemElement = new XCSqlOrderByItemElement();
                // isAsc is true unless DESC was written, so ORDER BY a, b DESC gives desc false
                // for a and true for b.
                orderByItemElement.setDesc(!orderBy.isAsc());
                // A new visitor per item makes each sort expression fill its own item element;
                // items are added in query order.
                XCSqlExpressionVisitor exp = new XCSqlExpressionVisitor(orderByItemElement);
                express.accept(exp);
                orderByElement.addChild(orderByItemElement);
            }
            plainSelectElement.setOrderByElement(orderByElement);
        }

        //limit
        Limit limit = plainSelect.getLimit();
        if(limit != null) {
            // Only the row count is read from the Limit; the OFFSET element below comes from the
            // separate Offset clause.
            Expression limitExpr = limit.getRowCount();
            if(limitExpr != null) {
                XCSqlLimitElement limitElement = new XCSqlLimitElement();
                XCSqlExpressionVisitor exp = new XCSqlExpressionVisitor(limitElement);
                limitExpr.accept(exp);
                plainSelectElement.setLimitElement(limitElement);
            }
        }

        //offset
        Offset offset = plainSelect.getOffset();
        if(offset != null) {
            Expression offsetExpr = offset.getOffset();
            if(offsetExpr != null) {
                XCSqlOffsetElement offsetElement = new XCSqlOffsetElement();
                XCSqlExpressionVisitor exp = new XCSqlExpressionVisitor(offsetElement);
                offsetExpr.accept(exp);
                plainSelectElement.setOffsetElement(offsetElement);
            }
        }

        //having
        Expression having = plainSelect.getHaving();
        if(having != null) {
            // HAVING is handled the same way as WHERE: rendered text in the element plus a visitor
            // pass over the expression.
            XCSqlHavingElement havingElement = new XCSqlHavingElement(having.toString());
            XCSqlExpressionVisitor expressionVisitor = new XCSqlExpressionVisitor(havingElement);
            having.accept(expressionVisitor);
            plainSelectElement.setHavingElement(havingElement);
        }

        if(parentElement != null) {
            //親要素にadd
            parentElement.addChild(plainSelectElement);
        }

    }
}
