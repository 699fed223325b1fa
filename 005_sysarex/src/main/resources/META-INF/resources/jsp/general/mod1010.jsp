<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.modbus.Mod1010Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%
	String ctx = request.getContextPath();
	Mod1010Bean fb = (Mod1010Bean) request.getAttribute("formBean");
	String testResult = (fb.getTestResultCommand() == null || fb.getTestResultCommand().getResult() == null) ? null : JsonUtils.toJson(fb.getTestResultCommand().getResult());
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>Modbus TCP データ項目設定</title>
</head>
<body id="mod1010">
<h1>Modbus TCP データ項目設定</h1>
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
<form method="post" action="<%= ctx %>/app/device/modbus/value/" onsubmit="return xcCollect(this)">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="taskCycleRunType" value="timer">
	<input type="hidden" name="valueJson" value="">
	<input type="hidden" data-key="sendByteOrder" value="b">
	<input type="hidden" data-key="dataConvertJson" value="">
	<p><label>データ項目名 <input type="text" name="valueName" data-key="valueName" value="<%= fb.getHtmlInputEncodeValue("valueName") %>"></label></p>
	<p><label>コメント <input type="text" name="comment" data-key="comment" value="<%= fb.getHtmlInputEncodeValue("comment") %>"></label></p>
	<p><label>取得周期(ms) <input type="text" name="cycleTime" data-key="cycleTime" value="<%= fb.getCycleTime() > 0 ? fb.getCycleTime() : 10000 %>"></label></p>
	<p><label>ファンクション <select data-key="functionCode">
		<option value="01">(01) コイル</option>
		<option value="02">(02) 入力</option>
		<option value="03" selected>(03) 保持レジスタ</option>
		<option value="04">(04) 入力レジスタ</option>
	</select></label></p>
	<p><label>開始ユニット番号 <input type="text" data-key="unitNo" value="1"></label>
		<label>ユニット数 <input type="text" data-key="readUnitNum" value="1"></label></p>
	<p><label>開始アドレス <input type="text" data-key="startAddr" value="0"></label>
		<select data-key="startAddrValueType"><option value="dec" selected>10進</option><option value="hex">16進</option><option value="oct">8進</option></select>
		<label>点数 <input type="text" data-key="length" value="1"></label></p>
	<p><label>型とバイトオーダーを指定する <select data-key="useByteOrderConfig"><option value="0" selected>しない(ビット/符号なし16ビット)</option><option value="1">する</option></select></label></p>
	<p><label>型 <select data-key="valueType">
		<option value="bit">bit</option><option value="byte">byte</option><option value="ubyte">ubyte</option>
		<option value="short">short</option><option value="ushort" selected>ushort</option><option value="int">int</option><option value="uint">uint</option>
		<option value="long">long</option><option value="ulong">ulong</option><option value="float">float</option><option value="double">double</option>
		<option value="string_sjis">文字列(SJIS)</option><option value="string_utf8">文字列(UTF-8)</option>
	</select></label>
		<label>バイトオーダー <select data-key="byteOrder"><option value="b" selected>ビッグエンディアン</option><option value="l">リトルエンディアン</option></select></label>
		<label><input type="checkbox" data-key="byteSwap" value="1"> ワードスワップ</label></p>
	<p><label>データ保存 <select data-key="databaseType"><option value="0" selected>保存する(まとめて書き込み)</option><option value="1">保存する(都度書き込み)</option><option value="2">保存しない</option></select></label>
		<label>最大件数(空欄は無制限) <input type="text" data-key="databaseMaxRecord" value=""></label></p>
	<p>
		<button type="submit" name="commandAction" value="test">試験読み込み</button>
		<button type="submit" name="commandAction" value="columnEdit2">データ変換設定</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
<%	if (fb.getValueUCd() != null && fb.getValueUCd().length() != 0) { %>	<p>
		<button type="submit" name="commandAction" value="start">開始</button>
		<button type="submit" name="commandAction" value="stop">停止</button>
		<button type="submit" name="commandAction" value="dataView">データ閲覧</button>
		<button type="submit" name="commandAction" value="databaseClear">データのクリア</button>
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
