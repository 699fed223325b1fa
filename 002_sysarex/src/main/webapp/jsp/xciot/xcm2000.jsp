<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.sysarex.Xcm2000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.LinkedHashMap"%><%@ page import="java.util.Map"%><%!
	/** undoes StringUtil.toScriptString (configJson is written for a script string literal) */
	static String unscript(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				switch (n) {
				case 'r': sb.append('\r'); break;
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	static String s(Map<?, ?> m, String key, String def) {
		Object o = m.get(key);
		return (o == null || "".equals(o)) ? def : String.valueOf(o);
	}
%><%
	String ctx = request.getContextPath();
	Xcm2000Bean fb = (Xcm2000Bean) request.getAttribute("formBean");
	// the config as the command merged it (file, then posted valueJson)
	Map<String, Object> cfg = null;
	try {
		cfg = JsonUtils.toMap(unscript(fb.configJson));
	} catch (Exception ex) {
	}
	if (cfg == null) cfg = new LinkedHashMap<String, Object>();
	String deviceConfigUCd = fb.getDeviceConfigUCd() == null ? "" : fb.getDeviceConfigUCd();
	String deviceValueUCd = fb.getDeviceValueUCd() == null ? "" : fb.getDeviceValueUCd();
	// what is posted back as valueJson when the page's script does not run
	LinkedHashMap<String, Object> value = new LinkedHashMap<String, Object>();
	for (String key : new String[] { "testUrl" }) {
		value.put(key, s(cfg, key, ""));
	}
	value.put("connectWaitTimeout", s(cfg, "connectWaitTimeout", "3000"));
	value.put("deviceConfigUCd", deviceConfigUCd);
	value.put("deviceValueUCd", deviceValueUCd);
	String configName = fb.getConfigName() != null && fb.getConfigName().length() != 0 ? fb.getConfigName() : s(cfg, "configName", "");
	// an unticked box posts nothing: the stored flag only when the form was not posted
	String serviceStartType = fb.getServiceStartType() != null ? fb.getServiceStartType() : (fb.getValueJson() != null ? "" : s(cfg, "serviceStartType", ""));
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データ処理(受信データの消費)の設定</title>
</head>
<body id="xcm2000">
<h1>データ処理(受信データの消費)の設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode()) {
		if (fb.isTestError()) { %>
<p class="error" id="testResult">接続テストに失敗しました。<%= h(fb.getTestResultMessage()) %></p>
<%		} else { %>
<p id="testResult">接続テストに成功しました。</p>
<%		}
	} %>
<form method="post" action="<%= ctx %>/app/forward/dataproc/config/" onsubmit="return syncJson();">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="protocolCd" value="<%= h(fb.getProtocolCd()) %>">
	<input type="hidden" name="deviceConfigUCd" value="<%= h(deviceConfigUCd) %>">
	<input type="hidden" name="deviceValueUCd" value="<%= h(deviceValueUCd) %>">
	<input type="hidden" name="valueJson" id="valueJson" value="<%= h(JsonUtils.toJson(value)) %>">
	<table border="1">
		<tr><th>プロトコル</th><td><%= h(fb.getProtocolName()) %></td></tr>
		<tr><th>設定名</th><td><input type="text" name="configName" value="<%= h(configName) %>"></td></tr>
		<tr><th>自動起動</th><td><label><input type="checkbox" name="serviceStartType" value="1"<%= "1".equals(serviceStartType) ? " checked" : "" %>> 起動時に転送を開始する</label></td></tr>
		<tr><th>転送する機器データ</th><td><span id="deviceName"><%= h(fb.deviceConfigName) %> / <%= h(fb.deviceValueName) %></span>
			<button type="submit" name="commandAction" value="selectData">選択</button></td></tr>
		<tr><th>表示用URL</th><td><input type="text" class="v" data-key="testUrl" size="60" value="<%= h(value.get("testUrl")) %>"></td></tr>
		<tr><th>再接続の待ち時間(ミリ秒)</th><td><input type="text" class="v" data-key="connectWaitTimeout" value="<%= h(value.get("connectWaitTimeout")) %>"></td></tr>
	</table>
	<p>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="test">接続テスト</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<script>
// the fields marked class="v" are sent as valueJson
function syncJson() {
	var value = JSON.parse(document.getElementById("valueJson").value || "{}");
	var fields = document.querySelectorAll(".v");
	for (var i = 0; i < fields.length; i++) {
		var f = fields[i];
		if (f.type === "radio" && !f.checked) continue;
		value[f.getAttribute("data-key")] = f.value;
	}
	document.getElementById("valueJson").value = JSON.stringify(value);
	return true;
}
</script>
</body>
</html>
