package jp.co.sysarex.xc.webfw.util;

/**
 * X-Cuiframeworkのグローバル定数を扱うためのクラスです。
 */
public class GlobalConst {

	/** システムユーザー識別コード */
	public static String SYSTEM_USER_CD = "SYSTEM";
	/** システムユーザー識別コードのハッシュ値 */
	public static String SYSTEM_USER_HASHCD = "d621c1a7169f2ca51bc8674da52e9572178a66a1dde88da24da78fe4951703f9";

}
