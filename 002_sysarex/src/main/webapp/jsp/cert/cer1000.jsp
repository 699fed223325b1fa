<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.cert.Cer1000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.Map"%><%@ page import="java.util.HashMap"%><%
	String ctx = request.getContextPath();
	Cer1000Bean fb = (Cer1000Bean) request.getAttribute("formBean");
	// entered values (merged by the command into configJsonString)
	Map<String, Object> in = new HashMap<String, Object>();
	if (fb != null && fb.configJsonString != null && fb.configJsonString.length() != 0) {
		try {
			in = JsonUtils.toMap(fb.configJsonString);
		} catch (Exception e) {
		}
	}
	// the created certificate: {derBytes, derFileName, pfxBytes, pfxFileName, pfxPassword}
	Map<String, Object> cert = null;
	if (fb != null && fb.getEncryptFileJson() != null && fb.getEncryptFileJson().length() != 0) {
		try {
			cert = JsonUtils.toMap(fb.getEncryptFileJson());
		} catch (Exception e) {
		}
	}
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
	String parentCategory = (fb == null) ? "system" : fb.getHtmlInputEncodeValue("parentCategory");
%><%!
	static String v(Map<String, Object> map, String key, String def) {
		Object o = map.get(key);
		return (o == null || String.valueOf(o).length() == 0) ? def : String.valueOf(o);
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>証明書の作成</title>
</head>
<body id="cer1000">
<h1>クライアント証明書の作成</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (cert != null) { %>
<h2>作成した証明書</h2>
<ul>
	<li><a id="pfxFile" download="<%= h(cert.get("pfxFileName")) %>" href="data:application/x-pkcs12;base64,<%= h(cert.get("pfxBytes")) %>"><%= h(cert.get("pfxFileName")) %></a> (PKCS#12)</li>
	<li><a id="derFile" download="<%= h(cert.get("derFileName")) %>" href="data:application/x-x509-ca-cert;base64,<%= h(cert.get("derBytes")) %>"><%= h(cert.get("derFileName")) %></a> (DER)</li>
</ul>
<p>証明書情報(JSON、Syslog等の設定に貼り付けます)</p>
<p><textarea id="encryptFileJsonResult" rows="4" cols="80" readonly><%= h(fb.getEncryptFileJson()) %></textarea></p>
<%	} %>
<form method="post" action="<%= ctx %>/app/cert/" onsubmit="return makeJson()">
	<input type="hidden" name="commandAction" value="save">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<input type="hidden" name="parentCategory" value="<%= parentCategory %>">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<p><label>組織名 <input type="text" id="organization" value="<%= h(v(in, "organization", "")) %>"></label></p>
	<p><label>組織単位/部署 <input type="text" id="organizationUnit" value="<%= h(v(in, "organizationUnit", "")) %>"></label></p>
	<p><label>国 <input type="text" id="countryCode" value="<%= h(v(in, "countryCode", "JP")) %>"></label></p>
	<p><label>都道府県/州名 <input type="text" id="stateName" value="<%= h(v(in, "stateName", "")) %>"></label></p>
	<p><label>コモンネーム <input type="text" id="commonName" value="<%= h(v(in, "commonName", "")) %>"></label></p>
	<p><label>アプリケーションURI <input type="text" id="applicationUri" value="<%= h(v(in, "applicationUri", "")) %>"></label></p>
	<p><label>ユーザーID <input type="text" id="userId" value="<%= h(v(in, "userId", "")) %>"></label></p>
	<p><label>有効期限(年) <input type="text" id="expire" value="<%= h(v(in, "expire", "10")) %>"></label></p>
	<p><label>RSAキーの強度
	<select id="rsaKeyBit">
<%	for (String bit : new String[] { "2048", "3072", "4096" }) { %>		<option value="<%= bit %>"<%= bit.equals(v(in, "rsaKeyBit", "2048")) ? " selected" : "" %>><%= bit %></option>
<%	} %>	</select></label></p>
	<p><label>エイリアス名 <input type="text" id="keyAlias" value="<%= h(v(in, "keyAlias", "client")) %>"></label></p>
	<p><label>エクスポートパスワード <input type="password" id="exportPassword"></label></p>
	<p><label>CA証明書(証明書情報JSON、空なら自己署名) <input type="text" id="encryptFileJson" value=""></label></p>
	<p><button type="submit">作成</button></p>
</form>
<form method="post" action="<%= ctx %>/app/cert/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<input type="hidden" name="parentCategory" value="<%= parentCategory %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/system/">システム設定</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
// the command reads the inputs as one JSON value
function makeJson() {
	var map = {};
	["organization", "organizationUnit", "countryCode", "stateName", "commonName", "applicationUri", "userId",
		"expire", "rsaKeyBit", "keyAlias", "exportPassword", "encryptFileJson"].forEach(function (id) {
		map[id] = document.getElementById(id).value;
	});
	document.getElementById("valueJson").value = JSON.stringify(map);
	return true;
}
</script>
</body>
</html>
