package jp.co.sysarex.apl.common.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.forward.EnumForwardProcessDetailStatus;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessStatus;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.util.StringUtil;

import org.apache.commons.io.FileUtils;

/**
 * Value Object Bean for Forward data grid
 *
 */
public class ForwardDataBean extends FormBean {
	/** Serial Version ID */
	private static final long serialVersionUID = 4566163170050709558L;

	/** Config UID */
	protected String configUCd = null;

	/** Forward Data UID */
	protected String dataUCd = null;

	/** Last result data JSON */
	protected String resultJson = null;

	/** Data Name */
	protected String title = null;

	/** Data Target Name */
	protected String dataTitle = null;

	/** Polling Cycle Milliseconds */
	protected int cycleTime = 0;

	/** Comment */
	protected String comment = null;

	/** Forward running status */
	protected EnumForwardProcessDetailStatus status = EnumForwardProcessDetailStatus.STATUS_NONE;

	/** Status Message */
	protected String statusMessage = null;

	/** Running status code (stop, err or run) */
	protected String statusCode = null;

	/** Access times JSON */
    protected String accessTimeJson = null;

    /** Error access count */
    protected String errorCount = null;

	/** Last access at */
    protected String lastAccessTime = null;

    /** Access count */
    protected String accessCount = null;

    /** Data Config modified at */
    protected String dataLastModified = null;

    /** Field setting error flag */
	protected boolean isFieldSettingError = false;

	/** true if the running process does not hold the same data config */
	protected boolean isDifference = false;

	/** true if the protocol is the XC message service */
	protected boolean isXCService = false;

	/** Forward folder total directory size */
	protected String totalDiskSize = null;

	/** Name of Forward End Point */
	protected String forwardName = null;

	/**
	 * Constructor ForwardDataBean Class
	 *
	 * @param config ForwardConfig Object
	 * @param dataConfig ForwardDataConfig Object
	 */
	public ForwardDataBean(ForwardConfig config, ForwardDataConfig dataConfig) {

		String className = null;
		String strStockRootPath = null;
		long size = 0;
		long szGB = 1024*1024*1024;
		long szMB =  1024*1024;
		long szKB =  1024;
		ForwardModelManager modelMng = ForwardModelManager.getInstance();

		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		// If no protocol data matches the code, the null is only dereferenced inside the try
		// below, so dataTitle stays null rather than the constructor failing.
		ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());

		DeviceManager.getInstance();

		configUCd = config.getConfigUCd();
		dataUCd = dataConfig.getDataUCd();
		title = dataConfig.getDataName();
		cycleTime = dataConfig.getCycleTime();
		comment = dataConfig.getDataComment();
		// Minute precision here, while the last access time below also shows seconds.
		dataLastModified = dataConfig.getDataLastModified("yy/MM/dd HH:mm");

		config.getDeviceConfigUCd();
		config.getDeviceValueUCd();

		// The constant goes first so a null protocol code gives false instead of throwing.
		if("xc_message_service".equals(config.getProtocolCd())) {
			isXCService = true;
		}

		// Any failure here leaves totalDiskSize null, including a missing path setting or a null
		// UID, since new File throws on those.
		try {
			XCAppManager appMng = XCAppManager.getInstance();
			strStockRootPath = appMng.getAppConfig("xciot.forward.trx.path");
	    	File stockRootPath = new File(strStockRootPath);
	    	// Layout is root/configUCd/dataUCd.
	    	File stockPath = new File(stockRootPath,configUCd);
	    	File stockFilePath = new File(stockPath,dataUCd);
	    	// A folder not yet created shows as "0 B" rather than null.
	    	if(stockFilePath.exists()) {
		    	size = FileUtils.sizeOfDirectory(stockFilePath);
		    	// Picks the largest unit that is at least 1 with two decimals, e.g. 1536 bytes
		    	// gives "1.50 KB" and 5368709120 gives "5.00 GB". The decimal mark follows the
		    	// default locale.
		    	if(size >= szGB) {
		    		totalDiskSize = String.format("%.2f", ((double)size)/szGB) + " GB";
		    	}
		    	else if(size >= szMB) {
		    		totalDiskSize = String.format("%.2f", ((double)size)/szMB) + " MB";
		    	}
		    	else if(size >= szKB) {
		    		totalDiskSize = String.format("%.2f", ((double)size)/szKB) + " KB";
		    	}
		    	else {
		    		totalDiskSize = size + " Ｂ";
		    	}
	    	} else {
	    		totalDiskSize = "0 B";
	    	}
		} catch(Exception e) {

		}

		try {
			// The process class must have a public no-argument constructor. If it does not extend
			// AbstractForwardProtocol, dataTitle stays null without an error.
			className = protocolData.getProcessClass();

			Class<?> classObject = Class.forName(className);
			Object object = classObject.getDeclaredConstructor().newInstance();
			if(object instanceof AbstractForwardProtocol) {
				AbstractForwardProtocol proto = (AbstractForwardProtocol)object;
				dataTitle = proto.getForwardDataTitle(dataConfig);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// These placeholders remain when no process status exists for this config.
		statusCode = "stop";
		statusMessage = "---";
		lastAccessTime = "---";
		errorCount = "---";
		accessCount = "---";
		ForwardProcessStatus status = frdProcMng.getStatus(config.getConfigUCd());

		if(status != null) {

			// Only set while a process status exists; otherwise it stays false.
			isDifference = ! status.isEqualValue(dataConfig);
			ForwardProcessStatus.ForwardDataStatus topicStatus = status.getTopicStatus(dataUCd);
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

			// Later checks override this in order: start, then connect, then error. The error
			// state wins over connect.
			statusCode = "run";
			this.status = EnumForwardProcessDetailStatus.STATUS_START;
			if(status.isConnect()) {
				this.status = EnumForwardProcessDetailStatus.STATUS_CONNECT;
				// The stored value is taken as epoch milliseconds. The time stays "---" unless
				// connected.
				Date lastAccessDate = new Date(status.getLastAccessTime());
				lastAccessTime = sdf.format(lastAccessDate);
			}

			// Either error flag marks the whole row as an error.
			if(status.isError() || status.getError()) {
				statusCode = "err";
				this.status = EnumForwardProcessDetailStatus.STATUS_CONNECT_ERROR;
				// The data error state needs both a process error and an error on this data's own
				// topic.
				if(topicStatus != null && topicStatus.isError())
					this.status = EnumForwardProcessDetailStatus.STATUS_CONNECT_DATA_ERROR;
			}

    	    Map<String, Object> map = status.getAccessTimes();
    	    String json = JsonUtils.toJson(map);
    	    this.accessTimeJson = StringUtil.toScriptString(json);

    	    Object resultValue = status.getResult(dataUCd);
        	if(resultValue != null) {
    	    	 try {
    	    		ObjectMapper mapper = new ObjectMapper();
    	    		// The local shadows the field, so this. is needed. If serialization fails, the
    	    		// field stays null.
    	    		String resultJson = mapper.writeValueAsString(resultValue);
    	    		this.resultJson = StringUtil.toScriptString(resultJson);

    	    	 } catch(Exception e) {
    	    	 }
    		}

        	ForwardProtocolException ex = status.getLastProtocolException(dataUCd);
        	// With a topic error but no recorded exception, the message stays "---". Without a
        	// topic error it is "RUN" even when the process itself has an error.
        	if(topicStatus != null && topicStatus.isError()) {
        		if(ex != null)
        			statusMessage = ex.getMessage();
        	} else {
        		statusMessage = "RUN";
        	}

			if(topicStatus != null) {
				// Counts stay "---" when this data has no topic status.
				this.errorCount = topicStatus.getErrorCount() + "";
				this.accessCount = topicStatus.getSuccessCount() + "";
			}
		}

		ForwardManager frdMng = ForwardManager.getInstance();
		try {
			// Any exception from the check is treated as an illegal setting.
			isFieldSettingError = frdMng.isFieldSettingIllegal(config, dataConfig);
		} catch (Exception e) {
			e.printStackTrace();
			isFieldSettingError = true;
		}
	}

	/**
	 * return Config UID
	 *
	 * @return Config UID
	 */
	public String getConfigUCd() {
		return configUCd;
	}

	/**
	 * return Data UID
	 *
	 * @return Data UID
	 */
	public String getDataUCd() {
		return dataUCd;
	}

	/**
	 * return Data JSON
	 *
	 * @return Data JSON
	 */
	public String getResultJson() {
		return resultJson;
	}

	/**
	 * return Data Name
	 *
	 * @return Data Name
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * return Data Target Name
	 *
	 * @return Data Target Name
	 */
	public String getDataTitle() {
		return dataTitle;
	}

	/**
	 * return Polling Cycle Time milliseconds
	 *
	 * @return  Polling Cycle Time milliseconds
	 */
	public int getCycleTime() {
		return cycleTime;
	}

	/**
	 * return Comment
	 *
	 * @return Comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * return Forward Running status
	 *
	 * @return Forward Running status
	 */
	public EnumForwardProcessDetailStatus getStatus() {
		return status;
	}

	/**
	 * return Forward Running message
	 *
	 * @return Forward Running message
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * return Forward Running Code
	 *
	 * @return Forward Running code
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * return Access times JSON
	 *
	 * @return Access times JSON
	 */
	public String getAccessTimeJson() {
		return accessTimeJson;
	}

	/**
	 * return Error access count
	 *
	 * @return Error access count
	 */
	public String getErrorCount() {
		return errorCount;
	}

	/**
	 * return Last access at
	 *
	 * @return Last access at
	 */
	public String getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * return Access count
	 *
	 * @return Access count
	 */
	public String getAccessCount() {
		return accessCount;
	}

	/**
	 * return Data Config modified at
	 *
	 * @return Data Config modified at
	 */
	public String getDataLastModified() {
		return dataLastModified;
	}

	/**
	 * return Field setting error flag
	 *
	 * @return Field setting error flag
	 */
	public boolean isFieldSettingError() {
		return isFieldSettingError;
	}

	/**
	 * Does the running process hold a different data config?
	 *
	 * @return true if the data config differs
	 */
	public boolean isDifference() {
		return isDifference;
	}

	/**
	 * Is it XC Message server Data Topic ?
	 *
	 * @return Is it XC Message server Data Topic ?
	 */
	public boolean isXCService() {
		return isXCService;
	}

	/**
	 * return Forward directory Disk size
	 *
	 * @return Forward directory Disk size
	 */
	public String getTotalDiskSize() {
		return totalDiskSize;
	}

	/**
	 * Get cycleTime Text
	 *
	 * @return cycle time with the largest fitting unit
	 */
	public String getCycleTimeText() {
		long hour = 60*60*1000;
		long minutes = 60*1000;
		long second = 1000;
		// Integer division truncates toward the largest fitting unit, e.g. 90000 gives 1 minute
		// and 3600000 gives 1 hour. Zero or negative values fall through to milliseconds.
		if(hour <= this.cycleTime) {
			return (this.cycleTime/hour) + " 時間";
		} else if(minutes <= this.cycleTime) {
			return (this.cycleTime/minutes) + " 分";
		} else if(second <= this.cycleTime) {
			return (this.cycleTime/second) + " 秒";
		}

		return (this.cycleTime) + " ミリ秒";

	}

}
