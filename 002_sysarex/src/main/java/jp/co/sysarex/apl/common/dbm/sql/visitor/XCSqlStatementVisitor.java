/*
 * Builds a select element holding the full statement text, hands its body to XCSqlSelectVisitor,
 * which attaches the plain-select element beneath it, then adds the select element to the parent
 * if one was given. Other statement kinds reach the adapter's empty visits.
 */
package jp.co.sysarex.apl.common.dbm.sql.visitor;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlSelectElement;

import net.sf.jsqlparser.statement.StatementVisitorAdapter;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectVisitor;

/**
 * SQL要素(要素)_Visitor
 *
 */
public class XCSqlStatementVisitor extends StatementVisitorAdapter {

    public XCSqlElement parentElement = null;

	public XCSqlStatementVisitor(XCSqlElement parentElement) {
		this.parentElement = parentElement;
	}

	public void visit(Select select) {
		XCSqlSelectElement element = new XCSqlSelectElement(select.toString());
		SelectVisitor visitor = new XCSqlSelectVisitor(element);
		SelectBody body = select.getSelectBody();
		// Only a PlainSelect body is handled by the select visitor; other body kinds leave the
		// select element without a child.
		body.accept(visitor);

		if(parentElement != null) {
	        //親要素にadd
			parentElement.addChild(element);
		}
	}
}
