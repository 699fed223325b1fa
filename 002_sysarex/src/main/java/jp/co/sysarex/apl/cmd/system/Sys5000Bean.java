/*
 * Form bean that holds one screen's values: a return key, a JSON value with a success flag, a task
 * id with a clear flag, arrays of device, forward and tag records, and progress fields (target
 * file code and name, progress file name, count, message and status). Each field has a plain
 * getter and setter. Some fields are also public, so they can be read or written directly as well
 * as through the accessors.
 */
package jp.co.sysarex.apl.cmd.system;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.cmd.TagBean;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Sys5000Bean extends FormBean {
  private static final long serialVersionUID = 1129488017641475460L;

  /**
   * returnKey is public, so it can be set directly as well as through setReturnKey.
   */
  public String returnKey = null;

  private String valueJson = null;
  /**
   * The public field and the isSuccess() accessor share one name; setSuccess writes to this field.
   */
  public boolean isSuccess    = false;

  private String taskId      = null;
  /**
   * doClear is an int flag that starts at 0.
   */
  private int    doClear     = 0;

  /**
   * The record arrays start empty rather than null, so their getters return a zero-length array
   * until a setter stores something else.
   */
  public DeviceHeaderBean[] deviceRecordList  = new DeviceHeaderBean[0];
  public ForwardBean[] forwardRecordList = new ForwardBean[0];
  public TagBean[] tagRecordList = new TagBean[0];

  private String inputDataJson       = null;
  private String targetFileUcd       = null;
  private String targetFileName      = null;
  /**
   * The progress file name and message start as empty strings and the count starts at 0, while the
   * status and target fields start as null.
   */
  private String progressFileName    = "";
  private long   progressNum         = 0;
  private String progressMessage     = "";
  private TaskStatus progressStatus  = null;

  public String getReturnKey() {
    return returnKey;
  }

  public void setReturnKey(String returnKey) {
    this.returnKey = returnKey;
  }

  public String getValueJson() {
    return valueJson;
  }

  public void setValueJson(String valueJson) {
    this.valueJson = valueJson;
  }

  public boolean isSuccess() {
    return isSuccess;
  }

  /**
   * The setter for the public isSuccess field.
   */
  public void setSuccess(boolean isSuccess) {
    this.isSuccess = isSuccess;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public int getDoClear() {
    return doClear;
  }

  public void setDoClear(int doClear) {
    this.doClear = doClear;
  }
  
  public DeviceHeaderBean[] getDeviceRecordList() {
    return deviceRecordList;
  }

  public void setDeviceRecordList(DeviceHeaderBean[] deviceRecordList) {
    this.deviceRecordList = deviceRecordList;
  }

  public ForwardBean[] getForwardRecordList() {
    return forwardRecordList;
  }

  public void setForwardRecordList(ForwardBean[] forwardRecordList) {
    this.forwardRecordList = forwardRecordList;
  }

  public TagBean[] getTagRecordList() {
    return tagRecordList;
  }

  public void setTagRecordList(TagBean[] tagRecordList) {
    this.tagRecordList = tagRecordList;
  }

  public String getInputDataJson() {
    return inputDataJson;
  }

  public void setInputDataJson(String inputDataJson) {
    this.inputDataJson = inputDataJson;
  }

  public String getTargetFileUcd() {
    return targetFileUcd;
  }

  public void setTargetFileUcd(String targetFileUcd) {
    this.targetFileUcd = targetFileUcd;
  }
  
  public String getTargetFileName() {
    return targetFileName;
  }
  
  public void setTargetFileName(String targetFileName) {
    this.targetFileName = targetFileName;
  }
  
  public String getProgressFileName() {
    return progressFileName;
  }
  
  public void setProgressFileName(String progressFileName) {
    this.progressFileName = progressFileName;
  }

  public long getProgressNum() {
    return progressNum;
  }
  
  public void setProgressNum(long progressNum) {
    this.progressNum = progressNum;
  }
  
  public String getProgressMessage() {
    return progressMessage;
  }

  public void setProgressMessage(String progressMessage) {
    this.progressMessage = progressMessage;
  }

  public TaskStatus getProgressStatus() {
    return progressStatus;
  }

  /**
   * Stores the TaskStatus reference as given, without copying it.
   */
  public void setProgressStatus(TaskStatus progressStatus) {
    this.progressStatus = progressStatus;
  }
}
