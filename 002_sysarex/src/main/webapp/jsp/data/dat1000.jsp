<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.dataview.Dat1000Bean"%><%@ page import="jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.net.URLEncoder"%><%
	String ctx = request.getContextPath();
	Dat1000Bean fb = (Dat1000Bean) request.getAttribute("formBean");
	Dat1000Bean.Dat1000Column[] columns = (fb.columnList == null) ? new Dat1000Bean.Dat1000Column[0] : fb.columnList;
	XCSqlDataRecord[] records = (fb.recordList == null) ? new XCSqlDataRecord[0] : fb.recordList;
	String self = ctx + "/app/data/view/dat1000?configUCd=" + URLEncoder.encode(fb.getConfigUCd() == null ? "" : fb.getConfigUCd(), "UTF-8")
			+ "&valueUCd=" + URLEncoder.encode(fb.getValueUCd() == null ? "" : fb.getValueUCd(), "UTF-8")
			+ "&returnKey=" + URLEncoder.encode(fb.getReturnKey() == null ? "" : fb.getReturnKey(), "UTF-8");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データ閲覧</title>
</head>
<body id="dat1000">
<h1>データ閲覧</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<p>件数: <span id="recordCount"><%= fb.recordCount %></span></p>
<table border="1" id="records">
	<tr><th>No</th>
<%	for (Dat1000Bean.Dat1000Column c : columns) { %>		<th><%	if (c.isIndexColumn) { %><a href="<%= h(self + "&sortColumnName=" + URLEncoder.encode(c.columnName, "UTF-8")) %>"><%= h(c.columnName) %></a><%	} else { %><%= h(c.columnName) %><%	} %></th>
<%	} %>	</tr>
<%	for (int i = 0; i < records.length; i++) { %>
	<tr><td><%= fb.pager.getNo(i) %></td>
<%		for (Dat1000Bean.Dat1000Column c : columns) {
			Object v = records[i].get(c.columnName);
			String text = (v == null) ? "" : ((v instanceof String || v instanceof Number) ? String.valueOf(v) : JsonUtils.toJson(v)); %>		<td><%= h(text) %></td>
<%		} %>	</tr>
<%	} %>
</table>
<p class="pager">
<%	if (fb.pager.getRecordCount() > 0) {
		for (int p = fb.pager.getPageStart(); p <= fb.pager.getPageEnd(); p++) {
			if (fb.pager.isNowPage(p)) { %>	<b><%= p + 1 %></b>
<%			} else { %>	<a href="<%= h(self + "&" + fb.pager.getHRef("pager", p)) %>"><%= p + 1 %></a>
<%			}
		}
	} %></p>
<form method="post" action="<%= ctx %>/app/data/view/dat1000">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<p><button type="submit" name="commandAction" value="back">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
