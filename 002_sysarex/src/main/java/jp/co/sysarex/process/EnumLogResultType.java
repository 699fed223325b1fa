/*
 * Result kinds of a log record; isError returns false for each.
 */
package jp.co.sysarex.process;

public enum EnumLogResultType{
	SUCCESS( false ),
	ERROR_WORN( false ),
	ERROR_FATAL( false );
	
	private boolean isError = false;
	
	private EnumLogResultType( boolean isError ) {
		this.isError = isError;
	}
	
	public boolean isError() {
		return isError;
	}
};
