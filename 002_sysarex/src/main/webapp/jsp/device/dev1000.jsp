<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.device.Dev1000Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.DeviceHeaderBean"%><%
	String ctx = request.getContextPath();
	Dev1000Bean fb = (Dev1000Bean) request.getAttribute("formBean");
	DeviceHeaderBean[] records = (fb == null || fb.recordList == null) ? new DeviceHeaderBean[0] : fb.recordList;
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>機器一覧</title>
</head>
<body id="dev1000">
<h1>機器一覧</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.getCorruptedList() != null && fb.getCorruptedList().length > 0) { %>
<p class="error">読み込めない設定ファイルがあります: <%= h(String.join(", ", fb.getCorruptedList())) %></p>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/list/">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p>
		<button type="submit" name="commandAction" value="add">機器の追加</button>
<%	if (fb != null && fb.isDbSaveErrData()) { %>		<button type="submit" name="commandAction" value="errorList">データ保存エラー</button>
<%	} %>	</p>
</form>
<table border="1">
	<tr><th>設定名</th><th>メーカ</th><th>機種</th><th>プロトコル</th><th>接続先</th><th>状態</th><th>最終アクセス</th><th>アクセス/エラー</th><th>容量</th><th>更新日時</th><th></th></tr>
<%	for (DeviceHeaderBean r : records) { %>
	<tr id="dev-<%= h(r.getConfigUCd()) %>" class="status-<%= h(r.getStatusCode()) %>">
		<td><%= h(r.getTitle()) %></td>
		<td><%= h(r.getMakerTitle()) %></td>
		<td><%= h(r.getModelName()) %></td>
		<td><%= h(r.getProtocolName()) %></td>
		<td><%= h(r.getUrl()) %></td>
		<td><%= h(r.getStatusCode()) %> <%= h(r.getStatusMessage()) %><%= r.isDifference() ? " (設定変更あり)" : "" %><%= "1".equals(r.getServiceStartMode()) ? " [自動起動]" : "" %></td>
		<td><%= h(r.getLastAccessTime()) %></td>
		<td><%= h(r.getAccessCount()) %> / <%= h(r.getErrorCount()) %></td>
		<td><%= h(r.getTotalDiskSize()) %></td>
		<td><%= h(r.getConfigUpdateDate()) %></td>
		<td>
			<form method="post" action="<%= ctx %>/app/device/list/">
				<input type="hidden" name="configUCd" value="<%= h(r.getConfigUCd()) %>">
				<input type="hidden" name="returnKey" value="<%= returnKey %>">
				<button type="submit" name="commandAction" value="edit">詳細</button>
<%		if ("stop".equals(r.getStatusCode())) { %>				<button type="submit" name="commandAction" value="start">開始</button>
				<button type="submit" name="commandAction" value="delete" onclick="return confirm('削除しますか？')">削除</button>
<%		} else { %>				<button type="submit" name="commandAction" value="stop">停止</button>
				<button type="submit" name="commandAction" value="forceDelete" onclick="return confirm('停止して削除しますか？')">強制削除</button>
<%		} %>				<input type="text" name="newConfigName" placeholder="複製後の設定名">
				<button type="submit" name="commandAction" value="copy">複製</button>
			</form>
		</td>
	</tr>
<%	} %>
</table>
<p><a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
