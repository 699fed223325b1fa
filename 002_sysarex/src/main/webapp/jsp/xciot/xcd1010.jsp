<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd1010Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%
	String ctx = request.getContextPath();
	Xcd1010Bean fb = (Xcd1010Bean) request.getAttribute("formBean");
	String testResult = (fb.getTestResultCommand() == null || fb.getTestResultCommand().getResult() == null) ? null : JsonUtils.toJson(fb.getTestResultCommand().getResult());
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCデータ データ項目設定</title>
</head>
<body id="xcd1010">
<h1>XCデータ データ項目設定</h1>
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
<form method="post" action="<%= ctx %>/app/device/xcino/value/" onsubmit="return xcCollect(this)">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="taskCycleRunType" value="timer">
	<input type="hidden" name="valueJson" value="">
	<input type="hidden" data-key="dataConvertJson" value="">
	<input type="hidden" data-key="databaseKeyColumn" value="">
	<p><label>データ項目名 <input type="text" name="valueName" data-key="valueName" value="<%= fb.getHtmlInputEncodeValue("valueName") %>"></label></p>
	<p><label>コメント <input type="text" name="comment" data-key="comment" value="<%= fb.getHtmlInputEncodeValue("comment") %>"></label></p>
	<p><label>取得周期(ms) <input type="text" name="cycleTime" data-key="cycleTime" value="<%= fb.getCycleTime() > 0 ? fb.getCycleTime() : 10000 %>"></label></p>
	<p><label>帳票番号 <input type="text" data-key="reportCd"></label>
		<label><input type="checkbox" data-key="requestBinaryData" value="1"> 画像も取得する</label></p>
	<p><label>データ保存 <select data-key="databaseType"><option value="0" selected>保存する(まとめて書き込み)</option><option value="1">マスタ(項目)形式</option><option value="2">保存しない</option></select></label>
		<label>まとめ書き込みの件数 <input type="text" data-key="databaseLogBufferNum" value="50" size="5"></label>
		<label><input type="checkbox" data-key="databaseClear" value="1"> 保存時にデータをクリアする</label></p>
	<p>
		<button type="submit" name="commandAction" value="test">試験読み込み</button>
		<button type="submit" name="commandAction" value="columnEdit1">帳票の項目を取得</button>
		<button type="submit" name="commandAction" value="columnEdit2">データ変換設定</button>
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
