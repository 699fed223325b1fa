<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.forward.Frd4000Bean"%><%
	String ctx = request.getContextPath();
	Frd4000Bean fb = (Frd4000Bean) request.getAttribute("formBean");
	String returnKey = fb.getReturnKey() == null ? "" : fb.getReturnKey();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>転送する機器データの選択</title>
</head>
<body id="frd4000">
<h1>転送する機器データの選択</h1>
<p>転送する機器のデータを選んでください。項目設定(列の定義)のあるデータだけを選べます。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<table border="1">
	<tr><th>機器</th><th>データ</th><th>状態</th><th>操作</th></tr>
<%	for (Frd4000Bean.DeviceValueRecord r : fb.recordList) { %>	<tr class="value" data-ucd="<%= h(r.value.getValueUCd()) %>">
		<td class="device"><%= h(r.device.getTitle()) %></td>
		<td class="name"><%= h(r.value.getTitle()) %></td>
		<td><%= h(r.statusMessage) %></td>
		<td>
			<form method="post" action="<%= ctx %>/app/forward/selectvalue/">
				<input type="hidden" name="configUCd" value="<%= h(r.device.getConfigUCd()) %>">
				<input type="hidden" name="valueUCd" value="<%= h(r.value.getValueUCd()) %>">
				<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
<%		if (r.isEnable) { %>				<button type="submit" name="commandAction" value="selectDevice">選択</button>
<%		} else { %>				<span class="disabled">項目設定なし</span>
<%		} %>				<button type="submit" name="commandAction" value="edit">データの編集</button>
			</form>
		</td>
	</tr>
<%	} %></table>
<form method="post" action="<%= ctx %>/app/forward/selectvalue/">
	<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
	<button type="submit" name="commandAction" value="back">戻る</button>
</form>
</body>
</html>
