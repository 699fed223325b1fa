/*
 * Carries a read request. The command, parameter value and read parameters go to ProtocolCommand,
 * and this class keeps the value code being read and an auto-complete flag. The flag stays true
 * unless the five-argument constructor sets it.
 */
package jp.co.sysarex.process.device.protocol;

import java.io.Serializable;

public class ProtocolReadCommand extends ProtocolCommand {
 
	private static final long serialVersionUID = -6341790117513006624L;
	
	private String valueUCd = null;
	private boolean isAutoComplete = true;
	
  public ProtocolReadCommand(String command, Serializable paramValue, String valueUCd, ProtocolReadParams params) {
  	super(command, paramValue, params);
  	this.valueUCd = valueUCd;
  }
  
  public ProtocolReadCommand(String command, Serializable paramValue, String valueUCd, ProtocolReadParams params, boolean isAutoComplete) {
  	super(command, paramValue, params);
  	this.valueUCd = valueUCd;
  	this.isAutoComplete = isAutoComplete;
  }

	public String getValueUCd() {
		return valueUCd;
	}

	public boolean isAutoComplete() {
		return isAutoComplete;
	}
}
