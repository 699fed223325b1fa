<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2060Bean"%><%
	String ctx = request.getContextPath();
	Xcd2060Bean fb = (Xcd2060Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCC蓄積データ 連携機器の項目の選択</title>
</head>
<body id="xcd2060">
<h1>XCC蓄積データ 連携機器の項目の選択</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.sampleDataJson != null) { %>
<pre id="sampleData"><%= h(fb.sampleDataJson) %></pre>
<%	} %>
<%	if (fb.getSampleList() != null) { %>
<table border="1" id="sampleList">
<%		for (Xcd2060Bean.DataConfigSampleRecord rec : fb.getSampleList()) {
			if (rec.fieldList == null) continue;
			for (Xcd2060Bean.DataConfigSampleRecord.Field f : rec.fieldList) { %>	<tr><td><%= h(rec.dataConfigName) %></td><td><%= h(f.key) %></td><td><%= h(f.type) %></td><td><%= h(f.value) %></td></tr>
<%			}
		} %></table>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/xcc/select_dbcol/">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="columnUCd" value="<%= fb.getHtmlInputEncodeValue("columnUCd") %>">
	<input type="hidden" name="columnName" value="<%= fb.getHtmlInputEncodeValue("columnName") %>">
	<input type="hidden" name="valueFieldName" value="<%= fb.getHtmlInputEncodeValue("valueFieldName") %>">
	<input type="hidden" name="valueFieldType" value="<%= fb.getHtmlInputEncodeValue("valueFieldType") %>">
	<input type="hidden" name="selectColumnType" value="<%= fb.getHtmlInputEncodeValue("selectColumnType") %>">
	<input type="hidden" name="selectColumnDispName" value="<%= fb.getHtmlInputEncodeValue("selectColumnDispName") %>">
	<input type="hidden" name="targetId" value="<%= fb.getHtmlInputEncodeValue("targetId") %>">
	<p><label>valueFieldJson<br><textarea name="valueFieldJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("valueFieldJson") %></textarea></label></p>
	<p><label>dataConfigJson<br><textarea name="dataConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("dataConfigJson") %></textarea></label></p>
	<p>
		<button type="submit" name="commandAction" value="select">選択</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
