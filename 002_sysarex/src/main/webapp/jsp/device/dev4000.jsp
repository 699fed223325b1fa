<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.device.Dev4000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Dev4000Bean fb = (Dev4000Bean) request.getAttribute("formBean");
	// the conversion settings: the posted ones, else those of the data item's settings
	String dataConvertJson = fb.getDataConvertJson();
	if (dataConvertJson == null && fb.getValueJson() != null && fb.getValueJson().length() != 0) {
		Map<String, Object> valueJsonMap = JsonUtils.toMap(fb.getValueJson());
		Object v = (valueJsonMap == null) ? null : valueJsonMap.get("dataConvertJson");
		dataConvertJson = (v == null) ? null : ((v instanceof String) ? (String) v : JsonUtils.toJson(v));
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データ変換設定</title>
</head>
<body id="dev4000">
<h1>データ変換設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<h2>試験結果</h2>
<pre id="testResult"></pre>
<form method="post" action="<%= ctx %>/app/device/col_edit/">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="valueJson" value="<%= fb.getHtmlInputEncodeValue("valueJson") %>">
	<input type="hidden" name="optionsJson" value="<%= fb.getHtmlInputEncodeValue("optionsJson") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<p>列と変換(JSON: {"columns":[{"name","type","priKey"}],"records":[{列名:{"fn":"$.path"}}]}、空欄は変換なし)</p>
	<p><textarea name="dataConvertJson" rows="12" cols="100"><%= h(dataConvertJson) %></textarea></p>
	<p>
		<button type="submit" name="commandAction" value="saveJson">決定</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
document.getElementById("testResult").textContent = "<%= fb.getTestResultJson() == null ? "" : fb.getTestResultJson() %>";
</script>
</body>
</html>
