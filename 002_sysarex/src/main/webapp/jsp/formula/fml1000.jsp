<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.formula.Fml1000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Fml1000Bean fb = (Fml1000Bean) request.getAttribute("formBean");
	String title = fb.getTitleText() == null ? "計算式の編集" : fb.getTitleText();
	// the sample row the formula is tried on: first record of resultJson {columns, records}
	Map<String, Object> columns = null;
	Map<?, ?> sample = null;
	try {
		Map<String, Object> result = JsonUtils.toMap(fb.getResultJson());
		if (result != null) {
			columns = (Map<String, Object>) result.get("columns");
			List<?> records = (List<?>) result.get("records");
			if (records != null && records.size() > 0) {
				sample = (Map<?, ?>) records.get(0);
			}
		}
	} catch (Exception ex) {
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title><%= h(title) %></title>
</head>
<body id="fml1000">
<h1><%= h(title) %></h1>
<%	if (fb.getPathText() != null) { %><p class="path"><%= h(fb.getPathText()) %></p>
<%	} %><p>項目は {項目名} で参照します。例: round({value} * 1.8 + 32, 1)</p>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (columns != null) { %>
<h2>試験に使う値(先頭の1行)</h2>
<table border="1" id="sample">
	<tr><th>項目</th><th>値</th></tr>
<%		for (String name : columns.keySet()) { %>	<tr><td>{<%= h(name) %>}</td><td><%= sample == null ? "" : h(sample.get(name)) %></td></tr>
<%		} %></table>
<%	} %>
<form method="post" action="<%= ctx %>/app/formula/edit/">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="columnId" value="<%= h(fb.getColumnId()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="dataUCd" value="<%= h(fb.getDataUCd()) %>">
	<input type="hidden" name="locationType" value="<%= h(fb.getLocationType()) %>">
	<input type="hidden" name="titleText" value="<%= h(fb.getTitleText()) %>">
	<input type="hidden" name="pathText" value="<%= h(fb.getPathText()) %>">
<%	if (fb.getResultJson() != null) { %>	<input type="hidden" name="resultJson" value="<%= h(fb.getResultJson()) %>">
<%	} %><%	if (fb.getTestJson() != null) { %>	<input type="hidden" name="testJson" value="<%= h(fb.getTestJson()) %>">
<%	} %>	<p><label>計算式<br><textarea name="execExpr" rows="4" cols="80"><%= h(fb.getExecExpr()) %></textarea></label></p>
<%	if (fb.execResult != null) { %>	<p>結果: <span id="execResult"><%= h(fb.execResult) %></span></p>
<%	} %>	<p>
		<button type="submit" name="commandAction" value="exec">実行</button>
		<button type="submit" name="commandAction" value="save">決定</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
</body>
</html>
