<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.file.Csv1020Bean"%><%@ page import="jp.co.sysarex.protocol.smb.XCSmbClient"%><%
	String ctx = request.getContextPath();
	Csv1020Bean fb = (Csv1020Bean) request.getAttribute("formBean");
	String current = fb.getSelectFileName() == null ? "" : fb.getSelectFileName();
	XCSmbClient.XCFileInfo[] list = fb.recordList == null ? new XCSmbClient.XCFileInfo[0] : fb.recordList;
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>フォルダの選択</title>
</head>
<body id="csv1020">
<h1><%= fb.isShareListMode ? "共有フォルダの選択" : "フォルダの選択" %></h1>
<%@ include file="/jsp/common/errors.jspf" %>
<p>現在のフォルダ: <span id="current"><%= current.length() == 0 ? "(ルート)" : h(current) %></span></p>
<form method="post" action="<%= ctx %>/app/forward/csv/select_file/">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="parentReturnKey" value="<%= h(fb.getParentReturnKey()) %>">
	<input type="hidden" name="selectFileName" value="<%= h(current) %>">
	<input type="hidden" name="parentFileName" value="<%= h(fb.getParentFileName()) %>">
<%	if (current.length() != 0) { %>	<button type="submit" name="commandAction" value="select">このフォルダを選択</button>
<%	} %>	<button type="submit" name="commandAction" value="back">戻る</button>
</form>
<%	if (current.length() != 0) {
		// one folder up (the roots when there is none)
		java.io.File up = new java.io.File(current).getParentFile(); %>
<form method="post" action="<%= ctx %>/app/forward/csv/select_file/">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="parentReturnKey" value="<%= h(fb.getParentReturnKey()) %>">
	<input type="hidden" name="selectFileName" value="<%= up == null ? "" : h(up.getPath().replace('\\', '/')) %>">
	<button type="submit" name="commandAction" value="browse">上へ</button>
</form>
<%	} %>
<table border="1">
	<tr><th>名前</th><th>サイズ</th><th>更新日時</th><th>操作</th></tr>
<%	for (XCSmbClient.XCFileInfo f : list) {
		boolean isDir = f instanceof XCSmbClient.XCDirectoryInfo;
		String name = f.getAbsoluteName(); %>	<tr class="<%= isDir ? "folder" : "file" %>">
		<td><%= h(f.getFileName()) %><%= isDir ? "/" : "" %></td>
		<td><%= isDir ? "" : h(f.getFmtFileSize()) %></td>
		<td><%= f.getLastWriteTime() == null ? "" : h(new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(f.getLastWriteTime())) %></td>
		<td>
<%		if (isDir) { %>			<form method="post" action="<%= ctx %>/app/forward/csv/select_file/">
				<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
				<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
				<input type="hidden" name="parentReturnKey" value="<%= h(fb.getParentReturnKey()) %>">
				<input type="hidden" name="selectFileName" value="<%= h(name) %>">
				<input type="hidden" name="parentFileName" value="<%= h(current) %>">
				<button type="submit" name="commandAction" value="browse">開く</button>
				<button type="submit" name="commandAction" value="select">選択</button>
			</form>
<%		} %>		</td>
	</tr>
<%	} %></table>
</body>
</html>
