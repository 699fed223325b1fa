<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.sysarex.Xcm1020Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.ArrayList"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Xcm1020Bean fb = (Xcm1020Bean) request.getAttribute("formBean");
	// the queue as the service listed it: {"t":"qlist","list":[{msgid,devid,datid,msg}]}
	List<Object> list = null;
	if (fb.getResultJson() != null) {
		try {
			Object o = JsonUtils.toMap(fb.getResultJson()).get("list");
			if (o instanceof List) list = (List<Object>) o;
		} catch (Exception ex) {
		}
	}
	if (list == null) list = new ArrayList<Object>();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XC通信サーバーのキュー</title>
</head>
<body id="xcm1020">
<h1>XC通信サーバーのキュー</h1>
<p>転送設定: <span id="configName"><%= h(fb.getConfigName()) %></span> 会社コード: <span id="companyCd"><%= h(fb.getCompanyCd()) %></span></p>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.getResultJson() != null) { %>
<p>処理待ちの依頼: <span id="queueCount"><%= list.size() %></span> 件</p>
<table border="1" id="queue">
	<tr><th>依頼ID</th><th>機器</th><th>データ</th><th>内容</th></tr>
<%		for (Object o : list) {
			Map<?, ?> m = (Map<?, ?>) o; %>	<tr class="queue"><td><%= h(m.get("msgid")) %></td><td><%= h(m.get("devid")) %></td><td><%= h(m.get("datid")) %></td><td><%= h(m.get("msg")) %></td></tr>
<%		} %></table>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/xc_mqs/queue_ctrl/">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="cmdId" value="<%= h(fb.getCmdId()) %>">
	<p>
		<button type="submit" name="commandAction" value="list">再表示</button>
		<button type="submit" name="commandAction" value="clear" onclick="return confirm('キューの依頼をすべて削除します。よろしいですか？');">キューの初期化</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
</body>
</html>
