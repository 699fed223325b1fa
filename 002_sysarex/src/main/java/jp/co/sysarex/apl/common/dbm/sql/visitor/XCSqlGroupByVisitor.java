/*
 * Feeds a GROUP BY list to an XCSqlExpressionVisitor bound to parentElement, so each grouping
 * expression becomes a direct child of that element, with no separate node for the clause itself.
 */
package jp.co.sysarex.apl.common.dbm.sql.visitor;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;

import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.GroupByVisitor;

public class XCSqlGroupByVisitor  implements GroupByVisitor {
	
	public XCSqlElement parentElement = null;

	public static int tableNo = 0;

	public XCSqlGroupByVisitor(XCSqlElement parentElement) {
		super();
		this.parentElement = parentElement;
	}

	public void visit(GroupByElement groupBy) {

		ExpressionList groupByList = groupBy.getGroupByExpressionList();

		XCSqlExpressionVisitor exp = new XCSqlExpressionVisitor(parentElement);

		groupByList.accept(exp);
	}
}
