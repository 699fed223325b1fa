<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.log.Log1000Bean"%><%@ page import="jp.co.sysarex.process.EnumLogEventType"%><%@ page import="jp.co.sysarex.process.EnumLogResultType"%><%!
	/** display name of an event type */
	static String eventName(EnumLogEventType t) {
		if (t == null) return "";
		switch (t) {
		case TYPE_INIT: return "起動処理";
		case TYPE_START: return "周期実行";
		case TYPE_ACCESS: return "アクセス";
		case TYPE_CONNECT: return "接続処理";
		case TYPE_COMMAND: return "通信";
		case TYPE_CLOSE: return "切断処理";
		case TYPE_SHUTDOWN: return "終了処理";
		case TYPE_DBM: return "DB管理";
		case TYPE_TASK: return "任意タイミング処理";
		case TYPE_XCWS: return "Web接続処理";
		case TYPE_FILETRANS: return "ファイル転送処理";
		default: return t.name();
		}
	}
	/** display name of a result */
	static String resultName(EnumLogResultType r) {
		if (r == EnumLogResultType.SUCCESS) return "成功";
		if (r == EnumLogResultType.ERROR_WORN) return "警告";
		if (r == EnumLogResultType.ERROR_FATAL) return "エラー";
		return r == null ? "" : r.name();
	}
	/** an option, selected when its value is the current one */
	static String option(String value, String current, String label) {
		return "<option value=\"" + value + "\"" + (value.equals(current) ? " selected" : "") + ">" + label + "</option>";
	}
%><%
	String ctx = request.getContextPath();
	Log1000Bean fb = (Log1000Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Log1000Bean();
	String displayNum = String.valueOf(fb.getDisplayNum() == 0 ? 50 : fb.getDisplayNum());
	String filterResult = fb.getFilterResult() == null ? "" : fb.getFilterResult();
	String filterEvent = fb.getFilterEvent() == null ? "0" : fb.getFilterEvent();
	String[][] events = { { "0", "アクセス以外すべて" }, { "1", "起動処理" }, { "2", "周期実行" }, { "3", "アクセス" }, { "4", "接続処理" },
			{ "5", "通信" }, { "6", "切断処理" }, { "7", "終了処理" }, { "8", "DB管理" }, { "9", "任意タイミング処理" }, { "10", "Web接続処理" },
			{ "11", "ファイル転送処理" }, { "-1", "すべて" } };
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>ログ表示</title>
</head>
<body id="log1000">
<h1>ログ表示</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/log/">
	<p>
		<label>表示件数 <select name="displayNum">
			<%= option("50", displayNum, "50件") %><%= option("100", displayNum, "100件") %><%= option("500", displayNum, "500件") %><%= option("-1", displayNum, "すべて") %>
		</select></label>
		<label>結果 <select name="filterResult">
			<%= option("", filterResult, "すべて") %><%= option("0", filterResult, "成功") %><%= option("1", filterResult, "警告") %><%= option("2", filterResult, "エラー") %>
		</select></label>
		<label>種別 <select name="filterEvent">
<%	for (String[] e : events) { %>			<%= option(e[0], filterEvent, e[1]) %>
<%	} %>		</select></label>
		<button type="submit">表示</button>
	</p>
</form>
<table id="logList" border="1">
	<tr>
		<th>日時</th>
		<th>種別</th>
		<th>結果</th>
		<th>メーカ</th>
		<th>機種</th>
		<th>通信方式</th>
		<th>接続先名</th>
		<th>接続先URL</th>
		<th>値セット</th>
		<th>装置</th>
		<th>メッセージ</th>
	</tr>
<%	for (Log1000Bean.LogRecord rec : fb.recordList) { %>
	<tr class="log" data-event="<%= rec.getEventType() == null ? "" : rec.getEventType().name() %>" data-result="<%= rec.getResultType() == null ? "" : rec.getResultType().name() %>">
		<td><%= rec.getAccessTime() %></td>
		<td><%= h(eventName(rec.getEventType())) %></td>
		<td><%= h(resultName(rec.getResultType())) %></td>
		<td><%= h(rec.getMakerName()) %></td>
		<td><%= h(rec.getModelName()) %></td>
		<td><%= h(rec.getProtocolName()) %></td>
		<td><%= h(rec.getConfigName()) %></td>
		<td><%= h(rec.getConfigUrl()) %></td>
		<td><%= h(rec.getValueName()) %></td>
		<td><%= h(rec.getDeviceName()) %></td>
		<td><%= h(rec.getErrorMessage()) %></td>
	</tr>
<%	} %>
</table>
<p id="logCount"><%= fb.recordList.length %>件</p>
<p><a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
