<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2010Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%
	String ctx = request.getContextPath();
	Xcd2010Bean fb = (Xcd2010Bean) request.getAttribute("formBean");
	String testResult = (fb.getTestResultCommand() == null || fb.getTestResultCommand().getResult() == null) ? null : JsonUtils.toJson(fb.getTestResultCommand().getResult());
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCC蓄積データ データ項目設定</title>
</head>
<body id="xcd2010">
<h1>XCC蓄積データ データ項目設定</h1>
<%	if (fb.deviceHeader != null) { %>
<p><%= h(fb.deviceHeader.getTitle()) %> (<%= h(fb.deviceHeader.getUrl()) %>) <%= h(fb.deviceHeader.getStatusCode()) %></p>
<%	} %>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message">試験読み込みに成功しました。<%= fb.isLimitTestData() ? "(先頭10件)" : "" %></p>
<%	} %>
<%	if (testResult != null) { %>
<pre id="testResult"><%= h(testResult) %></pre>
<%	} %>
<%	if (fb.isDataBaseClearSuccess()) { %><p class="message">データをクリアしました。</p><%	} %>
<%	if (fb.getOptionsJson() != null) { %>
<pre id="reportColumns"><%= h(fb.getOptionsJson()) %></pre>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/xcc/value/" onsubmit="return xcCollect(this)">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="taskCycleRunType" value="timer">
	<input type="hidden" name="valueJson" value="">
	<p><label>データ項目名 <input type="text" name="valueName" data-key="valueName" value="<%= fb.getHtmlInputEncodeValue("valueName") %>"></label></p>
	<p><label>コメント <input type="text" name="comment" data-key="comment" value="<%= fb.getHtmlInputEncodeValue("comment") %>"></label></p>
	<p><label>取得周期(ms) <input type="text" name="cycleTime" data-key="cycleTime" value="<%= fb.getCycleTime() > 0 ? fb.getCycleTime() : 10000 %>"></label></p>
	<p><label>検索設定(JSON) <textarea data-key="dataConfigJson" rows="4" cols="80"></textarea></label>
		<button type="submit" name="commandAction" value="databaseEdit">検索設定の編集</button></p>
	<p><label>項目設定(JSON) <textarea data-key="dataConvertJson" rows="2" cols="80"></textarea></label>
		<label>キー項目(カンマ区切り) <input type="text" data-key="databaseKeyColumn"></label></p>
	<p><label><input type="checkbox" data-key="useCarryOver" value="1"> 前回の値を引き継ぐ</label>
		<label><input type="checkbox" data-key="resetCarryOverData" value="1"> 引き継ぎ値をリセットする</label></p>
	<p><label>同期方式 <select data-key="databaseSyncType"><option value="0" selected>追加・更新</option><option value="1">全件入れ替え</option><option value="2">条件で削除</option></select></label>
		<label>削除条件 <input type="text" data-key="deleteColumn" size="10"> <select data-key="deleteExpr"><option value="0">=</option><option value="1">&lt;&gt;</option></select> <input type="text" data-key="deleteValue" size="10"></label></p>
	<p><label>データ保存 <select data-key="databaseType"><option value="0" selected>保存する(まとめて書き込み)</option><option value="1">マスタ(項目)形式</option><option value="2">保存しない</option></select></label>
		<label><input type="checkbox" data-key="databaseClear" value="1"> 保存時にデータをクリアする</label></p>
	<p>
		<button type="submit" name="commandAction" value="test">試験読み込み</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
<%	if (fb.getValueUCd() != null && fb.getValueUCd().length() != 0) { %>	<p>
		<button type="submit" name="commandAction" value="start">開始</button>
		<button type="submit" name="commandAction" value="stop">停止</button>
		<button type="submit" name="commandAction" value="dataView">データ閲覧</button>
		容量: <%= h(fb.totalDiskSize) %>
	</p>
<%	} %></form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<%@ include file="/jsp/common/valuejson.jspf" %>
<script>
xcFill(document.forms[0], JSON.parse("<%= fb.configJson == null ? "{}" : fb.configJson %>"));
</script>
</body>
</html>
