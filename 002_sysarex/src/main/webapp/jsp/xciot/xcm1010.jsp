<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.sysarex.Xcm1010Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="jp.co.sysarex.config.forward.ForwardConfig"%><%@ page import="jp.co.sysarex.config.forward.ForwardDataConfig"%><%@ page import="jp.co.sysarex.config.forward.ForwardManager"%><%@ page import="java.util.LinkedHashMap"%><%@ page import="java.util.Map"%><%!
	static String s(Map<?, ?> m, String key, String def) {
		Object o = m.get(key);
		return (o == null || "".equals(o)) ? def : String.valueOf(o);
	}
%><%
	String ctx = request.getContextPath();
	Xcm1010Bean fb = (Xcm1010Bean) request.getAttribute("formBean");
	ForwardBean hd = fb.configHeader;
	// the data item as the command merged it (file, then posted dataJson)
	Map<String, Object> data = null;
	try {
		data = JsonUtils.toMap(fb.getDataJson());
	} catch (Exception ex) {
	}
	if (data == null) data = new LinkedHashMap<String, Object>();
	String dataName = fb.getDataName() != null && fb.getDataName().length() != 0 ? fb.getDataName() : s(data, "dataName", "");
	String comment = fb.getComment() != null ? fb.getComment() : s(data, "comment", "");
	int cycleTime = fb.getCycleTime();
	if (cycleTime == 0 && fb.getDataUCd() != null && fb.getDataUCd().length() != 0) {
		// the stored cycle of the item being edited
		try {
			ForwardConfig frdConfig = ForwardManager.getInstance().readForwardConfig(fb.getConfigUCd());
			ForwardDataConfig dataConfig = frdConfig.getForwardDataConfig(fb.getDataUCd());
			if (dataConfig != null) cycleTime = dataConfig.getCycleTime();
		} catch (Exception ex) {
		}
	}
	if (cycleTime == 0) cycleTime = 15000;
	String status = (hd == null || hd.getStatus() == null) ? "" : (hd.getStatus().isError() ? "エラー" : (hd.getStatus().isExecute() ? "実行中" : "停止"));
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XC通信サーバーのデータ通信</title>
</head>
<body id="xcm1010">
<h1>XC通信サーバーのデータ通信</h1>
<%	if (hd != null) { %><p>転送設定: <%= h(hd.getTitle()) %> 接続先: <%= h(hd.getUrl()) %> 状態: <span id="status"><%= status %></span></p>
<%	} %><%@ include file="/jsp/common/errors.jspf" %>
<p>通信サーバーに届いた依頼(機器の読み取り・蓄積データの検索)を、この周期で取りに行きます。依頼の通知を受けたときは周期を待たずに取りに行きます。</p>
<form method="post" action="<%= ctx %>/app/forward/xc_mqs/data/" onsubmit="var d = JSON.parse(this.dataJson.value || '{}'); d.dataName = this.dataName.value; d.comment = this.comment.value; this.dataJson.value = JSON.stringify(d); return true;">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="dataUCd" value="<%= h(fb.getDataUCd()) %>">
	<input type="hidden" name="dataJson" value="<%= h(JsonUtils.toJson(data)) %>">
	<table border="1">
		<tr><th>データ通信名</th><td><input type="text" name="dataName" value="<%= h(dataName) %>"></td></tr>
		<tr><th>説明</th><td><input type="text" name="comment" value="<%= h(comment) %>"></td></tr>
		<tr><th>取得周期(ミリ秒)</th><td><input type="text" name="cycleTime" value="<%= cycleTime %>"></td></tr>
	</table>
	<p>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
	<p>
		<button type="submit" name="commandAction" value="start">転送の開始</button>
		<button type="submit" name="commandAction" value="stop">転送の停止</button>
		<button type="submit" name="commandAction" value="edit">転送先の編集</button>
	</p>
</form>
</body>
</html>
