/*
 * Keeps, in one shared instance, the protocol and device-model definitions read from a Properties
 * object, and registers screen actions with ActionManager. loadProps must run first: it fills
 * protocolMap from protocol[N].* keys, then deviceMap from device[N].* keys, linking each device
 * to ProtocolData objects already in protocolMap, and finally builds an actionlist XML from
 * web.<id>.* keys and passes it to ActionManager. The lookup and map-conversion methods only read
 * these two maps. The two bean factories resolve a URL through ActionManager, so they rely on the
 * actions loaded here. ProtocolData and DeviceData are filled through protected setters and
 * constructor, so callers outside the package and subclasses can only read them.
 */
package jp.co.sysarex.config.device;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;
import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.ActionManager;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanParser;

/**
 * 機器のモデル名、プロトコル名等の情報を保持するクラス。<br>
 * <br>
 * ProtocolData,DeviceDataは内部クラスで、Protocol単位、モデル単位の情報を格納します。<br>
 * ModelManagerは全プロトコルモデルの情報を保持する親クラスです。<br>
 */
public class ModelManager {

	/** インスタンス */
	private static ModelManager instance = new ModelManager();

	/** プロトコル情報 */
	private LinkedHashMap<String, ProtocolData> protocolMap = new LinkedHashMap<String, ProtocolData>();

	/** デバイス情報 */
	private LinkedHashMap<String, DeviceData> deviceMap = new LinkedHashMap<String, DeviceData>();

	/**
	 * プロトコル情報を格納する内部クラス
	 */
	public static class ProtocolData implements Serializable {
		
		/** シリアルID */
		private static final long serialVersionUID = -8721039247967154121L;

		/** プロトコルコード */
		private String protocolCd = null;
		
		/** プロトコル名 */
		private String protocolName = null;
		
		/** デバイス設定画面のURL */
		private String deviceUrl = null;
		
		/** 値表示画面のURL */
		private String valueUrl = null;
		
		/** クラス名 */
		private String processClass = null;

		/**
		 * コンストラクタ<br>
		 */
		protected ProtocolData() {
		}

		/**
		 * プロトコルコードを取得します。<br>
		 *
		 * @return the protocolCd
		 */
		public String getProtocolCd() {
			return protocolCd;
		}

		/**
		 * プロトコル名を取得します。<br>
		 *
		 * @return the protocolName
		 */
		public String getProtocolName() {
			return protocolName;
		}

		/**
		 * 機器設定画面のURLを取得します。<br>
		 *
		 * @return the deviceUrl
		 */
		public String getDeviceUrl() {
			return deviceUrl;
		}

		/**
		 * スレッドで取得した値の表示画面のURLを取得します。<br>
		 *
		 * @return the valueUrl
		 */
		public String getValueUrl() {
			return valueUrl;
		}

		/**
		 * プロトコル処理に応じた機器クラスを取得します。<br>
		 *
		 * @return the processClass
		 */
		public String getProcessClass() {
			return processClass;
		}

		/**
		 * プロトコルコードをセットします。<br>
		 *
		 * @param protocolCd the protocolCd to set
		 */
		protected void setProtocolCd(String protocolCd) {
			this.protocolCd = protocolCd;
		}

		/**
		 * プロトコル名をセットします。<br>
		 *
		 * @param protocolName the protocolName to set
		 */
		protected void setProtocolName(String protocolName) {
			this.protocolName = protocolName;
		}

		/**
		 * 機器設定画面のURLをセットします。<br>
		 *
		 * @param deviceUrl the deviceUrl to set
		 */
		protected void setDeviceUrl(String deviceUrl) {
			this.deviceUrl = deviceUrl;
		}

		/**
		 * スレッドで取得した値の表示画面のURLをセットします。<br>
		 *
		 * @param valueUrl the valueUrl to set
		 */
		protected void setValueUrl(String valueUrl) {
			this.valueUrl = valueUrl;
		}

		/**
		 * プロトコル処理に応じた機器クラスをセットします。<br>
		 *
		 * @param processClass the processClass to set
		 */
		protected void setProcessClass(String processClass) {
			this.processClass = processClass;
		}

	}

	/**
	 * 機器情報を格納するクラスです。<br>
	 */
	public static class DeviceData  implements Serializable {

		/** シリアルID */
		private static final long serialVersionUID = 2094659541551896856L;

		/** 機種コード */
		private String modelCd = null;
		
		/** 機種名 */
		private String modelName = null;
		
		/** メーカー名 */
		private String makerName = null;
		
		/** メーカー名称 */
		private String makerTitle = null;

		/** プロトコル情報 */
		private LinkedHashMap<String, ProtocolData> protocolMap = new LinkedHashMap<String, ProtocolData>();

		/**
		 * コンストラクタ<br>
		 * 
		 * @param modelCd
		 * @param modelName
		 * @param makerName
		 * @param makerTitle
		 */
		protected DeviceData(String modelCd, String modelName, String makerName, String makerTitle) {
			this.modelCd = modelCd;
			this.modelName = modelName;
			this.makerName = makerName;
			this.makerTitle = makerTitle;
		}

		/**
		 * modelCdを取得します。<br>
		 *
		 * @return the modelCd
		 */
		public String getModelCd() {
			return modelCd;
		}

		/**
		 * modelNameを取得します。<br>
		 *
		 * @return the modelName
		 */
		public String getModelName() {
			return modelName;
		}

		/**
		 * makerNameを取得します。<br>
		 *
		 * @return the makerName
		 */
		public String getMakerName() {
			return makerName;
		}

		/**
		 * makerTitleを取得します。<br>
		 *
		 * @return the makerTitle
		 */
		public String getMakerTitle() {
			return makerTitle;
		}

		/**
		 * protocolMapのkeyの配列を取得します。<br>
		 * 例）String[] temp = getProtocolList();<br>
		 * for(int i=0;i&lt;temp.length;i++) {<br>&nbsp;
		 * ProtocolData protocolData = deviceData.getProtocol(temp[i]);<br>
		 * }<br>
		 *
		 * @return the protocolList
		 */
		public String[] getProtocolList() {
			// Keys come out in the order setProtocol first inserted them, which in loadProps is
			// index order 0 to 99; a device with no protocols yields an empty array.
			ArrayList<String> array = new ArrayList<String>();
			for(String key : protocolMap.keySet()) {
				array.add(key);
			}
			return array.toArray(new String[0]);
		}

		/**
		 * プロトコルを設定します。<br>
		 *
		 * @param protocolCd
		 * @param protocol ProtocolData
		 */
		protected void setProtocol(String protocolCd, ProtocolData protocol) {
			// Putting a code that is already present replaces its ProtocolData but keeps the
			// entry's original position in the ordered map.
			protocolMap.put(protocolCd, protocol);
		}

		/**
		 * プロトコルを取得します。<br>
		 *
		 * @param protocolCd
		 * @return ProtocolData
		 */
		public ProtocolData getProtocol(String protocolCd) {
			return protocolMap.get(protocolCd);
		}

		/**
		 * プロトコルマップのキーセットを取得します。<br>
		 *
		 * @return Set<String>
		 */
		public Set<String> protocolKeySet() {
			// This is a live view of the map, so removing a key through it removes the protocol
			// from this device.
			return this.protocolMap.keySet();
		}
	}


	/**
	 * 初期化<br>
	 * シングルトンの為privateにしてインスタンス化します。
	 */
	private ModelManager() {
	}

	/**
	 * インスタンスを取得します。
	 * @return ModelManager インスタンス
	 */
	public static ModelManager getInstance() {
		// The instance is created when the class loads, with both maps empty until loadProps is
		// called.
		return instance;
	}


	/**
	 * プロパティからプロトコルとモデルの情報、画面のアクション定義を読み込みます。<br>
	 * 
	 * @param props
	 * @throws Exception
	 */
	public void loadProps(Properties props) throws Exception {

		// Matching only the .cd and .modelCd keys makes each indexed group run once; for key
		// "protocol[3].cd", group(1) is "protocol[3]", which is then used as the prefix to read
		// "protocol[3].name", "protocol[3].processClass" and the others.
		Pattern viewerPattern1 = Pattern.compile("^(protocol\\[[0-9]+\\])\\.cd$");
		Pattern viewerPattern2 = Pattern.compile("^(device\\[[0-9]+\\])\\.modelCd$");

		// Properties keys come in no fixed order, so protocols enter protocolMap in no set order;
		// all protocols are loaded in this first pass because the device pass below looks codes up
		// in protocolMap.
		for(Object key : props.keySet()) {
			if(key instanceof String == false) {
				continue;
			}
			String strKey = (String)key;
			Matcher viewerMatch1 = viewerPattern1.matcher(strKey);
			if(viewerMatch1.matches()) {
				String groupKey = viewerMatch1.group(1);

				String protocolCd = (String)props.get(groupKey + ".cd");
				String protocolName = (String)props.get(groupKey + ".name");
				String deviceUrl = (String)props.get(groupKey + ".config.deviceUrl");
				String valueUrl = (String)props.get(groupKey + ".config.valueUrl");
				String processClass = (String)props.get(groupKey + ".processClass");

				ProtocolData protocolData = new ProtocolData();
				protocolData.setProtocolCd(protocolCd);
				protocolData.setProtocolName(protocolName);
				protocolData.setDeviceUrl(deviceUrl);
				protocolData.setValueUrl(valueUrl);
				protocolData.setProcessClass(processClass);

				// The map is keyed by the cd value, not the index, so two groups with the same cd
				// leave whichever was iterated last.
				protocolMap.put(protocolCd, protocolData);
			}
		}

		for(Object key : props.keySet()) {
			if(key instanceof String == false) {
				continue;
			}
			String strKey = (String)key;
			Matcher viewerMatch2 = viewerPattern2.matcher(strKey);
			if(viewerMatch2.matches()) {
				String groupKey = viewerMatch2.group(1);

				String modelCd = (String)props.get(groupKey + ".modelCd");
				String modelName = (String)props.get(groupKey + ".modelName");
				String makerName = (String)props.get(groupKey + ".makerName");
				String makerTitle = (String)props.get(groupKey + ".makerTitle");

				DeviceData deviceData = new DeviceData(modelCd, modelName, makerName, makerTitle);

				// Only indexes 0 to 99 are checked and gaps are skipped, so protocol[0] and
				// protocol[5] are both linked while protocol[100] is ignored.
				for(int i=0; i<100; i++) {
					String protocolCd = (String)props.get(groupKey + ".protocol[" + i + "]");
					if(protocolCd != null) {
						ProtocolData protocol = protocolMap.get(protocolCd);
						if(protocol == null) {
							// An unknown code stops loading; protocols and devices already put
							// stay in the maps, and no web actions are registered.
							throw new Exception("PROTOCOL NOT DEFINE:" + protocolCd);
						}
						deviceData.setProtocol(protocolCd, protocol);
					}
				}
				// Devices are keyed by modelCd, so a repeated model code keeps only the last group
				// iterated.
				deviceMap.put(modelCd, deviceData);
			}
		}

		// This flag ensures the XML is handed to ActionManager only when at least one web.*.path
		// key exists.
		boolean hasWebConfig = false;
		// For "web.login.path" the id is "login"; the greedy group means "web.a.b.path" gives the
		// id "a.b".
		Pattern webPathPattern1 = Pattern.compile("^web\\.(.+)\\.path$");
		// The greedy prefix runs to the last slash, so "/jsp/device/list.jsp" yields "list", which
		// becomes the element name under the view tag.
		Pattern webViewPattern1 = Pattern.compile(".+\\/(.+)\\.jsp$");

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<actionlist>\n");

		for(Object key : props.keySet()) {
			if(key instanceof String == false) {
				continue;
			}
			String strKey = (String)key;
			Matcher webPathMatch = webPathPattern1.matcher(strKey);
			if(webPathMatch.matches()) {
				hasWebConfig = true;
				String groupKey = webPathMatch.group(1);
				String webPath = (String)props.get("web." + groupKey + ".path");

				String webBean = (String)props.get("web." + groupKey + ".bean");
				String webCommand = (String)props.get("web." + groupKey + ".command");
				String webView = (String)props.get("web." + groupKey + ".view");
				String auth = (String)props.get("web." + groupKey + ".auth");

				// If the view value does not end in /name.jsp, group(1) throws
				// IllegalStateException, and a missing view key makes matcher throw, so loadProps
				// fails in both cases.
				Matcher webViewMatch = webViewPattern1.matcher(webView);
				webViewMatch.matches();
				String viewName = webViewMatch.group(1);

				// Values are appended as they stand, so each must already be valid XML text and
				// viewName a valid element name.
				sb.append("<action id=\"" + groupKey + "\">\n");
				sb.append("<path>" + webPath + "</path>\n");
				sb.append("<bean>" + webBean + "</bean>\n");
				sb.append("<command>\n");
				sb.append("<default>" + webCommand + "</default>\n");
				sb.append("</command>\n");
				sb.append("<view>\n");
				sb.append("<" + viewName + ">" + webView + "</" + viewName + ">\n");
				sb.append("<commonerror>/jsp/common/error.jsp</commonerror>\n");
				sb.append("</view>\n");
				// The auth filter is added unless auth is exactly "none", so a missing auth key
				// still gets the filter.
				if(!"none".equals(auth)) {
					sb.append("<filter><authfilter>jp.co.sysarex.apl.cmd.login.AuthFilter</authfilter></filter>\n");
				}
				sb.append("</action>\n");
			}
		}
		sb.append("</actionlist>\n");
		ActionManager actMng = ActionManager.getInstance();
		if(hasWebConfig) {
			String xml = sb.toString();
			// The bytes are encoded as UTF-8 to agree with the encoding in the XML declaration
			// written above.
			byte[] bytes = xml.getBytes("UTF-8");
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			actMng.addLoadXml(bais);
		}
	}


	/**
	 * 機種マップのキーセットを取得します。<br>
	 *
	 * @return Set<String>
	 */
	public Set<String> deviceKeySet() {
		// Returns the live key view in insertion order; changes to it change deviceMap.
		return this.deviceMap.keySet();
	}

	/**
	 * プロトコルマップのキーセットを取得します。<br>
	 *
	 * @return Set<String>
	 */
	public Set<String> protocolKeySet() {
		// Returns the live key view in insertion order; changes to it change protocolMap.
		return this.protocolMap.keySet();
	}

	/**
	 * 機種コードに応じたデータを取得します。<br>
	 * 
	 * @param modelCd 機種コード
	 * @return DeviceData 機種データ
	 */
	public DeviceData getDeviceData(String modelCd) {
		// Returns null for a model code that loadProps did not register.
		return this.deviceMap.get(modelCd);
	}

	/**
	 * プロトコルコードに応じた設定を取得します。<br>
	 * 
	 * @param protocolCd プロトコルコード
	 * @return ProtocolData プロトコルに対する設定情報
	 */
	public ProtocolData getProtocolData(String protocolCd) {
		// Returns null for a protocol code that loadProps did not register.
		return this.protocolMap.get(protocolCd);
	}

	/**
	 * JSPで使う為にマップに変換します。<br>
	 * 
	 * @return 機種情報
	 */
	public Map<String, Object> getDeviceMap() {
		// The result is a new HashMap, so it does not keep load order, but it holds the same
		// DeviceData objects as deviceMap.
		Map<String, Object> map = new HashMap<String, Object>();

		for(String modelCd : deviceKeySet()) {
			DeviceData data = getDeviceData(modelCd);
			map.put(modelCd, data);
		}
		return map;
	}

	/**
	 * JSPで使う為にマップに変換します。<br>
	 * 
	 * @return プロトコル情報
	 */
	public Map<String, Object> getProtocolMap() {
		// Same as getDeviceMap, but over protocolMap: a new unordered map holding the stored
		// ProtocolData objects.
		Map<String, Object> map = new HashMap<String, Object>();

		for(String protocolCd : protocolKeySet()) {
			ProtocolData data = getProtocolData(protocolCd);
			map.put(protocolCd, data);
		}
		return map;
	}

	/**
	 * 機器設定画面用のBeanを作成します。<br>
	 * 
	 * @param url
	 * @return
	 */
	public DeviceConfigBean createDeviceConfigBean(String url) {
		// The URL is resolved to its action, the action's bean name is parsed, and an empty
		// parameter map builds the bean; any exception, including a bean of another type, prints
		// the trace and returns null, so callers must check for null.
		try {
			ActionManager actMng = ActionManager.getInstance();
			ActionInfo actionInfo = actMng.getActionInfo(url);
			FormBeanParser parser=new FormBeanParser();
			FormBeanInfo formBeanInfo = parser.parser(actionInfo.beanName);
			FormBean formBean=FormBeanParser.createFormBean(formBeanInfo,new HashMap<String, Object>());
			return (DeviceConfigBean)formBean;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 値設定画面用のBeanを作成します。<br>
	 * 
	 * @param url
	 * @return
	 */
	public DeviceValueConfigBean createDeviceValueConfigBean(String url) {
		// Follows the same steps as createDeviceConfigBean but casts to DeviceValueConfigBean,
		// with the same null result on any exception.
		try {
			ActionManager actMng = ActionManager.getInstance();
			ActionInfo actionInfo = actMng.getActionInfo(url);
			FormBeanParser parser=new FormBeanParser();
			FormBeanInfo formBeanInfo = parser.parser(actionInfo.beanName);
			FormBean formBean=FormBeanParser.createFormBean(formBeanInfo,new HashMap<String, Object>());
			return (DeviceValueConfigBean)formBean;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
