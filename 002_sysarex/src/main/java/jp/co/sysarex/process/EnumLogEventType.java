/*
 * Kinds of access log events. Every constant passes false to the constructor, so isError returns
 * false for each of them.
 */
package jp.co.sysarex.process;

public enum EnumLogEventType{
	TYPE_NONE( false ),
	TYPE_INIT( false ),
	TYPE_START( false ),
	TYPE_CONNECT( false ),
	TYPE_COMMAND( false ),
	TYPE_ACCESS( false ),
	TYPE_CLOSE( false ),
	TYPE_SHUTDOWN( false ),
	TYPE_DBM( false ),
	TYPE_TASK( false ),
	TYPE_XCWS( false ),
	TYPE_FILETRANS( false );
	
	private boolean isError = false;
	
	private EnumLogEventType( boolean isError ) {
		this.isError = isError;
	}
	
	public boolean isError() {
		return isError;
	}
};
