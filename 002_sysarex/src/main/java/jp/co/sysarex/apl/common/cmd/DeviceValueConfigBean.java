/*
 * Holds the form state for a device value setting: identifiers, several JSON strings, a run
 * schedule, and result flags from tests and database clears. It only stores data. Every getter
 * returns the field exactly as it was last set, and no setter validates, converts or cross-checks
 * anything, so callers must keep the schedule fields and JSON strings consistent. Three fields are
 * public with no accessors, so other code reads and writes them directly.
 */
package jp.co.sysarex.apl.common.cmd;

import jp.co.sysarex.process.device.protocol.ProtocolCommand;

public class DeviceValueConfigBean extends ConfigFormBean{

	private static final long serialVersionUID = 2689586359877721482L;
	private String valueName = null;
	private String configUCd = null;
	private String valueUCd = null;
	private String valueJson = null;
	/**
	 * Public with no getter or setter, unlike the private JSON fields around it, so code reaches
	 * it directly on the instance.
	 */
	public String configJson = null;
	private String returnKey = null;
	private String comment = null;
	/**
	 * Defaults to "timer" until a setter runs. The setter accepts any string, including null, and
	 * nothing here checks it against the cycle fields below.
	 */
	private String taskCycleRunType = "timer";
	/**
	 * cycleTime, cycleRunHour and cycleRunMinutes all start at 0. Their setters store any int,
	 * negatives or hours past 23 included, with no range check.
	 */
	private int cycleTime = 0;
	private int cycleRunHour = 0;
	private int cycleRunMinutes = 0;
	
	private String testResultJson = null;
	private boolean isLimitTestData = false;
	/**
	 * Kept by reference. The getter hands back this same object, so changes a caller makes to it
	 * show up through this bean as well.
	 */
	private ProtocolCommand testResultCommand = null;
	private boolean isColumnEditTestError = false;
	
	/**
	 * Public like configJson, with no accessors. deviceHeader stays null and totalDiskSize stays
	 * null until some caller assigns them.
	 */
	public DeviceHeaderBean deviceHeader = null;
	public String totalDiskSize = null;
	
	private String optionsJson = null;
	private boolean isDataBaseClearSuccess = false;
	private boolean isDataBaseChunkClearSuccess = false;
	private boolean isColumnEditDoConnectLevel = false;
	
	
	public String getValueName() {
		return valueName;
	}
	public void setValueName(String valueName) {
		this.valueName = valueName;
	}
	public String getConfigUCd() {
		return configUCd;
	}
	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}
	public String getValueUCd() {
		return valueUCd;
	}
	public void setValueUCd(String valueUCd) {
		this.valueUCd = valueUCd;
	}
	public String getValueJson() {
		return valueJson;
	}
	public void setValueJson(String valueJson) {
		this.valueJson = valueJson;
	}
	public String getReturnKey() {
		return returnKey;
	}
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public int getCycleTime() {
		return cycleTime;
	}
	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}
	public String getTaskCycleRunType() {
		return taskCycleRunType;
	}
	public int getCycleRunHour() {
		return cycleRunHour;
	}
	public int getCycleRunMinutes() {
		return cycleRunMinutes;
	}
	public void setTaskCycleRunType(String taskCycleRunType) {
		this.taskCycleRunType = taskCycleRunType;
	}
	public void setCycleRunHour(int cycleRunHour) {
		this.cycleRunHour = cycleRunHour;
	}
	public void setCycleRunMinutes(int cycleRunMinutes) {
		this.cycleRunMinutes = cycleRunMinutes;
	}
	/**
	 * Static, so it reads the class constant rather than any per-instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getTestResultJson() {
		return testResultJson;
	}
	public void setTestResultJson(String testResultJson) {
		this.testResultJson = testResultJson;
	}
	public ProtocolCommand getTestResultCommand() {
		return testResultCommand;
	}
	public void setTestResultCommand(ProtocolCommand testResultCommand) {
		this.testResultCommand = testResultCommand;
	}
	/**
	 * The boolean fields keep the "is" prefix, while their setters drop it: this getter pairs with
	 * setColumnEditTestError.
	 */
	public boolean isColumnEditTestError() {
		return isColumnEditTestError;
	}
	public void setColumnEditTestError(boolean isColumnEditTestError) {
		this.isColumnEditTestError = isColumnEditTestError;
	}
	public String getOptionsJson() {
		return optionsJson;
	}
	public void setOptionsJson(String optionsJson) {
		this.optionsJson = optionsJson;
	}
	public boolean isDataBaseClearSuccess() {
		return isDataBaseClearSuccess;
	}
	public void setDataBaseClearSuccess(boolean isDataBaseClearSuccess) {
		this.isDataBaseClearSuccess = isDataBaseClearSuccess;
	}
	public boolean isDataBaseChunkClearSuccess() {
		return isDataBaseChunkClearSuccess;
	}
	public void setDataBaseChunkClearSuccess(boolean isDataBaseChunkClearSuccess) {
		this.isDataBaseChunkClearSuccess = isDataBaseChunkClearSuccess;
	}
	public boolean isColumnEditDoConnectLevel() {
		return isColumnEditDoConnectLevel;
	}
	public void setColumnEditDoConnectLevel(boolean isColumnEditDoConnectLevel) {
		this.isColumnEditDoConnectLevel = isColumnEditDoConnectLevel;
	}
	public boolean isLimitTestData() {
		return isLimitTestData;
	}
	public void setLimitTestData(boolean isLimitTestData) {
		this.isLimitTestData = isLimitTestData;
	}

}
