/*
 * Turns FROM items into table elements under parentElement, numbering each with tableNo. Plain
 * tables carry schema, name and alias. A subquery is converted by XCSqlSelectVisitor and wrapped
 * in a table element, and an xcc table function is read as a schema and table name. Values lists
 * and parenthesised items are only printed to standard output and add nothing.
 */
package jp.co.sysarex.apl.common.dbm.sql.visitor;

import java.util.List;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlSelectElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlTableElement;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.ParenthesisFromItem;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.ValuesList;

public class XCSqlFormVisitor extends FromItemVisitorAdapter {

	public XCSqlElement parentElement = null;
	
	/**
	 * Counts the FROM items this instance has visited and is incremented before use, so the first
	 * item gets 1; table functions with another name still consume a number.
	 */
	public int tableNo = 0;

	public XCSqlFormVisitor(final XCSqlElement parentElement) {
		super();
		this.parentElement = parentElement;
	}

	public void visit(SubSelect subSelect) {
		// 世代番号を加算します
		tableNo++;
		
		XCSqlSelectElement element = new XCSqlSelectElement(subSelect.toString());
		XCSqlSelectVisitor visitor = new XCSqlSelectVisitor(element);

		subSelect.getSelectBody().accept(visitor);
		
		// An unaliased subquery is named from its number, e.g. the third item becomes dummytable3;
		// the select element is its only child.
		XCSqlTableElement tableElement = new XCSqlTableElement(
				(subSelect.getAlias() != null)? subSelect.getAlias().getName(): "dummytable" + tableNo, tableNo);

		tableElement.addChild(element);

		if (parentElement != null) {
			parentElement.addChild(tableElement);
		}

	}

	public void visit(Table table) {
		// 世代番号を加算します
		tableNo++;
		
		XCSqlTableElement element = new XCSqlTableElement(table.getSchemaName(), table.getName(),
				(table.getAlias() != null)? table.getAlias().getName() : null, tableNo);

		if (parentElement != null) {
			parentElement.addChild(element);
		}

	}

	public void visit(TableFunction tableFunction) {
		// 世代番号を加算します
		tableNo++;
		
		String aliasName = tableFunction.getAlias()!=null?tableFunction.getAlias().getName(): null;
		
		Function func = tableFunction.getFunction();

		String funcName = func.getName();

		// Only a function named exactly xcc, compared case-sensitively, produces a table; any
		// other name adds nothing.
		if ("xcc".equals(funcName)) {

			ExpressionList list = func.getParameters();

			List<Expression> expr = list.getExpressions();

			// Requires a parameter list of at least two expressions, schema first and table
			// second.
			String schemaName = expr.get(0).toString();
			String tableName = expr.get(1).toString();
			
			// 前後の引用符を取り除く
			schemaName = schemaName.substring(1, schemaName.length() - 1);
			// Each argument text must be at least two characters long, e.g. the 5-character 'ABC'
			// becomes ABC via substring(1, 4); shorter text throws
			// StringIndexOutOfBoundsException.
			tableName = tableName.substring(1, tableName.length() - 1);
			
			XCSqlTableElement element = new XCSqlTableElement(schemaName, tableName, aliasName, tableNo);

			if (parentElement != null) {
				parentElement.addChild(element);
			}
		}
	}

	public void visit(ValuesList valuesList) {

		System.out.println("valuesList\t" + valuesList);

	}

	public void visit(ParenthesisFromItem parenthesisFromItem) {


		System.out.println("ParenthesisFromItem\t" + parenthesisFromItem);

	}

}
