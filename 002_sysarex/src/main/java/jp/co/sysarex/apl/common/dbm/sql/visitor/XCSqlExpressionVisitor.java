/*
 * Converts a JSqlParser expression tree into a tree of XCSqlElement nodes. Each visit method
 * creates the node for one expression, walks its operands with fresh visitors bound to that node,
 * and only then attaches the node to parentElement. A node's children are therefore complete
 * before it joins its parent, and operands keep their source order. A null parentElement builds
 * the node but attaches it nowhere. Subqueries are handed to XCSqlSelectVisitor, and unsupported
 * function names throw UnsupportedOperationException.
 */
package jp.co.sysarex.apl.common.dbm.sql.visitor;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.element.EnumXCSqlFunctionAggrType;
import jp.co.sysarex.apl.common.dbm.sql.element.EnumXCSqlFunctionType;
import jp.co.sysarex.apl.common.dbm.sql.element.EnumXCSqlOpLogicType;
import jp.co.sysarex.apl.common.dbm.sql.element.EnumXCSqlOpType;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlColumnArrayElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlColumnElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFunctionAggrElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFunctionElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFunctionInColumnElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFunctionInElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFunctionInValuesElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFunctionInValuesListElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOpBetweenElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOpElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOpIsNullElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOpLikeElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOpLogicElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOrderByItemElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlSelectElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueDateElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueDoubleElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueLongElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueStringElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueTimeElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueTimestampElement;

import net.sf.jsqlparser.expression.ArrayExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.IntegerDivision;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.conditional.XorExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

public class XCSqlExpressionVisitor extends ExpressionVisitorAdapter {
	/**
	 * Snapshot of super.toString() taken at construction; it is used only as the prefix of the
	 * console lines printed for JDBC parameters.
	 */
	private String id = super.toString();

	/**
	 * Node that receives every element this visitor builds; when it is null, the built elements
	 * are discarded.
	 */
	public XCSqlElement parentElement = null;

	public XCSqlExpressionVisitor(XCSqlElement parentElement) {
		super();
		this.parentElement = parentElement;
	}

	/**
	 * 左辺・右辺の式をそれぞれ element の子として展開し、
	 * element を親エレメントに追加する。
	 * 
	 * @param expr
	 * @param element
	 */
	protected void visitBinaryExpression(final BinaryExpression expr, final XCSqlElement element) {
		// Both operand visitors point at element, so left becomes the first child and right the
		// second; this order matters for OP_SUB, OP_DIV and the comparisons, e.g. a - 3 becomes
		// OP_SUB[a, 3]. Element is attached to parentElement only after both sides are built.
		XCSqlExpressionVisitor exprVis1 = new XCSqlExpressionVisitor(element);
		XCSqlExpressionVisitor exprVis2 = new XCSqlExpressionVisitor(element);

		expr.getLeftExpression().accept(exprVis1);
		expr.getRightExpression().accept(exprVis2);
		
		if(parentElement != null){
			parentElement.addChild(element);
		}
	}
	
	public void visit(ArrayExpression array) {
		XCSqlColumnArrayElement element = new XCSqlColumnArrayElement();

		// One visitor collects every part, so the children appear as object, then index, start and
		// stop, with absent parts skipped; arr[2] yields two children and arr[1:3] yields three.
		XCSqlExpressionVisitor exprVis1 = new XCSqlExpressionVisitor(element);

		array.getObjExpression().accept(exprVis1);

		if (array.getIndexExpression() != null) {
			array.getIndexExpression().accept(exprVis1);
		}

		if (array.getStartIndexExpression() != null) {
			array.getStartIndexExpression().accept(exprVis1);
		}

		if (array.getStopIndexExpression() != null) {
			array.getStopIndexExpression().accept(exprVis1);
		}

		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(Column column) {
		String schemaname = null;
		String tablename = null;
		String columnname = column.getColumnName();
		
		column.getTable();
		
		// A column with no table gets null schema and table names; the column element still
		// carries getFullyQualifiedName() as its full name.
		schemaname = (column.getTable() != null)?column.getTable().getSchemaName():null;
		tablename = (column.getTable() != null)?column.getTable().getName():null;
		columnname = column.getColumnName();
		
		XCSqlColumnElement element = new XCSqlColumnElement(schemaname ,tablename, columnname, column.getFullyQualifiedName());
		
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(StringValue value) {

		// Inside an ORDER BY item a string literal is read as a column name: its value becomes
		// both the name and the full name of a column element with null schema and table, and no
		// string value element is added.
		if (parentElement instanceof XCSqlOrderByItemElement) {
			XCSqlValueStringElement element = new XCSqlValueStringElement(value.getValue());

			String name = (String) element.getValue();
			
			XCSqlColumnElement col = new XCSqlColumnElement(null, null, name, name);
			
			if(parentElement != null){
				parentElement.addChild(col);
			}

		} else {
			XCSqlValueStringElement element = new XCSqlValueStringElement(value.getValue());
			
			if(parentElement != null){
				parentElement.addChild(element);
			}
			
		}

	}

	public void visit(DoubleValue value) {
		XCSqlValueDoubleElement element = new XCSqlValueDoubleElement(value.getValue());
		
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(LongValue value) {
		XCSqlValueLongElement element = new XCSqlValueLongElement(value.getValue());
		
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(SignedExpression expr) {
		// A signed operand is modelled as a multiplication with a long factor added as the first
		// child, e.g. -5 becomes OP_MUL[-1, 5]; a sign matching none of the branches adds no
		// factor, leaving the operand as the only child.
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_MUL, expr.toString());
		
		if(expr.getSign() == '-') {
			XCSqlValueLongElement v = new XCSqlValueLongElement(-1L);
			element.addChild(v);
		} else if(expr.getSign() == '+') {
			XCSqlValueLongElement v = new XCSqlValueLongElement(1L);
			element.addChild(v);
		} else if(expr.getSign() == '~') {
			XCSqlValueLongElement v = new XCSqlValueLongElement(1L);
			element.addChild(v);
		}
		
		XCSqlExpressionVisitor exprVis2 = new XCSqlExpressionVisitor(element);

		expr.getExpression().accept(exprVis2);

		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(DateValue value) {

		XCSqlValueDateElement element = new XCSqlValueDateElement(value.getValue());
		
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(TimeValue value) {
		XCSqlValueTimeElement element = new XCSqlValueTimeElement(value.getValue());
		
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(TimestampValue value) {
		XCSqlValueTimestampElement element = new XCSqlValueTimestampElement(value.getValue());
		
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}

	public void visit(Addition expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_ADD, expr.toString());
		visitBinaryExpression(expr, element);

	}

	public void visit(Division expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_DIV, expr.toString());
		visitBinaryExpression(expr, element);

	}

	public void visit(IntegerDivision expr) {
		// Integer division gets the same OP_DIV type as ordinary division; only the text passed
		// from toString() differs.
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_DIV, expr.toString());
		visitBinaryExpression(expr, element);
	}

	public void visit(Multiplication expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_MUL, expr.toString());
		visitBinaryExpression(expr, element);

	}

	public void visit(Subtraction expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_SUB, expr.toString());
		visitBinaryExpression(expr, element);

	}

	public void visit(AndExpression expr) {
		XCSqlOpLogicElement element = new XCSqlOpLogicElement(EnumXCSqlOpLogicType.OP_AND, expr.toString());
		visitBinaryExpression(expr, element);

	}

	public void visit(OrExpression expr) {
		XCSqlOpLogicElement element = new XCSqlOpLogicElement(EnumXCSqlOpLogicType.OP_OR, expr.toString());
		visitBinaryExpression(expr, element);

	}
	
	public void visit(XorExpression expr) {
		// For two predicates, XOR is true exactly when their truth values differ, so it is built
		// as a not-equal node with the left and right operands as its children.
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_NOTEQ, expr.toString());
		visitBinaryExpression(expr, element);

	}
	

	public void visit(EqualsTo expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_EQ,expr.toString());
		visitBinaryExpression(expr, element);
		
	}
	
	public void visit(NotEqualsTo expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_NOTEQ,expr.toString());
		visitBinaryExpression(expr, element);
		
	}

	public void visit(GreaterThan expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_GT, expr.toString());
		visitBinaryExpression(expr, element);
		
	}

	public void visit(GreaterThanEquals expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_GTEQ, expr.toString());
		visitBinaryExpression(expr, element);
		
	}

	public void visit(MinorThan expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_LT, expr.toString());
		visitBinaryExpression(expr, element);
		
	}

	public void visit(MinorThanEquals expr) {
		XCSqlOpElement element = new XCSqlOpElement(EnumXCSqlOpType.OP_LTEQ, expr.toString());
		visitBinaryExpression(expr, element);
		
	}

	public void visit(LikeExpression expr) {
		// expr.isNot() is kept on the node, so NOT LIKE is the same node type with the flag set;
		// the pattern is the second child.
		XCSqlOpLikeElement element = new XCSqlOpLikeElement(expr.toString(), expr.isNot());
		visitBinaryExpression(expr, element);
		
	}	
	
	public void visit(Between expr) {
		XCSqlOpBetweenElement element = new XCSqlOpBetweenElement();
		
		// Children are added in the order operand, lower bound, upper bound, e.g. a BETWEEN 1 AND
		// 10 becomes a node with children a, 1, 10.
		XCSqlExpressionVisitor exprVis1 = new XCSqlExpressionVisitor(element);
		XCSqlExpressionVisitor exprVis2 = new XCSqlExpressionVisitor(element);
		XCSqlExpressionVisitor exprVis3 = new XCSqlExpressionVisitor(element);
		
		expr.getLeftExpression().accept(exprVis1);
		expr.getBetweenExpressionStart().accept(exprVis2);
		expr.getBetweenExpressionEnd().accept(exprVis3);
		
		if(parentElement != null){
			parentElement.addChild(element);
		}
		
	}

	public void visit(Function function) {
		String name = function.getName();
		boolean isDistinct = function.isDistinct();
		XCSqlElement element = null;

		// The lower-cased name is looked up first as an aggregate and, only if that gives OP_NONE,
		// as a scalar function, so a name known to both maps to the aggregate node.
		EnumXCSqlFunctionAggrType aggrType = EnumXCSqlFunctionAggrType
				.toAggrType(name.toLowerCase());

		if (aggrType != EnumXCSqlFunctionAggrType.OP_NONE) {
			element = new XCSqlFunctionAggrElement(aggrType, function.toString(), isDistinct);

		} else {
			EnumXCSqlFunctionType funcType = EnumXCSqlFunctionType
					.toFuncType(name.toLowerCase());

			if (funcType != EnumXCSqlFunctionType.OP_NONE) {
				element = new XCSqlFunctionElement(funcType, function.toString(), isDistinct);
			} else {
				element = null;
			}
		}

		// A name unknown to both lookups stops the whole conversion here, before any argument is
		// visited or anything is attached.
		if(element == null) {
	    	throw new UnsupportedOperationException(
	    			new StringBuilder("関数[")
	    			.append(name).append("]はサポートされていません。").toString());
		}
		
		ExpressionList parameters = function.getParameters();

		
		// Arguments go through visit(ExpressionList); since element is not an IN values list, each
		// argument becomes a direct child of the function node.
		XCSqlExpressionVisitor exp = new XCSqlExpressionVisitor(element);

		// 引数なし（COUNT(*) など）の場合はパラメータが null になる
		if (parameters != null) {
			parameters.accept(exp);
		}

		// Only scalar functions are checked, and the check runs after the argument children exist;
		// it receives the raw parameter list, which may be null. Aggregate nodes are not checked.
		if ((element instanceof XCSqlFunctionElement)) {
			XCSqlFunctionElement funcElem = (XCSqlFunctionElement) element;
			funcElem.checkParams(parameters);
		}

		// Attachment comes last, so a node reaches the parent only after checkParams returns.
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}
	

	public void visit(InExpression expr) {
		XCSqlFunctionInElement element = new XCSqlFunctionInElement(expr.toString(), expr.isNot());
		XCSqlFunctionInColumnElement cols = new XCSqlFunctionInColumnElement();
		XCSqlFunctionInValuesListElement values = new XCSqlFunctionInValuesListElement();
		// The IN node always gets exactly two children, the left operand container first and the
		// values list container second, e.g. x IN (1, 2) becomes IN[cols[x], values[value[1],
		// value[2]]].
		XCSqlExpressionVisitor exprVis1 = new XCSqlExpressionVisitor(cols);
		XCSqlExpressionVisitor exprVis2 = new XCSqlExpressionVisitor(values);

		if(expr.getLeftExpression() != null) {
			expr.getLeftExpression().accept(exprVis1);
		}
		
		// A right expression takes precedence over the items list; when both are null, the values
		// container stays empty but is still added.
		if(expr.getRightExpression() != null) {
			expr.getRightExpression().accept(exprVis2);
		} else if(expr.getRightItemsList() != null) {
			expr.getRightItemsList().accept(exprVis2);
		}
				
		
		element.addChild(cols);
		element.addChild(values);

		if(parentElement != null){
			parentElement.addChild(element);
		}
		
	}
	
	public void visit(IsNullExpression expr) {
		// The tested expression is the only child; NOT is held as the flag from expr.isNot().
		XCSqlOpIsNullElement element = new XCSqlOpIsNullElement(expr.toString(), expr.isNot());
		XCSqlExpressionVisitor exprVis1 = new XCSqlExpressionVisitor(element);
		expr.getLeftExpression().accept(exprVis1);
		
		if(parentElement != null){
			parentElement.addChild(element);
		}

	}
	
	@Override
	public void visit(ExpressionList expressionList) {
		// Only under an IN values list is each item wrapped in its own values element, so
		// multi-item lists stay separated entry by entry.
		if(parentElement instanceof XCSqlFunctionInValuesListElement) {
			for(Expression expr: expressionList.getExpressions()) {
				XCSqlFunctionInValuesElement element = new XCSqlFunctionInValuesElement();
				XCSqlExpressionVisitor exprVis = new XCSqlExpressionVisitor(element);
				expr.accept(exprVis);
				
				if(parentElement != null){
					parentElement.addChild(element);
				}
				
			}
			
		} else {
			// Elsewhere, such as function arguments or GROUP BY, the list falls back to the
			// adapter's handling with this visitor, leaving the items flat under parentElement.
			super.visit(expressionList);
		}
	}
	
	public void visit(SubSelect subSelect) {
		
		XCSqlSelectElement element = new XCSqlSelectElement(subSelect.toString());
		// The subquery body is converted by XCSqlSelectVisitor into its own select element, which
		// is attached as a single child of parentElement.
		XCSqlSelectVisitor visitor = new XCSqlSelectVisitor(element);
		
		subSelect.getWithItemsList();	
		subSelect.getSelectBody().accept(visitor);

		// The pivot is given to this visitor itself, not to one bound to the select element.
		if (subSelect.getPivot() != null) {
			subSelect.getPivot().accept(this);
		}

		if (parentElement != null) {
			parentElement.addChild(element);
		}

	}
		
	public void visit(JdbcParameter parameter) {
		
		// A placeholder only prints to standard output and adds no child, so a = ? yields an OP_EQ
		// node holding just the column.
		System.out.println(id + "JdbcParameter\t" + parameter.getIndex());
		
	}
	
	public void visit(JdbcNamedParameter parameter) {
		
		// Named placeholders likewise print their name and add nothing to the tree.
		System.out.println(id + "JdbcNamedParameter\t" + parameter.getName());
		
	}
}
