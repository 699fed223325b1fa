<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys2000Bean"%><%
	String ctx = request.getContextPath();
	Sys2000Bean fb = (Sys2000Bean) request.getAttribute("formBean");
	Sys2000Bean.Sys2000Record[] records = (fb == null || fb.recordList == null) ? new Sys2000Bean.Sys2000Record[0] : fb.recordList;
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>JDBCドライバー</title>
</head>
<body id="sys2000">
<h1>JDBCドライバー</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isSuccess) { %>
<p class="message">処理が完了しました。変更は再起動後に反映されます。</p>
<%	} %>
<table border="1">
	<tr><th>ファイル</th><th>ドライバー</th><th>更新日時</th><th>状態</th><th></th></tr>
<%	for (Sys2000Bean.Sys2000Record r : records) { %>
	<tr class="jdbc">
		<td class="fileName"><%= h(r.fileName) %></td>
		<td class="className"><%= h(r.className == null ? "" : r.className.replace("<br>", " ").trim()) %></td>
		<td><%= h(r.updateDate) %></td>
		<td class="status"><%= h(r.status) %></td>
		<td><%	if (r.isExists) { %>
			<form method="post" action="<%= ctx %>/app/system_jdbc/">
				<input type="hidden" name="commandAction" value="delete">
				<input type="hidden" name="deleteFileCd" value="<%= h(r.fileCd) %>">
				<input type="hidden" name="returnKey" value="<%= returnKey %>">
				<button type="submit">削除</button>
			</form>
<%		} %></td>
	</tr>
<%	} %>
</table>
<h2>JDBCドライバーの登録</h2>
<form method="post" action="<%= ctx %>/app/system_jdbc/" enctype="multipart/form-data">
	<input type="hidden" name="commandAction" value="save">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><label>JDBCドライバーファイル(.jar) <input type="file" name="jdbcFile" accept=".jar"></label></p>
	<p><button type="submit">登録</button></p>
</form>
<form method="post" action="<%= ctx %>/app/system_jdbc/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/system/">システム設定</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
