/*
 * Lists how conditions are joined: OP_AND, OP_OR, or OP_NONE for no logical link.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

/**
 * 条件の論理値の型
 *
 *
 */
public enum EnumXCSqlOpLogicType {

	OP_NONE,
	OP_AND,
	OP_OR;
}
