/*
 * Lists comparison, negation and arithmetic operator kinds, with OP_NONE meaning no operator.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

/**
 * 演算子の型
 *
 * */
public enum EnumXCSqlOpType {

	OP_NONE,
	OP_EQ,
	OP_NOTEQ,
	OP_NOT,
	OP_LT,
	OP_GT,
	OP_LTEQ,
	OP_GTEQ,
	OP_ADD,
	OP_SUB,
	OP_MUL,
	OP_DIV,
	OP_POW;

}
