/*
 * Loads forwarding settings from a Properties object into an eagerly created singleton. One pass
 * collects protocol[N].* entries into ForwardProtocolData objects keyed by protocol code. A second
 * pass turns web.X.* entries into an action-list XML document and hands it to ActionManager. The
 * protocol map is shared state that protocolKeySet, getForwardProtocolData and
 * getForwardProtocolMap read, so loadProps must run before they return anything. The two create
 * methods look up an action registered with ActionManager by URL and instantiate its form bean.
 */
package jp.co.sysarex.config.forward;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.ActionManager;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanParser;

public class ForwardModelManager {
	
	private static ForwardModelManager instance = new ForwardModelManager();
	
	/**
	 * Holds one protocol's settings as read from properties, and a field stays null when its key
	 * is absent. The setters are protected, so code outside this package and its subclasses can
	 * only read the object.
	 */
	public static class ForwardProtocolData implements Serializable {
		private static final long serialVersionUID = -8721039247967154121L;
		private String protocolCd = null;
		private String protocolName = null;
		private String protocolCategory = null;
		private String protocolCategoryTitle = null;
		private String serverUrl = null;
		private String topicUrl = null;
		private String processClass = null;

		protected ForwardProtocolData() {
		}

		public String getProtocolCd() {
			return protocolCd;
		}

		public String getProtocolName() {
			return protocolName;
		}

		public String getProtocolCategory() {
			return protocolCategory;
		}

		public String getServerUrl() {
			return serverUrl;
		}

		public String getTopicUrl() {
			return topicUrl;
		}

		public String getProcessClass() {
			return processClass;
		}

		public String getProtocolCategoryTitle() {
			return protocolCategoryTitle;
		}

		protected void setProtocolCd(String protocolCd) {
			this.protocolCd = protocolCd;
		}

		protected void setProtocolName(String protocolName) {
			this.protocolName = protocolName;
		}

		protected void setProtocolCategory(String protocolCategory) {
			this.protocolCategory = protocolCategory;
		}


		protected void setServerUrl(String serverUrl) {
			this.serverUrl = serverUrl;
		}

		protected void setTopicUrl(String topicUrl) {
			this.topicUrl = topicUrl;
		}

		protected void setProcessClass(String processClass) {
			this.processClass = processClass;
		}

		protected void setProtocolCategoryTitle(String protocolCategoryTitle) {
			this.protocolCategoryTitle = protocolCategoryTitle;
		}
	}
	
	/**
	 * Protocol entries keyed by protocol code, in the order loadProps found them. A later entry
	 * with the same code replaces the earlier one but keeps its position.
	 */
	private LinkedHashMap<String,ForwardProtocolData> protocolMap = new LinkedHashMap<String,ForwardProtocolData>();
	
	private ForwardModelManager() {
	}
	
	public static ForwardModelManager getInstance() {
		return instance;
	}
	
	/**
	 * The map is not cleared first, so a second call adds to or overwrites the protocols already
	 * loaded. Each call that finds web entries passes another action list to ActionManager.
	 */
	public void loadProps(Properties props) throws Exception {
		Pattern protocolPattern = Pattern.compile("^(protocol\\[[0-9]+\\])\\.cd$");
		Pattern forwardPattern = Pattern.compile("^(forward\\[[0-9]+\\])\\.forwardCd$");
		
		for ( Object key : props.keySet() ) {
			if ( !(key instanceof String) ) continue;
			String strKey = (String)key;
			Matcher protocolMatch = protocolPattern.matcher(strKey);
			// A key such as protocol[3].cd gives the group key protocol[3]. From it the code reads
			// protocol[3].name, protocol[3].category, protocol[3].config.serverUrl and the other
			// sibling keys.
			if ( protocolMatch.matches() ) {
				// プロトコル情報
				String groupKey = protocolMatch.group(1);
				String protocolCd = (String)props.get(groupKey + ".cd");
				String protocolName = (String)props.get(groupKey + ".name");
				String protocolCategory = (String)props.get(groupKey + ".category");
				String protocolCategoryTitle = (String)props.get(groupKey + ".categoryTitle");
				String serverUrl = (String)props.get(groupKey + ".config.serverUrl");
				String topicUrl = (String)props.get(groupKey + ".config.topicUrl");
				String processClass = (String)props.get(groupKey + ".processClass");
				
				ForwardProtocolData protocolData = new ForwardProtocolData();
				protocolData.setProtocolCd(protocolCd);
				protocolData.setProtocolName(protocolName);
				protocolData.setProtocolCategory(protocolCategory);
				protocolData.setProtocolCategoryTitle(protocolCategoryTitle);
				protocolData.setServerUrl(serverUrl);
				protocolData.setTopicUrl(topicUrl);
				protocolData.setProcessClass(processClass);
				
				protocolMap.put(protocolCd, protocolData);
			}
		}
		
		// 動的にアクション定義を生成して読み込む
		boolean hasWebConfig = false;
		// The group is greedy up to the final .path, so web.admin.list.path gives the action id
		// admin.list and its .bean, .command and .view keys.
		Pattern webPathPattern = Pattern.compile("^web\\.(.+)\\.path$");
		// Captures the file name after the last slash without .jsp, so /jsp/tag/list.jsp gives
		// list, which becomes the element name for that view.
		Pattern webViewPattern = Pattern.compile(".+\\/(.+)\\.jsp$");
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<actionlist>\n");
		for ( Object key : props.keySet() ) {
			if ( !(key instanceof String) ) continue;
			String strKey = (String)key;
			Matcher webPathMatch = webPathPattern.matcher(strKey);
			if ( webPathMatch.matches() ) {
				hasWebConfig = true;
				String groupKey = webPathMatch.group(1);
				String webPath = (String)props.get("web." + groupKey + ".path");
				String webBean = (String)props.get("web." + groupKey + ".bean");
				String webCommand = (String)props.get("web." + groupKey + ".command");
				String webView = (String)props.get("web." + groupKey + ".view");
				
				// The view value must contain a slash and end in .jsp, since group(1) is read
				// right after the match.
				Matcher webViewMatch = webViewPattern.matcher(webView);
				webViewMatch.matches();
				String viewName = webViewMatch.group(1);
				
				// Property values go into the XML exactly as given, so they must already be valid
				// XML text.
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
				sb.append("<filter><authfilter>jp.co.sysarex.apl.cmd.login.AuthFilter</authfilter></filter>\n");
				sb.append("</action>\n");
			}
		}
		sb.append("</actionlist>\n");
		
		ActionManager actMng = ActionManager.getInstance();
		// The document is encoded as UTF-8, matching its declaration, and passed to ActionManager
		// only when at least one web entry was found.
		if ( hasWebConfig ) {
			String xml = sb.toString();
			byte[] bytes = xml.getBytes("UTF-8");
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			actMng.addLoadXml(bais);
		}
	}
	
	/**
	 * Returns the map's live key view in discovery order, so removing a key from it removes that
	 * protocol.
	 */
	public Set<String> protocolKeySet() {
		return protocolMap.keySet();
	}
	
	public ForwardProtocolData getForwardProtocolData(String protocolCd) {
		return protocolMap.get(protocolCd);
	}
	
	/**
	 * Builds a new HashMap on each call, so discovery order is lost and edits to the result leave
	 * the manager unchanged, though the data objects are shared.
	 */
	public Map<String,Object> getForwardProtocolMap() {
		Map<String,Object> map = new HashMap<String,Object>();
		for ( String protocolCd : protocolKeySet() ) {
			ForwardProtocolData data = getForwardProtocolData(protocolCd);
			map.put(protocolCd, data);
		}
		return map;
	}

	/**
	 * Finds the action for url, parses the class named as its bean, creates it with an empty
	 * parameter map and casts it. Any exception along the way is printed and null is returned, so
	 * callers must check for null.
	 */
	public ForwardConfigBean createConfigBean(String url) {
		try {
			ActionManager actMng = ActionManager.getInstance();
			ActionInfo actionInfo = actMng.getActionInfo(url);
			
			FormBeanParser parser = new FormBeanParser();
			FormBeanInfo formBeanInfo = parser.parser(actionInfo.beanName);
			FormBean formBean = FormBeanParser.createFormBean(formBeanInfo, new HashMap<String,Object>());
			
			return (ForwardConfigBean)formBean;
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same steps as createConfigBean, but the created bean must be a ForwardDataConfigBean.
	 */
	public ForwardDataConfigBean createDataConfigBean(String url) {
		try {
			ActionManager actMng = ActionManager.getInstance();
			ActionInfo actionInfo = actMng.getActionInfo(url);
			
			FormBeanParser parser = new FormBeanParser();
			FormBeanInfo formBeanInfo = parser.parser(actionInfo.beanName);
			FormBean formBean = FormBeanParser.createFormBean(formBeanInfo, new HashMap<String,Object>());
			
			return (ForwardDataConfigBean)formBean;
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return null;
	}
}
