<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.sysarex.Xcm1000Bean"%><%@ page import="jp.co.sysarex.apl.xciot.frd.sysarex.XcMqsProtocol"%><%@ page import="jp.co.sysarex.apl.common.cert.ClientCertificate"%><%@ page import="jp.co.sysarex.common.XCAppManager"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.LinkedHashMap"%><%@ page import="java.util.Map"%><%@ page import="java.util.Base64"%><%!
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
	Xcm1000Bean fb = (Xcm1000Bean) request.getAttribute("formBean");
	// the config as the command merged it (file, then posted valueJson)
	Map<String, Object> cfg = null;
	try {
		cfg = JsonUtils.toMap(unscript(fb.configJson));
	} catch (Exception ex) {
	}
	if (cfg == null) cfg = new LinkedHashMap<String, Object>();
	// the service address: the setting xcmqs.url.default, else the protocol's own default
	String urlDefault = XCAppManager.getInstance().getAppConfig("xcmqs.url.default");
	if (urlDefault == null || urlDefault.length() == 0) urlDefault = XcMqsProtocol.XCMQS_URL_DEFAULT;
	// what is posted back as valueJson when the page's script does not run
	LinkedHashMap<String, Object> value = new LinkedHashMap<String, Object>();
	value.put("xcmqsUrl", s(cfg, "xcmqsUrl", urlDefault));
	value.put("xcmqsConnectTimeout", s(cfg, "xcmqsConnectTimeout", "10000"));
	value.put("xcmqsReconnectWaitTimeout", s(cfg, "xcmqsReconnectWaitTimeout", "3000"));
	value.put("useProxy", s(cfg, "useProxy", ""));
	value.put("proxyAddr", s(cfg, "proxyAddr", ""));
	value.put("proxyPortNo", s(cfg, "proxyPortNo", ""));
	value.put("proxyUserCd", s(cfg, "proxyUserCd", ""));
	value.put("proxyPassword", s(cfg, "proxyPassword", ""));
	String encryptFileJson = s(cfg, "encryptFileJson", "");
	value.put("encryptFileJson", encryptFileJson);
	// the certificate the config carries: its subject and expiry
	String certText = "未設定";
	if (encryptFileJson.length() != 0) {
		try {
			Map<String, Object> enc = JsonUtils.toMap(encryptFileJson);
			ClientCertificate cert = new ClientCertificate(Base64.getDecoder().decode((String) enc.get("pfxBytes")), (String) enc.get("pfxPassword"));
			certText = cert.getClientCertificate().getSubjectX500Principal().getName() + " (有効期限 " + cert.getClientCertificate().getNotAfter() + ")";
		} catch (Exception ex) {
			certText = "読み込めません";
		}
	}
	// Xcm1000View fills a new default name when none is posted, also when an existing config is opened
	String configName = fb.getValueJson() != null ? fb.getConfigName() : s(cfg, "configName", fb.getConfigName());
	// an unticked box posts nothing: the stored flag only when the form was not posted
	String serviceStartType = fb.getServiceStartType() != null ? fb.getServiceStartType() : (fb.getValueJson() != null ? "" : s(cfg, "serviceStartType", ""));
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XC通信サーバー接続の設定</title>
</head>
<body id="xcm1000">
<h1>XC通信サーバー接続の設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode()) {
		if (fb.isTestError()) { %>
<p class="error" id="testResult">接続テストに失敗しました。<%= h(fb.getTestResultMessage()) %></p>
<%		} else { %>
<p id="testResult">接続テストに成功しました。</p>
<%		}
	} %>
<form method="post" action="<%= ctx %>/app/forward/xc_mqs/config/" onsubmit="return syncJson();">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="protocolCd" value="<%= h(fb.getProtocolCd()) %>">
	<input type="hidden" name="valueJson" id="valueJson" value="<%= h(JsonUtils.toJson(value)) %>">
	<table border="1">
		<tr><th>プロトコル</th><td><%= h(fb.getProtocolName()) %></td></tr>
		<tr><th>設定名</th><td><input type="text" name="configName" value="<%= h(configName) %>"></td></tr>
		<tr><th>自動起動</th><td><label><input type="checkbox" name="serviceStartType" value="1"<%= "1".equals(serviceStartType) ? " checked" : "" %>> 起動時に転送を開始する</label></td></tr>
		<tr><th>XC通信サーバーのアドレス</th><td><input type="text" class="v" data-key="xcmqsUrl" size="60" value="<%= h(value.get("xcmqsUrl")) %>"></td></tr>
		<tr><th>証明書</th><td><span id="certSubject"><%= h(certText) %></span><br>
			証明書ファイル(PKCS#12) <input type="file" id="pfxFile" accept=".pfx,.p12">
			パスワード <input type="password" id="pfxPassword" value=""></td></tr>
		<tr><th>接続タイムアウト(ミリ秒)</th><td><input type="text" class="v" data-key="xcmqsConnectTimeout" value="<%= h(value.get("xcmqsConnectTimeout")) %>"></td></tr>
		<tr><th>再接続の待ち時間(ミリ秒)</th><td><input type="text" class="v" data-key="xcmqsReconnectWaitTimeout" value="<%= h(value.get("xcmqsReconnectWaitTimeout")) %>"></td></tr>
		<tr><th>名称の強制更新</th><td><label><input type="checkbox" name="valueNameForceUpdate" value="1"<%= "1".equals(fb.getValueNameForceUpdate()) ? " checked" : "" %>> 接続テストで通信サーバーの機器・データ名称を上書きする</label></td></tr>
		<tr><th>プロキシ</th><td><label><input type="checkbox" class="v" data-key="useProxy" value="1"<%= "1".equals(value.get("useProxy")) ? " checked" : "" %>> 使用する</label>
			アドレス <input type="text" class="v" data-key="proxyAddr" value="<%= h(value.get("proxyAddr")) %>">
			ポート <input type="text" class="v" data-key="proxyPortNo" size="6" value="<%= h(value.get("proxyPortNo")) %>">
			ユーザー <input type="text" class="v" data-key="proxyUserCd" value="<%= h(value.get("proxyUserCd")) %>">
			パスワード <input type="password" class="v" data-key="proxyPassword" value="<%= h(value.get("proxyPassword")) %>"></td></tr>
	</table>
	<p>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="test">接続テスト</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<script>
// the chosen certificate file as Base64 (read when chosen)
var pfxBytes = null;
document.getElementById("pfxFile").addEventListener("change", function() {
	var file = this.files[0];
	pfxBytes = null;
	if (!file) return;
	var reader = new FileReader();
	reader.onload = function() {
		pfxBytes = String(reader.result).replace(/^data:[^,]*,/, "");
	};
	reader.readAsDataURL(file);
});
// the fields marked class="v" (and a chosen certificate) are sent as valueJson
function syncJson() {
	var value = JSON.parse(document.getElementById("valueJson").value || "{}");
	var fields = document.querySelectorAll(".v");
	for (var i = 0; i < fields.length; i++) {
		var f = fields[i];
		value[f.getAttribute("data-key")] = (f.type === "checkbox") ? (f.checked ? f.value : "") : f.value;
	}
	if (pfxBytes != null) {
		value.encryptFileJson = JSON.stringify({ pfxBytes: pfxBytes, pfxPassword: document.getElementById("pfxPassword").value });
	}
	document.getElementById("valueJson").value = JSON.stringify(value);
	return true;
}
</script>
</body>
</html>
