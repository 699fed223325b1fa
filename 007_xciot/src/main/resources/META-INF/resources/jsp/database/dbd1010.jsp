<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.database.Dbd1010Bean"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Dbd1010Bean fb = (Dbd1010Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Dbd1010Bean();
	// rows read by the last test
	Object testResult = (fb.getTestResultCommand() == null) ? null : fb.getTestResultCommand().getResult();
	List<?> testRecords = (testResult instanceof Map && ((Map<?, ?>) testResult).get("records") instanceof List) ? (List<?>) ((Map<?, ?>) testResult).get("records") : null;
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データベース(JDBC) 機器データ設定</title>
</head>
<body id="dbd1010">
<h1>データベース(JDBC) 機器データ設定</h1>
<%	if (fb.deviceHeader != null) { %>
<p>機器設定: <span class="configName"><%= h(fb.deviceHeader.getTitle()) %></span> (<%= h(fb.deviceHeader.getUrl()) %>) 状態: <span class="status"><%= h(fb.deviceHeader.getStatusMessage()) %></span></p>
<%	} %>
<%@ include file="/jsp/common/errors.jspf" %>
<%@ include file="/jsp/database/dbform.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message">テストに成功しました。</p>
<%	} %>
<%	if (testRecords != null) { %>
<table border="1" class="testResult">
<%		boolean first = true;
		for (Object o : testRecords) {
			if (!(o instanceof Map)) continue;
			Map<?, ?> rec = (Map<?, ?>) o;
			if (first) { first = false; %>	<tr><%	for (Object k : rec.keySet()) { %><th><%= h(k) %></th><%	} %></tr>
<%			} %>	<tr><%	for (Object v : rec.values()) { %><td><%= h(v) %></td><%	} %></tr>
<%		} %></table>
<%		if (fb.isLimitTestData()) { %><p>先頭の10件だけ表示しています。</p><%	} %>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/database/value/" data-json="valueJson" onsubmit="return dbJson(this)">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="taskCycleRunType" value="timer">
	<input type="hidden" name="valueJson" value="">
	<p><label>データ名 <input type="text" name="valueName" data-key="valueName" value="<%= fb.getHtmlInputEncodeValue("valueName") %>"></label></p>
	<p><label>コメント <input type="text" name="comment" data-key="comment" value="<%= fb.getHtmlInputEncodeValue("comment") %>"></label></p>
	<p><label>取得間隔(ミリ秒) <input type="number" name="cycleTime" data-key="cycleTime" value="<%= fb.getCycleTime() == 0 ? 10000 : fb.getCycleTime() %>"></label></p>
	<p><label>SQL(「*」で始まる行は、行中のパラメータ{:名前}に値がある場合だけ使用)<br>
	<textarea data-key="jdbcSql" rows="8" cols="80"></textarea></label></p>
	<p><label>SQLタイムアウト(ミリ秒) <input type="number" data-key="jdbcSqlTimeout" value="10000"></label></p>
	<p><label><input type="checkbox" data-key="useCarryOver"> 前回の最終行をパラメータに引き継ぐ</label>
	<label><input type="checkbox" data-key="resetCarryOverData"> 引継ぎデータを初期化する</label></p>
	<p><label>保存方式
	<select data-key="databaseType">
		<option value="0">履歴</option>
		<option value="1">マスタ（項目）形式</option>
		<option value="2">保存しない</option>
	</select></label>
	<label>最大件数(履歴) <input type="number" data-key="databaseMaxRecord" value="10000"></label></p>
	<p><label>キー項目(マスタ、カンマ区切り) <input type="text" data-key="databaseKeyColumn"></label></p>
	<p><label>同期
	<select data-key="databaseSyncType">
		<option value="0">追加・更新</option>
		<option value="1">全件入替</option>
		<option value="2">削除区分あり</option>
	</select></label>
	<label>削除区分の項目 <input type="text" data-key="deleteColumn"></label>
	<select data-key="deleteExpr">
		<option value="0">が次の値と等しい</option>
		<option value="1">が次の値と異なる</option>
	</select>
	<input type="text" data-key="deleteValue"> 行を削除</p>
	<p>
		<button type="submit" name="commandAction" value="test">テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="start">開始</button>
		<button type="submit" name="commandAction" value="stop">停止</button>
		<button type="submit" name="commandAction" value="dataView">データ表示</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<script>
dbFill(document.forms[0], JSON.parse("<%= fb.configJson == null ? "{}" : fb.configJson %>"));
</script>
</body>
</html>
