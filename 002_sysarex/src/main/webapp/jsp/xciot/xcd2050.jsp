<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2050Bean"%><%
	String ctx = request.getContextPath();
	Xcd2050Bean fb = (Xcd2050Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCC蓄積データ 項目の選択</title>
</head>
<body id="xcd2050">
<h1>XCC蓄積データ 項目の選択</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.sampleDataJson != null) { %>
<pre id="sampleData"><%= h(fb.sampleDataJson) %></pre>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/xcc/select_column/">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="columnUCd" value="<%= fb.getHtmlInputEncodeValue("columnUCd") %>">
	<input type="hidden" name="columnName" value="<%= fb.getHtmlInputEncodeValue("columnName") %>">
	<input type="hidden" name="valueFieldName" value="<%= fb.getHtmlInputEncodeValue("valueFieldName") %>">
	<input type="hidden" name="valueFieldType" value="<%= fb.getHtmlInputEncodeValue("valueFieldType") %>">
	<input type="hidden" name="selectColumnType" value="<%= fb.getHtmlInputEncodeValue("selectColumnType") %>">
	<input type="hidden" name="selectColumnDispName" value="<%= fb.getHtmlInputEncodeValue("selectColumnDispName") %>">
	<input type="hidden" name="sampleData" value="<%= fb.getHtmlInputEncodeValue("sampleData") %>">
	<p><label>valueFieldJson<br><textarea name="valueFieldJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("valueFieldJson") %></textarea></label></p>
	<p>
		<button type="submit" name="commandAction" value="select">選択</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
