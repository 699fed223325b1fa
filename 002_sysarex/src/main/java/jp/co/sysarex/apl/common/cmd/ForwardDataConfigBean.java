package jp.co.sysarex.apl.common.cmd;

import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;

/**
 * Value Object Bean for Forward data
 *
 */
public class ForwardDataConfigBean extends ConfigFormBean {

	/** Serial Version ID */
	private static final long serialVersionUID = 2689586359877721482L;

	/** Forward Configuration UID */
	private String configUCd = null;
	
	/** Forward Data UID */
	private String dataUCd = null;

	/** Forward Data Name */
	private String dataName = null;

	/** Forward Data Field Single Item JSON  */
	private String dataJson = null;

	/** Forward Return Value Key */
	private String returnKey = null;

	/** Data comment  */
	private String comment = null;

	/** Polling Cycle milliseconds */
	private int cycleTime = 0;

	/** Forward Option Selected  as  JSON*/
	private String  optionsJson = null;

	/** DeviceMetaData Test Return Result Json */
	private String testResultJson = null;

	/** DeviceMetaData ForwardProtocolCommand */
	private ForwardProtocolCommand testResultCommand = null;

	/** Forward Configuration Header */
	public ForwardBean configHeader = null;

	/** Forward Save File Clear success flag */
	private boolean  isForwardFileClearSuccess = false;

	/**
	 * Every field starts null, zero or false until a setter fills it. configHeader is a public
	 * field, so it is set directly and not through a setter.
	 */
	public ForwardDataConfigBean() {
	}

	/**
	 * return Forward Configuration UID
	 *
	 * @return Forward Configuration UID
	 */
	public String getConfigUCd() {
		return configUCd;
	}

	/**
	 * Set Forward Configuration UID
	 *
	 * @param configUCd Forward Configuration UID
	 */
	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	/**
	 * return Forward Data UID
	 *
	 * @return Forward Data UID
	 */
	public String getDataUCd() {
		return dataUCd;
	}

	/**
	 * Set Forward Data UID
	 *
	 * @param dataUCd Forward Data UID
	 */
	public void setDataUCd(String dataUCd) {
		this.dataUCd = dataUCd;
	}

	/**
	 * return Forward Data Name
	 *
	 * @return Forward Data Name
	 */
	public String getDataName() {
		return dataName;
	}

	/**
	 * Set Data Name
	 *
	 * @param dataName Data Name
	 */
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	/**
	 * return Forward Data Field Single Item JSON
	 *
	 * @return  Forward Data Field Single Item JSON
	 */
	public String getDataJson() {
		return dataJson;
	}

	/**
	 * Set Forward Data Field Single Item JSON
	 *
	 * @param dataJson  Forward Data Field Single Item JSON
	 */
	public void setDataJson(String dataJson) {
		// The text is stored as given and is not parsed or checked here, so malformed JSON is only
		// found where it is read.
		this.dataJson = dataJson;
	}

	/**
	 * return Forward Return Value Key
	 *
	 * @return Forward Return Value Key
	 */
	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * Set Forward Return Value Key
	 *
	 * @param returnKey Forward Return Value Key
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * return Data comment
	 *
	 * @return Data comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Set Data comment
	 *
	 * @param comment Data comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * return Polling Cycle milliseconds
	 *
	 * @return Polling Cycle milliseconds
	 */
	public int getCycleTime() {
		return cycleTime;
	}

	/**
	 * Set Polling Cycle milliseconds
	 *
	 * @param cycleTime Polling Cycle milliseconds
	 */
	public void setCycleTime(int cycleTime) {
		// No range check; zero or negative values are stored unchanged.
		this.cycleTime = cycleTime;
	}

	/**
	 * return Serial Version ID
	 *
	 * @return Serial Version ID
	 */
	public static long getSerialversionuid() {
		// A static accessor, so it reads the class constant and not any instance state.
		return serialVersionUID;
	}

	/**
	 * return DeviceMetaData Test Return Result Json
	 *
	 * @return DeviceMetaData Test Return Result Json
	 */
	public String getTestResultJson() {
		return testResultJson;
	}

	/**
	 * Set DeviceMetaData Test Return Result Json
	 *
	 * @param testResultJson DeviceMetaData Test Return Result Json
	 */
	public void setTestResultJson(String testResultJson) {
		this.testResultJson = testResultJson;
	}

	/**
	 * return DeviceMetaData ForwardProtocolCommand
	 *
	 * @return DeviceMetaData ForwardProtocolCommand
	 */
	public ForwardProtocolCommand getTestResultCommand() {
		return testResultCommand;
	}

	/**
	 * Set DeviceMetaData ForwardProtocolCommand
	 *
	 * @param testResultCommand DeviceMetaData ForwardProtocolCommand
	 */
	public void setTestResultCommand(ForwardProtocolCommand testResultCommand) {
		// Stores the given reference, so later changes to that command object are seen through
		// this bean. Null is accepted.
		this.testResultCommand = testResultCommand;
	}

	/**
	 * return Forward Option Selected  as  JSON
	 *
	 * @return Forward Option Selected  as  JSON
	 */
	public String getOptionsJson() {
		return optionsJson;
	}

	/**
	 * Set Forward Option Selected  as  JSON
	 *
	 * @param optionsJson Forward Option Selected  as  JSON
	 */
	public void setOptionsJson(String optionsJson) {
		// Stored as a raw string; parsing is left to the caller.
		this.optionsJson = optionsJson;
	}

	/**
	 * return Forward Save File Clear success flag
	 *
	 * @return Forward Save File Clear success flag
	 */
	public boolean isForwardFileClearSuccess() {
		return isForwardFileClearSuccess;
	}

	/**
	 * Set Forward Save File Clear success flag
	 *
	 * @param isForwardFileClearSuccess Forward Save File Clear success flag
	 */
	public void setForwardFileClearSuccess(boolean isForwardFileClearSuccess) {
		// The property name is forwardFileClearSuccess. The field's "is" prefix is not part of it,
		// so binding uses setForwardFileClearSuccess and isForwardFileClearSuccess.
		this.isForwardFileClearSuccess = isForwardFileClearSuccess;
	}

}
