/*
 * Wraps a finished read. It copies the command, parameter value and params from the given
 * ProtocolReadCommand, keeps that command for its value code, and returns the stored result.
 */
package jp.co.sysarex.process.device.protocol;

public class ProtocolReadCompleteCommand extends ProtocolCommand {
 
	private static final long serialVersionUID = -6341790117513006624L;
	
	private ProtocolReadCommand readCmd = null;
  private Object result = null;
	
  public ProtocolReadCompleteCommand(ProtocolReadCommand readCmd, Object result) {
  	// readCmd must be non-null, because its getters are called here before any field is assigned.
  	super(readCmd.getCommand(), readCmd.getParamValue(), readCmd.getParams());
  	this.readCmd = readCmd;
  	this.result = result;
  }
  
	public String getValueUCd() {
		return readCmd.getValueUCd();
	}

	@Override
	public Object getResult() {
		return result;
	}
}
