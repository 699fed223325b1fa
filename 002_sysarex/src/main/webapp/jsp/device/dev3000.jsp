<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.device.Dev3000Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.DeviceHeaderBean"%><%@ page import="jp.co.sysarex.apl.common.cmd.DeviceValueBean"%><%
	String ctx = request.getContextPath();
	Dev3000Bean fb = (Dev3000Bean) request.getAttribute("formBean");
	DeviceHeaderBean hd = (fb == null) ? null : fb.deviceHeader;
	DeviceValueBean[] records = (fb == null || fb.recordList == null) ? new DeviceValueBean[0] : fb.recordList;
	String configUCd = (fb == null) ? "" : fb.getHtmlInputEncodeValue("configUCd");
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>機器の詳細</title>
</head>
<body id="dev3000">
<h1>機器の詳細</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (hd != null) { %>
<table border="1" id="deviceHeader">
	<tr><th>設定名</th><td><%= h(hd.getTitle()) %></td></tr>
	<tr><th>メーカ / 機種</th><td><%= h(hd.getMakerTitle()) %> / <%= h(hd.getModelName()) %></td></tr>
	<tr><th>プロトコル</th><td><%= h(hd.getProtocolName()) %></td></tr>
	<tr><th>接続先</th><td><%= h(hd.getUrl()) %></td></tr>
	<tr><th>状態</th><td id="status" class="status-<%= h(hd.getStatusCode()) %>"><%= h(hd.getStatusCode()) %> <%= h(hd.getStatusMessage()) %><%= hd.isDifference() ? " (設定変更あり)" : "" %></td></tr>
	<tr><th>接続時間 / 切断回数</th><td><%= h(hd.getConnectTime()) %> / <%= h(hd.getDisconnectCnt()) %></td></tr>
	<tr><th>最終アクセス / アクセス / エラー</th><td><%= h(hd.getLastAccessTime()) %> / <%= h(hd.getAccessCount()) %> / <%= h(hd.getErrorCount()) %></td></tr>
	<tr><th>容量</th><td><%= h(hd.getTotalDiskSize()) %></td></tr>
</table>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/detail/">
	<input type="hidden" name="configUCd" value="<%= configUCd %>">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p>
		<button type="submit" name="commandAction" value="edit">接続設定の編集</button>
<%	if (hd == null || "stop".equals(hd.getStatusCode())) { %>		<button type="submit" name="commandAction" value="start">開始</button>
<%	} else { %>		<button type="submit" name="commandAction" value="stop">停止</button>
<%	} %>		<button type="submit" name="commandAction" value="add">データ項目の追加</button>
		<button type="submit" name="commandAction" value="forwardView">転送設定</button>
		<button type="submit" name="commandAction" value="tagView">タグ設定</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<h2>データ項目</h2>
<table border="1">
	<tr><th>データ項目名</th><th>対象</th><th>周期</th><th>状態</th><th>最終アクセス</th><th>容量</th><th>コメント</th><th></th></tr>
<%	for (DeviceValueBean r : records) { %>
	<tr id="val-<%= h(r.getValueUCd()) %>">
		<td><%= h(r.getTitle()) %></td>
		<td><%= h(r.getDevice()) %></td>
		<td><%= h(r.getCycleTimeText()) %></td>
		<td><%= h(r.getStatusCode()) %> <%= h(r.getStatusMessage()) %></td>
		<td><%= h(r.getLastAccessTime()) %></td>
		<td><%= h(r.getTotalDiskSize()) %></td>
		<td><%= h(r.getComment()) %></td>
		<td>
			<form method="post" action="<%= ctx %>/app/device/detail/">
				<input type="hidden" name="configUCd" value="<%= configUCd %>">
				<input type="hidden" name="valueUCd" value="<%= h(r.getValueUCd()) %>">
				<input type="hidden" name="returnKey" value="<%= returnKey %>">
				<button type="submit" name="commandAction" value="valueEdit">編集</button>
				<button type="submit" name="commandAction" value="dataView">データ閲覧</button>
				<button type="submit" name="commandAction" value="valueDelete" onclick="return confirm('削除しますか？')">削除</button>
				<input type="text" name="newValueName" placeholder="複製後のデータ項目名">
				<button type="submit" name="commandAction" value="valueCopy">複製</button>
			</form>
		</td>
	</tr>
<%	} %>
</table>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
