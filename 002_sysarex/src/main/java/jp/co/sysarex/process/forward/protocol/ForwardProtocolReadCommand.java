/*
 * Read command that adds a dataUCd string to the command name, parameter and read parameters held
 * by ForwardProtocolCommand.
 */
package jp.co.sysarex.process.forward.protocol;

import java.io.Serializable;

/**
 * <B>[機能]</B> 転送プロトコル読み込み用コマンド<BR>
 * <B>[解説]</B><BR>
 */
public class ForwardProtocolReadCommand extends ForwardProtocolCommand {

	private static final long serialVersionUID = -5911053832711481466L;
	private String dataUCd = null;

	public ForwardProtocolReadCommand(String command, Serializable paramValue, String dataUCd, ForwardProtocolReadParams params) {
		super(command, paramValue, params);
		this.dataUCd = dataUCd;
	}

	public String getDataUCd() {
		return dataUCd;
	}

}
