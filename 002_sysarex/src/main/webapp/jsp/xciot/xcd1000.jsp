<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd1000Bean"%><%
	String ctx = request.getContextPath();
	Xcd1000Bean fb = (Xcd1000Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCデータ 接続設定</title>
</head>
<body id="xcd1000">
<h1>XCデータ 接続設定</h1>
<p><%= h(fb.getMakerName()) %> / <%= h(fb.getModelName()) %> / <%= h(fb.getProtocolName()) %></p>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode()) {
		if (fb.isTestError()) { %>
<p class="error" id="testError">接続テストに失敗しました。<%= h(fb.getTestResultMessage()) %></p>
<%		} else { %>
<p class="message" id="testSuccess">接続テストに成功しました。</p>
<%		}
	} %>
<form method="post" action="<%= ctx %>/app/device/xcino/config/" onsubmit="return xcCollect(this)">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="modelCd" value="<%= fb.getHtmlInputEncodeValue("modelCd") %>">
	<input type="hidden" name="protocolCd" value="<%= fb.getHtmlInputEncodeValue("protocolCd") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="valueJson" value="">
	<p><label>設定名 <input type="text" name="configName" data-key="configName" value="<%= fb.getHtmlInputEncodeValue("configName") %>"></label></p>
	<p><label>XCサーバーURL(末尾は/) <input type="text" data-key="serverUrl" size="60"></label></p>
	<p><label>会社コード <input type="text" data-key="companyCd"></label></p>
	<p><label>ユーザーID <input type="text" data-key="userCd"></label>
		<label>パスワード <input type="password" data-key="password"></label></p>
	<p><label>再接続間隔(ms) <input type="text" data-key="connectRetryTm" value="10000"></label></p>
	<p><label><input type="checkbox" data-key="useProxy" value="1"> プロキシを使う</label>
		<label>アドレス <input type="text" data-key="proxyAddr"></label>
		<label>ポート <input type="text" data-key="proxyPortNo"></label>
		<label>ユーザー <input type="text" data-key="proxyUserCd"></label>
		<label>パスワード <input type="password" data-key="proxyPassword"></label></p>
	<p><label><input type="checkbox" name="serviceStartType" data-key="serviceStartType" value="1"> 起動時に自動で開始する</label></p>
	<p>
		<button type="submit" name="commandAction" value="test">接続テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<%@ include file="/jsp/common/valuejson.jspf" %>
<script>
xcFill(document.forms[0], JSON.parse("<%= fb.configJson == null ? "{}" : fb.configJson %>"));
</script>
</body>
</html>
