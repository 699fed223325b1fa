<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.database.Dbf1010Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="jp.co.sysarex.common.util.StringUtil"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Dbf1010Bean fb = (Dbf1010Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Dbf1010Bean();
	// table information from the table check: {schema, tableName, columns:{name:{type, pk}}}
	Map<String, Object> tableInfo = null;
	try {
		Map<String, Object> m = JsonUtils.toMap(fb.getTestResultJson());
		if (m != null && m.get("columns") instanceof Map) tableInfo = m;
	} catch (Exception ex) {
		// not table information (the forward test's result)
	}
	String dataJson = (fb.getDataJson() == null || fb.getDataJson().length() == 0) ? "{}" : fb.getDataJson();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データベース(JDBC) 転送データ設定</title>
</head>
<body id="dbf1010">
<h1>データベース(JDBC) 転送データ設定</h1>
<%	if (fb.configHeader != null) { %>
<p>転送設定: <span class="configName"><%= h(fb.configHeader.getTitle()) %></span> (<%= h(fb.configHeader.getUrl()) %>) 状態: <span class="status"><%= h(fb.configHeader.getStatusMessage()) %></span></p>
<%	} %>
<%@ include file="/jsp/common/errors.jspf" %>
<%@ include file="/jsp/database/dbform.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message">テストに成功しました。</p>
<%	} %>
<%	if (tableInfo != null) {
		Map<?, ?> columns = (Map<?, ?>) tableInfo.get("columns"); %>
<table border="1" class="tableInfo">
	<caption><%= h(tableInfo.get("schema")) %> . <%= h(tableInfo.get("tableName")) %></caption>
	<tr><th>項目</th><th>型</th><th>キー</th></tr>
<%		for (Object name : columns.keySet()) {
			Map<?, ?> col = (Map<?, ?>) columns.get(name); %>	<tr class="column"><td><%= h(name) %></td><td><%= h(col.get("type")) %></td><td><%= h(col.get("pk")) %></td></tr>
<%		} %></table>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/database/data/" data-json="dataJson" onsubmit="return dbJson(this)">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="dataUCd" value="<%= fb.getHtmlInputEncodeValue("dataUCd") %>">
	<input type="hidden" name="optionsJson" value="<%= fb.getHtmlInputEncodeValue("optionsJson") %>">
	<input type="hidden" name="dataJson" value="">
	<p><label>転送データ名 <input type="text" name="dataName" data-key="dataName" value="<%= fb.getHtmlInputEncodeValue("dataName") %>"></label></p>
	<p><label>コメント <input type="text" name="comment" data-key="comment" value="<%= fb.getHtmlInputEncodeValue("comment") %>"></label></p>
	<p><label>転送間隔(ミリ秒) <input type="number" name="cycleTime" data-key="cycleTime" value="<%= fb.getCycleTime() == 0 ? 5000 : fb.getCycleTime() %>"></label></p>
	<p><label>転送先テーブル(スキーマ.テーブル) <input type="text" data-key="forwardTableName"></label>
	<label>スキーマ <input type="text" data-key="forwardTableSchema"></label>
	<button type="submit" name="commandAction" value="tableCheck">テーブル確認</button></p>
	<p><label>スキーマの囲み文字
	<select data-key="schemaQuoteChar">
		<option value="98">ドライバーに合わせる</option>
		<option value="0">"</option>
		<option value="1">'</option>
		<option value="2">`</option>
		<option value="99">指定する</option>
		<option value="-1">なし</option>
	</select></label>
	<label>文字 <input type="text" data-key="schemaQuoteCharText" size="2"></label>
	<label>エスケープ <input type="text" data-key="schemaQuoteCharEscape" size="2"></label></p>
	<p><label>登録方法
	<select data-key="connectType">
		<option value="upsert">キーで更新、なければ追加</option>
		<option value="diff">削除キーの行を削除してから登録</option>
		<option value="all">全行を削除してから登録</option>
	</select></label></p>
	<p><label>SQLタイムアウト(秒) <input type="number" data-key="connectTimeout" value="30"></label></p>
	<p><label>項目の対応(JSON: cn 転送先の項目, typ, src 機器データの項目, srcTyp 0:項目 1:固定値 2:式, priKey / delKey "key")<br>
	<textarea data-key="columnMappingJson" rows="6" cols="80"></textarea></label>
	<button type="submit" name="commandAction" value="columnEdit">項目の編集</button></p>
	<p>
		<button type="submit" name="commandAction" value="test">テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="start">開始</button>
		<button type="submit" name="commandAction" value="stop">停止</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<script>
dbFill(document.forms[0], JSON.parse("<%= StringUtil.toScriptString(dataJson) %>"));
</script>
</body>
</html>
