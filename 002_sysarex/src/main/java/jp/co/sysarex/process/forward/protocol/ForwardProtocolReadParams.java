/*
 * ReadParams subtype for forward protocols that adds no members; its constructors either start
 * empty or pass an existing ReadParams to the superclass.
 */
package jp.co.sysarex.process.forward.protocol;

import jp.co.sysarex.process.ReadParams;

/**
 * <B>[機能]</B> 転送プロトコル読み込みパラメータ<BR>
 * <B>[解説]</B><BR>
 */
public class ForwardProtocolReadParams extends ReadParams {

	private static final long serialVersionUID = 411632483623004624L;

	public ForwardProtocolReadParams() {
		super();
	}
	
	public ForwardProtocolReadParams(ReadParams params) {
		super(params);
	}

}
