/*
 * Converts each SELECT list item into an element under parentElement: * and table.* become marker
 * elements. Every other item becomes an expression element, numbered by its position among such
 * items, with its expression converted by XCSqlExpressionVisitor as its child. One instance must
 * see a query's items in order, because columnNo lives on the instance.
 */
package jp.co.sysarex.apl.common.dbm.sql.visitor;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlSelectAllColumnsElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlSelectAllTableColumnsElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlSelectExpressionElement;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitorAdapter;

public class XCSqlSelectItemVisitor extends SelectItemVisitorAdapter {

	private XCSqlElement parentElement = null;

	/**
	 * Zero-based count of expression items seen so far; * and t.* do not advance it, so in SELECT
	 * a, *, b the items a and b get 0 and 1.
	 */
	private int columnNo = 0;

	public XCSqlSelectItemVisitor(XCSqlElement parentElement) {
		super();
		this.parentElement = parentElement;

	}

	public void visit(AllColumns columns) {
		XCSqlSelectAllColumnsElement element = new XCSqlSelectAllColumnsElement();

		if (parentElement != null) {
			parentElement.addChild(element);
		}
	}

	public void visit(AllTableColumns columns) {

		XCSqlSelectAllTableColumnsElement element = new XCSqlSelectAllTableColumnsElement();
		element.setSchemaName(columns.getTable() != null ? columns.getTable().getSchemaName() : null);
		element.setTableName(columns.getTable() != null ? columns.getTable().getName() : null);
		// The alias is null when the item has no table or the table has no alias.
		element.setAliasName((columns.getTable() != null)?
				(columns.getTable().getAlias() != null)?columns.getTable().getAlias().getName() : null: null);

		if (parentElement != null) {
			parentElement.addChild(element);
		}
	}

	public void visit(SelectExpressionItem item) {

		Alias alias = item.getAlias();

		Expression expression = item.getExpression();

		XCSqlSelectExpressionElement element = new XCSqlSelectExpressionElement(this.columnNo);

		if (alias != null) {
			element.setAliasName(alias.getName());
		}

		// A bare column also records its column name on the item, in addition to the column
		// element added as its child below.
		if (expression instanceof Column) {
			Column col = (Column) expression;
			element.setColumnName(col.getColumnName());
		}

		XCSqlExpressionVisitor expressionVisitor = new XCSqlExpressionVisitor(element);

		expression.accept(expressionVisitor);

		if (parentElement != null) {
			parentElement.addChild(element);
		}

		// Advanced only after the element is attached, which keeps the numbering zero-based.
		this.columnNo++;
	}

}
